/*
 * Shows photos as a list of horizontal rows, each holding columnsCount square ImageViews, plus a
 * trailing progress row when more pages exist. Photo positions map to rows by index = row *
 * columnsCount + column, so getCount counts rows, not photos. The constructor derives columns,
 * cell size and page size from the display. Each bound row view is remembered by row index so
 * releaseImages can drop its bitmaps, and notifyDataSetInvalidated clears the released flag.
 * Rendering the progress row calls the OnProgressShownListener.
 */
package by.obtevan.gifstory.ui.adapter;

import android.app.Activity;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import by.obtevan.gifstory.R;
import by.obtevan.gifstory.model.Photo;
import by.obtevan.gifstory.ui.support.OnPhotoClickListener;
import by.obtevan.gifstory.utils.ImageHelper;

import com.danikula.android.garden.ui.list.MutableListAdapter;
import com.danikula.android.garden.utils.ReflectUtils;
import com.danikula.android.garden.utils.UiUtils;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;

public class PhotoListViewAdapter extends MutableListAdapter<Photo> {

    private static final int ROW_TYPE_LOADING = 0;
    private static final int ROW_TYPE_ITEM = 1;
    private static final int ROW_TYPES_COUNT = 2;

    /**
     * Starts empty so getCount and bindPhotos work before any data is set.
     */
    private List<Photo> photos = Lists.newArrayList();

    private boolean showProgress;
    private OnProgressShownListener listener;

    /**
     * Maps a row index to the view last bound there. A recycled view can appear under several
     * indexes.
     */
    private Map<Integer, View> rowViews = Maps.newHashMap();
    private boolean isImagesReleased = false;
    private int columnsCount;
    private int pageSize;
    private int currentPhotoSize;

    public PhotoListViewAdapter(Activity activity) {
        super(activity, R.layout.row_photo, new int[]{R.id.photoImageView});
        // A default listener exists before any caller sets one, so getView calls it without a null
        // check.
        listener = ReflectUtils.newInstance(OnProgressShownListener.class);
        DisplayMetrics metrics = UiUtils.getDisplayMetrics(activity);
        int minThumbnailSize = activity.getResources().getDimensionPixelSize(R.dimen.min_thumbnail_size);

        columnsCount = metrics.widthPixels / minThumbnailSize;
        int smallMargin = activity.getResources().getDimensionPixelSize(R.dimen.small_padding);
        // For example, 720 px width, a 100 px minimum and an 8 px margin give 7 columns of (720 -
        // 8) / 7 = 101 px.
        currentPhotoSize = (metrics.widthPixels - smallMargin) / columnsCount;

        // Two screens of photos: 1280 / 101 = 12 rows, times 7, times 2 = 168.
        pageSize = metrics.heightPixels / currentPhotoSize * columnsCount * 2;
        pageSize -= pageSize % columnsCount;
    }

    public void setOnLoadingProgressShownListener(OnProgressShownListener listener) {
        this.listener = Preconditions.checkNotNull(listener, "Listener must not be null!");
    }

    public int getPageSize() {
        return pageSize;
    }

    @Override
    public void setObjects(List<Photo> objects) {
        photos = Preconditions.checkNotNull(objects, "Photos must not be null!");
        super.setObjects(objects);
    }

    public void setObjects(List<Photo> objects, boolean hasNext) {
        // Set before setObjects, because getCount reads this flag.
        this.showProgress = hasNext;
        setObjects(objects);
    }

    public int getPhotosCount() {
        return photos.size();
    }

    @Override
    public int getCount() {
        // For example, 15 photos in 7 columns give ceil(2.14) = 3 rows, or 4 rows when progress is
        // shown.
        int rowsCount = (int) Math.ceil(getPhotosCount() / (float) columnsCount);
        return showProgress ? rowsCount + 1 : rowsCount;
    }

    @Override
    public View getView(int index, View view, ViewGroup parent) {
        if (isLoadingView(index)) {
            // Fires every time the progress row is rendered, not only the first time.
            listener.onListViewProgressShown(this);
            view = newLoadingView(view);
        } else {
            // getItemViewType keeps loading views out of this branch, so a recycled view here is
            // always a photo row.
            LinearLayout layout = (LinearLayout) view;
            if (view == null) {
                layout = newPhotosView();
            }
            bindPhotos(index, layout);
            // Recorded so that releaseImages can reach the bitmaps of this row.
            rowViews.put(index, layout);
            view = layout;
        }
        return view;
    }

    private View newLoadingView(View view) {
        return view == null ? LayoutInflater.from(getContext()).inflate(R.layout.row_progress, null) : view;
    }

    public void releaseImages() {
        for (View view : rowViews.values()) {
            ViewGroup rowView = (ViewGroup) view;
            for (int i = 0; i < rowView.getChildCount(); i++) {
                ImageView imageView = (ImageView) rowView.getChildAt(i);
                // Afterwards, rows show images again only once getView rebinds them.
                imageView.setImageBitmap(null);
            }
        }
        rowViews.clear();
        isImagesReleased = true;
    }

    @Override
    public void notifyDataSetInvalidated() {
        super.notifyDataSetInvalidated();
        // Invalidation leads to rows being rebound, so images count as present again.
        isImagesReleased = false;
    }

    public boolean isImagesReleased() {
        return isImagesReleased;
    }

    private LinearLayout newPhotosView() {
        LinearLayout photosLayout = new LinearLayout(getContext());
        photosLayout.setOrientation(LinearLayout.HORIZONTAL);
        LinearLayout.LayoutParams parameters = new LinearLayout.LayoutParams(currentPhotoSize, currentPhotoSize);
        for (int i = 0; i < columnsCount; i++) {
            ImageView photoImageView = new ImageView(getContext());
            // Placeholder shown until a preview loads into the cell.
            photoImageView.setBackgroundResource(R.drawable.bg_image_placeholder);
            photosLayout.addView(photoImageView, parameters);
        }
        return photosLayout;
    }

    private void bindPhotos(int rowIndex, LinearLayout photosLayout) {
        for (int i = 0; i < columnsCount; i++) {
            int index = rowIndex * columnsCount + i;
            ImageView photoImageView = (ImageView) photosLayout.getChildAt(i);
            // The last row may be partial: with 15 photos, row 2 covers indexes 14 to 20, so only
            // column 0 is filled.
            if (index < photos.size()) {
                Photo photo = getObject(index);
                ImageHelper.loadPhotoPreview(photo.getIcon(), photo.isValid(), photoImageView);
                OnPhotoClickListener.install(photo.getId(), photo.isValid(), photoImageView);
            } else {
                // Empty cells get a transparent background, no image and no click handler, which
                // clears whatever a recycled row held.
                int color = getContext().getResources().getColor(android.R.color.transparent);
                photoImageView.setBackgroundColor(color);
                photoImageView.setImageDrawable(null);
                photoImageView.setOnClickListener(null);
            }
        }
    }

    @Override
    public int getViewTypeCount() {
        return ROW_TYPES_COUNT;
    }

    @Override
    public int getItemViewType(int index) {
        return isLoadingView(index) ? ROW_TYPE_LOADING : ROW_TYPE_ITEM;
    }

    protected boolean isLoadingView(int index) {
        // Only the last position, and only while showProgress is true.
        return showProgress && index == getCount() - 1;
    }

    @Override
    public boolean isEnabled(int position) {
        // The progress row cannot be clicked or selected.
        return !isLoadingView(position);
    }

    @Override
    public boolean areAllItemsEnabled() {
        // Returns false because isEnabled is false for the progress row.
        return false;
    }

    public interface OnProgressShownListener {
        public void onListViewProgressShown(PhotoListViewAdapter photoListViewAdapter);
    }
}
