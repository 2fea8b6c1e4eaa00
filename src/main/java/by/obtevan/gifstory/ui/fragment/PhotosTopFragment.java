/*
 * Shows the featured top photos in a pull-to-refresh list. It reads them from local storage and
 * asks the messenger to fetch them when storage is empty, on a pull, or when the list asks for the
 * next page. onInjected sets up storage, the action bar and the adapter before calling bindOrLoad,
 * so storage and photoAdapter exist before any load or bind. A successful FeaturesPhotosRequest
 * leads to a fresh storage read and bind, and any finished one stops the refresh indicator.
 * Storage reads run in the background and binding is handed to the UI thread.
 */
package by.obtevan.gifstory.ui.fragment;

import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import by.obtevan.gifstory.AppService;
import by.obtevan.gifstory.R;
import by.obtevan.gifstory.dao.Storage;
import by.obtevan.gifstory.model.Photo;
import by.obtevan.gifstory.transport.request.photo.FeaturesPhotosRequest;
import by.obtevan.gifstory.ui.adapter.PhotoListViewAdapter;

import com.danikula.android.garden.task.Request;
import com.googlecode.androidannotations.annotations.AfterViews;
import com.googlecode.androidannotations.annotations.Background;
import com.googlecode.androidannotations.annotations.EFragment;
import com.googlecode.androidannotations.annotations.OptionsItem;
import com.googlecode.androidannotations.annotations.OptionsMenu;
import com.googlecode.androidannotations.annotations.UiThread;
import com.googlecode.androidannotations.annotations.ViewById;

import java.util.List;

import uk.co.senab.actionbarpulltorefresh.library.PullToRefreshAttacher;
import uk.co.senab.actionbarpulltorefresh.library.PullToRefreshLayout;

@EFragment(R.layout.fragment_photos_top)
@OptionsMenu(R.menu.explore)
public class PhotosTopFragment extends MessengerFragment
   implements AdapterView.OnItemClickListener, PullToRefreshAttacher.OnRefreshListener,
   PhotoListViewAdapter.OnProgressShownListener {

   @ViewById(R.id.topPhotosListView)
   ListView topPhotosListView;

   @ViewById(R.id.refreshLayout)
   PullToRefreshLayout refreshLayout;

   private PhotoListViewAdapter photoAdapter;

   private Storage storage;

   @AfterViews
   void onInjected() {
      storage = AppService.getStorage(this);
      setUpActionBar(R.string.photo_top_title, false);
      setUpGrid();
      bindOrLoad();
   }

   @Override
   public void onStart() {
      super.onStart();
      // Restores the refresh indicator when the fragment starts again, since a
      // FeaturesPhotosRequest may still be running from before.
      setRefreshing(isAnyRequestSubmitted(FeaturesPhotosRequest.class));
   }

   @OptionsItem(R.id.menuCamera)
   void onCameraMenuItemSelected() {
      CameraFragment.startInActivity(getActivity());
   }

   private void setUpGrid() {
      photoAdapter = new PhotoListViewAdapter(getActivity());
      photoAdapter.setOnLoadingProgressShownListener(this);
      topPhotosListView.setOnItemClickListener(this);
      topPhotosListView.setAdapter(photoAdapter);

      // Passes this fragment as the refresh listener, so a pull on the layout reaches
      // onRefreshStarted.
      addRefreshableView(refreshLayout, this);
   }

   @Background
   void bindOrLoad() {
      List<Photo> topPhotos = storage.getTopPhotos();
      if (topPhotos.isEmpty()) {
         load(false);
      } else {
         bind(topPhotos);
      }
   }

   void load(boolean getMore) {
      // Paging continues from the number of photos already in the adapter: with 40 loaded and
      // getMore true the request starts at offset 40, while a refresh or first load starts at 0.
      int offset = getMore ? photoAdapter.getPhotosCount() : 0;
      getMessenger().loadFeaturesPhotos(photoAdapter.getPageSize(), offset);
   }

   @Background
   void readAndBind() {
      List<Photo> topPhotos = storage.getTopPhotos();
      bind(topPhotos);
   }

   @UiThread
   void bind(List<Photo> photos) {
      // This runs later on the UI thread, so the activity may already be gone or closing.
      if (getActivity() == null || getActivity().isFinishing()) {
         return;
      }
      int pageSize = photoAdapter.getPageSize();
      // True only for a non-empty list made of whole pages: with a page size of 20, 40 photos
      // gives true, while 45 or 0 photos gives false.
      boolean equalPages = photos.size() >= pageSize && photos.size() % pageSize == 0;
      photoAdapter.setObjects(photos, equalPages);
   }

   @Override
   protected void onRequestFinish(Request request) {
      if (request.isSame(FeaturesPhotosRequest.class)) {
         setRefreshing(false);
      }
   }

   @Override
   protected void onRequestSuccess(Request request, Object response) {
      if (request.isSame(FeaturesPhotosRequest.class)) {
         // The list is rebuilt from storage, not from the response object.
         readAndBind();
      }
   }

   @Override
   public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
      Photo photo = photoAdapter.getObject(position);
      // Clicks on items that are not valid photos do nothing.
      if (photo.isValid()) {
         PhotoDetailsFragment.startInActivity(getActivity(), photo.getId());
      }
   }

   @Override
   public void onRefreshStarted(View view) {
      load(false);
   }

   @Override
   public void onListViewProgressShown(PhotoListViewAdapter photoAdapter) {
      load(true);
   }
}
