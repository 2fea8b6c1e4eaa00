/*
 * Feeds a ListView with pending-upload rows, then photo rows, plus loading rows that the base
 * class draws, and plays the GIF of one photo row at a time. Uploads take the first positions, so
 * a photo's index is its position minus the upload count. Each bound PhotoView is recorded in a
 * map by position. The adapter is the list's scroll listener and uses that map on every scroll to
 * resume one visible row's animation and pause the others. Hosts call pauseAnimation,
 * resumeAnimation and onUiPaused to drive every recorded view at once.
 */
package by.obtevan.gifstory.ui.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;

import by.obtevan.gifstory.R;
import by.obtevan.gifstory.gif.Uploading;
import by.obtevan.gifstory.model.Photo;
import by.obtevan.gifstory.ui.view.PhotoView;
import by.obtevan.gifstory.ui.view.PhotoView_;
import by.obtevan.gifstory.ui.view.UploadingView;
import by.obtevan.gifstory.ui.view.UploadingView_;

import com.danikula.android.garden.ui.list.ProgressedMutableListAdapter;
import com.google.api.client.util.Maps;
import com.google.common.collect.Lists;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

public final class PhotosAdapter extends ProgressedMutableListAdapter<Photo> implements AbsListView.OnScrollListener {

    /**
     * Android requires type values from 0 to getViewTypeCount() - 1, so a new type must stay below
     * VIEWS_TYPE_COUNT and raise it.
     */
    private static final int VIEW_TYPE_LOADING = 0;

    private static final int VIEW_TYPE_PHOTO = 1;

    private static final int VIEW_TYPE_UPLOADING = 2;

    private static final int VIEWS_TYPE_COUNT = 3;

    private List<Uploading> uploadings = Lists.newArrayList();

    private UploadingView.OnOptionsListener uploadingOptionsListener;

    /**
     * Maps each adapter position to the PhotoView last bound there. Lookups may return null for
     * rows not bound since onUiPaused.
     */
    private Map<Integer, PhotoView> photoViews = Maps.newHashMap();

    private ListView listView;

    /**
     * Read once in the constructor. onScroll subtracts it to turn list positions into adapter
     * positions.
     */
    private int headerViewsCount = 0;

    public PhotosAdapter(Context context, ListView listView) {
        super(context, 0, new int[0], R.layout.row_progress);
        this.listView = listView;
        // A ListView holds a single scroll listener, so this replaces any listener the list
        // already had.
        listView.setOnScrollListener(this);
        headerViewsCount = listView.getHeaderViewsCount();
    }

    public void pauseAnimation() {
        for (PhotoView photoView : photoViews.values()) {
            photoView.pauseAnimation();
        }
    }

    public void resumeAnimation() {
        for (PhotoView photoView : photoViews.values()) {
            photoView.resumeAnimation();
        }
    }

    /**
     * After the map is cleared, scroll events touch no view until getView binds rows again.
     */
    public void onUiPaused() {
        for (PhotoView photoView : photoViews.values()) {
            photoView.onUiPaused();
        }
        photoViews.clear();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return isLoadingView(position) ? super.getView(position, convertView, parent)
                : isUploadingView(position) ? getUploadingView(position, convertView) : getPhotoView(position,
                        convertView);
    }

    /**
     * Removes only the first photo with the given id. setObjects runs only after a match, so an
     * unknown id changes nothing.
     */
    public void removePhoto(long photoId) {
        boolean isRemoved = false;
        List<Photo> photos = getObjects();
        for (Iterator<Photo> iterator = photos.iterator(); iterator.hasNext();) {
            Photo photo = iterator.next();
            if (photo.getId() == photoId) {
                iterator.remove();
                isRemoved = true;
                break;
            }
        }
        if (isRemoved) {
            setObjects(photos);
        }
    }

    private Photo getPhoto(int position) {
        return getObject(position - uploadings.size());
    }

    /**
     * The position indexes uploadings directly because uploads fill the first positions. The
     * options listener is attached only when a view is built, so a listener set later reaches only
     * views created afterwards.
     */
    private View getUploadingView(int position, View convertView) {
        Uploading uploading = uploadings.get(position);
        UploadingView view = (UploadingView) convertView;
        if (view == null) {
            view = UploadingView_.build(getContext());
            view.setOnOptionsListener(uploadingOptionsListener);
        }
        view.bind(uploading);
        return view;
    }

    private View getPhotoView(int position, View convertView) {
        PhotoView view = (PhotoView) convertView;
        if (view == null) {
            view = PhotoView_.build(getContext());
        }
        // Registers the view under its new position only, before binding.
        photoViews.values().remove(view);
        photoViews.put(position, view);
        // Each freshly bound view starts stopped, and a later onScroll resumes it if it is the
        // chosen row.
        view.onUiResumed();
        view.stopAnimation();
        Photo photo = getPhoto(position);
        view.bindPhoto(photo);
        return view;
    }

    public void setUploadingOptionsListener(UploadingView.OnOptionsListener uploadingOptionsListener) {
        this.uploadingOptionsListener = uploadingOptionsListener;
    }

    /**
     * The given list is kept, not copied. notifyDataSetChanged makes the list read the new count
     * and view types.
     */
    public void setUploadings(List<Uploading> uploadings) {
        this.uploadings = uploadings;
        notifyDataSetChanged();
    }


    @Override
    public int getViewTypeCount() {
        return VIEWS_TYPE_COUNT;
    }

    @Override
    public int getItemViewType(int position) {
        return
                isLoadingView(position) ? VIEW_TYPE_LOADING :
                isUploadingView(position) ? VIEW_TYPE_UPLOADING : VIEW_TYPE_PHOTO;
    }

    private boolean isUploadingView(int position) {
        return position < uploadings.size();
    }

    @Override
    public int getCount() {
        return super.getCount() + uploadings.size();
    }

    public int getPhotosCount() {
        return getObjects().size();
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {

    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // Scrolls that show only header rows are ignored. Example: with one header,
        // firstVisibleItem 5 and three visible rows, indexes 4 to 6 are scanned and the middle
        // one, 5, animates. Two visible rows go to chooseViewToAnimateFromTwoViews, and any other
        // count animates the first row.
        if (firstVisibleItem >= headerViewsCount) {
            firstVisibleItem -= headerViewsCount;
            int animatedViewIndex = firstVisibleItem;
            if (visibleItemCount == 2) {
                animatedViewIndex = chooseViewToAnimateFromTwoViews(firstVisibleItem);
            } else if (visibleItemCount == 3) {
                animatedViewIndex = firstVisibleItem + 1;
            }
            int lastVisibleItem = firstVisibleItem + visibleItemCount - 1;
            animateView(firstVisibleItem, lastVisibleItem, animatedViewIndex);
        }
    }

    /**
     * Picks the row whose gif shows more, taking the top view's width as the gif height. Example:
     * height 400, list height 600 and top offset -150 give 250 visible; bottom offset 250 gives
     * min(350, 400) = 350, so the bottom row wins. Ties go to the bottom row, and if either view
     * is unrecorded the top row is kept.
     */
    private int chooseViewToAnimateFromTwoViews(int firstVisibleItem) {
        PhotoView topPhotoView = photoViews.get(firstVisibleItem);
        PhotoView bottomPhotoView = photoViews.get(firstVisibleItem + 1);
        int animatedViewIndex = firstVisibleItem;
        if (topPhotoView != null && bottomPhotoView != null) {
            int viewHeight = topPhotoView.getWidth();
            int bottomGifViewOffset = bottomPhotoView.getGifViewTopOffset(listView);
            int bottomViewVisibleHeight = listView.getHeight() - bottomGifViewOffset;
            bottomViewVisibleHeight = Math.min(bottomViewVisibleHeight, viewHeight);
            int topGifViewOffset = topPhotoView.getGifViewTopOffset(listView);
            int topViewVisibleHeight = viewHeight + topGifViewOffset;
            if (topViewVisibleHeight <= bottomViewVisibleHeight) {
                animatedViewIndex = firstVisibleItem + 1;
            }
        }
        return animatedViewIndex;
    }

    /**
     * Only recorded views in start..end are touched. Rows outside that range keep whatever state
     * they had.
     */
    private void animateView(final int start, final int end, int animatedViewIndex) {
        for (int i = start; i <= end; i++) {
            PhotoView photoView = photoViews.get(i);
            if (photoView != null) {
                boolean shouldAnimate = i == animatedViewIndex;
                if (shouldAnimate) {
                    photoView.resumeAnimation();
                } else {
                    photoView.pauseAnimation();
                }
            }
        }
    }
}
