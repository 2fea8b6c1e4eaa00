/*
 * Shows one photo with its likes and comments, chosen by the photoId argument. The stored copy is
 * bound first when present, and the server is asked for the photo when it is missing or lacks
 * comments and likes. After each successful PhotoRequest the photo is read from Storage again and
 * rebound. Reads run on a background thread and binding on the UI thread; the fragment also
 * listens for download errors and for report events, which close the screen.
 */
package by.obtevan.gifstory.ui.fragment;

import android.content.Context;
import android.os.Bundle;

import by.obtevan.gifstory.AppService;
import by.obtevan.gifstory.R;
import by.obtevan.gifstory.dao.Storage;
import by.obtevan.gifstory.event.PhotoActionEvent;
import by.obtevan.gifstory.gif.Downloader;
import by.obtevan.gifstory.model.Photo;
import by.obtevan.gifstory.transport.request.PostCommentRequest;
import by.obtevan.gifstory.transport.request.photo.PhotoRequest;
import by.obtevan.gifstory.ui.BaseActivity;
import by.obtevan.gifstory.ui.support.Dialogs;
import by.obtevan.gifstory.ui.support.OnActivityRestartListener;
import by.obtevan.gifstory.ui.view.PhotoView;

import com.danikula.android.garden.task.Request;
import com.danikula.android.garden.utils.Bundles;
import com.google.common.base.Optional;
import com.googlecode.androidannotations.annotations.AfterViews;
import com.googlecode.androidannotations.annotations.Background;
import com.googlecode.androidannotations.annotations.EFragment;
import com.googlecode.androidannotations.annotations.FragmentArg;
import com.googlecode.androidannotations.annotations.OptionsItem;
import com.googlecode.androidannotations.annotations.UiThread;
import com.googlecode.androidannotations.annotations.ViewById;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.io.IOException;

@EFragment(R.layout.fragment_photo_details)
public class PhotoDetailsFragment extends MessengerFragment implements Downloader.OnDownloadListener,
		OnActivityRestartListener {

	/**
	 * Must match the photoId field's argument key, because the field is filled from the Bundle
	 * under that name.
	 */
	private static final String ARG_PHOTO = "photoId";

	@ViewById(R.id.photoView)
	PhotoView photoView;
	@FragmentArg
	long photoId;

	private Storage storage;
	private Downloader downloader;
	/**
	 * Last photo bound. It is null until the first bind, and readAndBind checks it to choose a
	 * partial rebind.
	 */
	private Photo photo;

	public static void startInActivity(Context context, long photoId) {
		Bundle arguments = Bundles.newLongValueBundle(ARG_PHOTO, photoId);
		BaseActivity.start(context, PhotoDetailsFragment_.class, arguments);
	}

	@Override
	public void onResume() {
		super.onResume();
		// downloader is set in onInjected, which runs when the view is created, before onResume.
		downloader.addListener(this);
		photoView.onUiResumed();
	}

	@Override
	public void onPause() {
		super.onPause();
		downloader.removeListener(this);
		photoView.onUiPaused();
	}

	@Override
	public void onStart() {
		super.onStart();
		// Listens only while started; onEvent closes the screen when the photo is reported.
		EventBus.getDefault().register(this, PhotoActionEvent.class);
	}

	@Override
	public void onStop() {
		super.onStop();
		EventBus.getDefault().unregister(this);
	}

	@Override
	public void onActivityRestart() {
		// Rebinds from Storage when the host activity restarts.
		bindOrLoadPhoto();
	}

	@AfterViews
	void onInjected() {
		storage = AppService.getStorage(this);
		downloader = AppService.getDownloader(this);
		setupUi();
		bindOrLoadPhoto();
	}

	@Background
	void bindOrLoadPhoto() {
		Optional<Photo> photoOptional = storage.getPhotoById(photoId);
		if (photoOptional.isPresent()) {
			Photo photo = photoOptional.get();
			boolean isHasCommentsOrLikes = photo.hasCommentsOrLikes();
			bindPhoto(photo, false, isHasCommentsOrLikes);
			if (!isHasCommentsOrLikes) {
				getMessenger().loadPhoto(photoId);
			}
		} else {
			getMessenger().loadPhoto(photoId);
		}
	}

	@Background
	void readAndBind() {
		Optional<Photo> photoOptional = storage.getPhotoById(photoId);
		if (photoOptional.isPresent()) {
			// If a photo has already been shown, only its likes and comments are refreshed and the
			// image is not bound again.
			boolean bindOnlyLikesAndComments = photo != null;
			bindPhoto(photoOptional.get(), bindOnlyLikesAndComments, true);
		}
	}

	@UiThread
	void bindPhoto(Photo photo, boolean bindOnlyLikesAndComments, boolean enableGifBar) {
		this.photo = photo;
		if (bindOnlyLikesAndComments) {
			photoView.bindPhotoLikesAndComments(photo);
		} else {
			photoView.bindPhoto(photo);
		}
		// The gif bar stays disabled while the bound photo is still waiting for its details from
		// the server.
		photoView.setGifBarEnabled(enableGifBar);
	}

	private void setupUi() {
		setUpActionBar(R.string.photo_details_title);
	}

	@OptionsItem(android.R.id.home)
	void onUpMenuItemSelected() {
		getActivity().finish();
	}

	@Override
	public void onDownloaded(String imageUrl, File frameDirectory) {
		
	}

	@Override
	public void onErrorDownloading(String imageUrl, IOException exception) {
		Dialogs.showErrorCrouton(this, R.string.photo_details_error_downloading);
		// The error message appears for any failed download, but the animation stops only when the
		// failed URL belongs to the photo on screen.
		if (photo != null && photo.getPhotoUrl().equals(imageUrl)) {
			photoView.stopAnimation();
		}
	}

	@Override
	public void onProgress(String imageUrl, int progressPercent) {
		
	}

	@Override
	protected void onRequestSuccess(Request request, Object result) {
		if (request.isSame(PhotoRequest.class)) {
			readAndBind();
		}
	}

	@Override
	protected void onRequestError(Request request) {
		if (request.isSame(PostCommentRequest.class)) {
			// After a failed comment post, binds again from Storage or the server so the view
			// matches the stored data.
			bindOrLoadPhoto();
		}
	}

	private void onEvent(PhotoActionEvent event) {
		if (event.action == PhotoActionEvent.Action.REPORT) {
			getActivity().finish();
		}
	}

}
