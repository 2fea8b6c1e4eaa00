/*
 * Shows the photo feed together with pending uploads, pull-to-refresh and paging. Loads go through
 * the messenger. The stored feed is read from Storage on a background thread and handed to bind on
 * the UI thread. Successful feed or photo requests trigger that read again. Lifecycle calls come
 * in pairs: the uploader listener is added in onInjected and removed in onDestroyView, the event
 * bus registration lasts from onStart to onStop, and the scroll state saved on stop is restored by
 * the next bind.
 */
package by.obtevan.gifstory.ui.fragment;

import android.view.View;
import android.widget.Button;
import android.widget.ListAdapter;
import android.widget.ListView;

import by.obtevan.gifstory.AppService;
import by.obtevan.gifstory.R;
import by.obtevan.gifstory.dao.Storage;
import by.obtevan.gifstory.event.PhotoActionEvent;
import by.obtevan.gifstory.gif.Uploader;
import by.obtevan.gifstory.gif.Uploading;
import by.obtevan.gifstory.model.Photo;
import by.obtevan.gifstory.transport.TransportException;
import by.obtevan.gifstory.transport.request.PostCommentRequest;
import by.obtevan.gifstory.transport.request.like.LikeDislikeRequest;
import by.obtevan.gifstory.transport.request.photo.DownloadGifRequest;
import by.obtevan.gifstory.transport.request.photo.FeedRequest;
import by.obtevan.gifstory.transport.request.photo.PhotoRequest;
import by.obtevan.gifstory.transport.request.photo.PhotoUploadRequest;
import by.obtevan.gifstory.ui.BaseActivity;
import by.obtevan.gifstory.ui.adapter.PhotosAdapter;
import by.obtevan.gifstory.ui.fragment.support.ListViewState;
import by.obtevan.gifstory.ui.support.OnActivityRestartListener;
import by.obtevan.gifstory.ui.view.UploadingView;

import com.danikula.android.garden.task.Request;
import com.danikula.android.garden.ui.list.ProgressedMutableListAdapter;
import com.danikula.android.garden.utils.UiUtils;
import com.googlecode.androidannotations.annotations.AfterViews;
import com.googlecode.androidannotations.annotations.Background;
import com.googlecode.androidannotations.annotations.Click;
import com.googlecode.androidannotations.annotations.EFragment;
import com.googlecode.androidannotations.annotations.OptionsItem;
import com.googlecode.androidannotations.annotations.OptionsMenu;
import com.googlecode.androidannotations.annotations.UiThread;
import com.googlecode.androidannotations.annotations.ViewById;

import de.greenrobot.event.EventBus;

import java.util.List;

import uk.co.senab.actionbarpulltorefresh.library.PullToRefreshAttacher;
import uk.co.senab.actionbarpulltorefresh.library.PullToRefreshLayout;

@EFragment(R.layout.fragment_feed)
@OptionsMenu(R.menu.feed)
public class FeedFragment extends MessengerFragment implements Uploader.OnUploadingListener, UploadingView.OnOptionsListener, OnActivityRestartListener, PullToRefreshAttacher.OnRefreshListener, ProgressedMutableListAdapter.OnProgressShownListener {

    @ViewById(R.id.listView)
    ListView listView;

    @ViewById(R.id.emptyView)
    View emptyView;

    @ViewById(R.id.findFriendsButton)
    Button findFriendsButton;

    /**
     * Number of photos asked for per feed request; bind also uses it to judge whether another page
     * may exist.
     */
    private static final int PAGE_SIZE = 20;

    private PhotosAdapter feedAdapter;

    private Storage storage;

    private Uploader uploader;

    /**
     * Saved in onStop and consumed by the next bind, so the scroll position survives a rebind.
     */
    private ListViewState listViewState = new ListViewState();

    @AfterViews
    void onInjected() {
        storage = AppService.getStorage(this);
        uploader = AppService.getUploader(this);
        uploader.addOnUploadingListener(this);
        setupUi();
        bindOrLoad();
    }

    @Override
    public void onResume() {
        super.onResume();
        getActivity().setTitle(R.string.feed_title);
        // Upload rows are refreshed from the uploader on every resume.
        feedAdapter.setUploadings(uploader.getTasks());
    }

    @Override
    public void onPause() {
        super.onPause();
        feedAdapter.onUiPaused();
    }

    @Override
    public void onStart() {
        super.onStart();
        EventBus.getDefault().register(this, PhotoActionEvent.class);
        // Shows the refresh indicator again if a feed request is still pending from before the
        // stop.
        setRefreshing(isAnyRequestSubmitted(FeedRequest.class));
    }

    @Override
    public void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
        listViewState.save(listView);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // onInjected adds the listener again with the next view.
        uploader.removeOnUploadingListener(this);
    }

    @Override
    public void onActivityRestart() {
        bindOrLoad();
    }

    private void setupUi() {
        setHasOptionsMenu(true);
        setUpActionBar(R.string.feed_title, false);
        feedAdapter = new PhotosAdapter(getActivity(), listView);
        feedAdapter.setUploadingOptionsListener(this);
        feedAdapter.setOnLoadingProgressShownListener(this);
        listView.setAdapter(feedAdapter);
        addRefreshableView((PullToRefreshLayout) listView.getParent(), this);
    }

    @Background
    void bindOrLoad() {
        List<Photo> feed = storage.getFeed();
        if (feed.isEmpty()) {
            load(false);
        } else {
            bind(feed);
        }
    }

    void load(boolean loadMore) {
        if (!loadMore) {
            setRefreshing(true);
        }
        // The offset counts photos only, not upload rows. For example, 40 photos shown gives
        // offset 40 for the next page of 20.
        int offset = loadMore ? feedAdapter.getPhotosCount() : 0;
        getMessenger().loadFeed(PAGE_SIZE, offset);
    }

    @UiThread
    void bind(List<Photo> feed) {
        // The background read may finish after the activity has gone; in that case binding is
        // skipped.
        if (getActivity() != null && !getActivity().isFinishing()) {
            // a full last page means more photos may follow
            boolean hasMore = feed.size() >= PAGE_SIZE && feed.size() % PAGE_SIZE == 0;
            // 40 photos yields hasMore true, while 45 or 0 photos yields false.
            feedAdapter.setObjects(feed, hasMore);
            checkEmptyViewVisibility();
            listViewState.restoreAndReset(listView);
        }
    }

    private void checkEmptyViewVisibility() {
        // Exactly one of the two is visible: the empty view, or the list together with its
        // pull-to-refresh parent.
        UiUtils.setVisibilityGone(feedAdapter.isEmpty(), emptyView);
        UiUtils.setVisibilityGone(!feedAdapter.isEmpty(), listView, (View) listView.getParent());
    }

    @Background
    void readAndBind() {
        List<Photo> feed = storage.getFeed();
        bind(feed);
    }

    @OptionsItem(R.id.actionCamera)
    void onCameraMenuItemSelected() {
        CameraFragment.startInActivity(getActivity());
    }

    @Override
    public void onRefreshStarted(View view) {
        load(false);
    }

    @Override
    public void onListViewProgressShown(ListAdapter adapter, boolean isLastPage, boolean isAdapterEmpty) {
        load(true);
    }

    @Override
    protected void onTransportError(Request request, TransportException error) {
        // Errors from gif downloads and photo uploads are kept from the base handler; every other
        // transport error reaches it.
        if (!request.isSame(DownloadGifRequest.class, PhotoUploadRequest.class)) {
            super.onTransportError(request, error);
        }
    }

    @Override
    protected void onRequestFinish(Request request) {
        if (request.isSame(FeedRequest.class)) {
            setRefreshing(false);
        }
    }

    @Override
    protected void onRequestSuccess(Request request, Object response) {
        // The response object is not used; the stored feed is read again and rebound.
        if (request.isSame(FeedRequest.class, PhotoRequest.class)) {
            readAndBind();
        }
    }

    @Override
    protected void onRequestError(Request request) {
        // A failed like or dislike only redraws the rows, while a failed comment rebinds the feed
        // from storage or reloads it.
        if (request.isSame(LikeDislikeRequest.class)) {
            feedAdapter.notifyDataSetChanged();
        } else if (request.isSame(PostCommentRequest.class)) {
            bindOrLoad();
        }
    }

    /**
     * Progress and failures of single uploads are not shown here; only changes to the upload list
     * are handled.
     */
    @Override
    public void onProgress(Uploading uploading) {
    }

    @Override
    public void onError(Uploading uploading) {
    }

    @Override
    public void onUploadingListsChanged(final List<Uploading> actualUploadings) {
        feedAdapter.setUploadings(actualUploadings);
        checkEmptyViewVisibility();
    }

    @Click(R.id.findFriendsButton)
    void onFindFriendsButtonClick() {
        // Starts the FacebookFriendsFragment_ subclass, because it is the one that injects views
        // and restores loadMore.
        BaseActivity.start(this, FacebookFriendsFragment_.class);
    }

    @Override
    public void onCancelButtonClick(Uploading uploading) {
        uploader.cancelUploading(uploading);
    }

    /**
     * Reported photos are removed from the adapter right away; other actions are ignored. Events
     * can arrive only between onStart and onStop.
     */
    private void onEvent(PhotoActionEvent event) {
        if (event.action == PhotoActionEvent.Action.REPORT) {
            feedAdapter.removePhoto(event.photo.getId());
        }
    }
}
