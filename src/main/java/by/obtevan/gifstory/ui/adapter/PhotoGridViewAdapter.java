/*
 * Grid adapter for photo thumbnails that sizes itself to the screen. The constructor derives the
 * column count, cell height and a page size from display metrics, then configures the given
 * GridView and attaches itself to it. Callers read getPageSize to size their requests. Each cell
 * has the fixed thumbnail height, and loading cells use the grid progress layout.
 */
package by.obtevan.gifstory.ui.adapter;

import android.app.Activity;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.GridView;
import android.widget.ImageView;

import by.obtevan.gifstory.R;
import by.obtevan.gifstory.model.TinyPhoto;
import by.obtevan.gifstory.utils.ImageHelper;

import com.danikula.android.garden.ui.list.ProgressedMutableListAdapter;
import com.danikula.android.garden.utils.UiUtils;

public class PhotoGridViewAdapter extends ProgressedMutableListAdapter<TinyPhoto> {

    private int pageSize;
    private int thumbnailSize;

    public PhotoGridViewAdapter(Activity context, GridView gridView) {
        super(context, R.layout.row_photo, new int[]{R.id.photoImageView}, R.layout.row_grid_cell_progress);
        DisplayMetrics metrics = UiUtils.getDisplayMetrics(context);
        int minThumbnailSize = context.getResources().getDimensionPixelSize(R.dimen.min_thumbnail_size);
        // For example, a 720 px wide screen with a 100 px minimum gives 7 columns.
        int columnsCount = metrics.widthPixels / minThumbnailSize;
        int margin = context.getResources().getDimensionPixelSize(R.dimen.normal_padding);
        // With 720 px, a 16 px margin and 7 columns: (720 - 32) / 7 = 98 px.
        thumbnailSize = (metrics.widthPixels - 2 * margin) / columnsCount;
        // Two screens of rows: a height of 1280 / 98 = 13 rows, times 7 columns, times 2 = 182.
        pageSize = metrics.heightPixels / thumbnailSize * columnsCount * 2;
        // Keeps the page a whole number of rows, a multiple of columnsCount.
        pageSize -= pageSize % columnsCount;
        gridView.setVerticalSpacing(0);
        gridView.setHorizontalSpacing(0);
        gridView.setNumColumns(columnsCount);
        gridView.setAdapter(this);
    }

    public int getPageSize() {
        return pageSize;
    }

    @Override
    protected View createView(int position) {
        // Full column width and a fixed height of thumbnailSize, applied to both loading and photo
        // cells.
        AbsListView.LayoutParams layoutParams = new AbsListView.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, thumbnailSize);
        View view;
        if (isLoadingView(position)) {
            view = super.createView(position);
        } else {
            view = LayoutInflater.from(getContext()).inflate(R.layout.row_photo, null);
        }
        view.setLayoutParams(layoutParams);
        return view;
    }

    @Override
    protected void bind(View view, int position) {
        // The cast holds only while row_photo's root view is an ImageView.
        ImageView imageView = (ImageView) view;
        TinyPhoto photo = getObject(position);
        ImageHelper.loadPhotoPreview(photo.icon, photo.isValid, imageView);
    }

}
