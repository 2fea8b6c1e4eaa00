// Replacement for the android-garden library (not served): a MutableListAdapter with a loading row
// after the objects while more pages are to come; showing that row is reported to a listener.
package com.danikula.android.garden.ui.list;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;

import java.util.List;

public class ProgressedMutableListAdapter<T> extends MutableListAdapter<T> {

    private static final int VIEW_TYPE_LOADING = 0;
    private static final int VIEW_TYPE_OBJECT = 1;

    private final int progressLayoutId;
    private boolean hasNext;
    private OnProgressShownListener listener;

    public ProgressedMutableListAdapter(Context context, int layoutId, int[] viewIds, int progressLayoutId) {
        super(context, layoutId, viewIds);
        this.progressLayoutId = progressLayoutId;
    }

    /**
     * hasNext keeps the loading row after the objects.
     */
    public void setObjects(List<T> objects, boolean hasNext) {
        this.hasNext = hasNext;
        super.setObjects(objects);
    }

    public void setOnLoadingProgressShownListener(OnProgressShownListener listener) {
        this.listener = listener;
    }

    protected boolean isLoadingView(int position) {
        return hasNext && position == getCount() - 1;
    }

    @Override
    public int getCount() {
        return super.getCount() + (hasNext ? 1 : 0);
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        return isLoadingView(position) ? VIEW_TYPE_LOADING : VIEW_TYPE_OBJECT;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (isLoadingView(position)) {
            if (listener != null) {
                listener.onListViewProgressShown(this, !hasNext, getObjects().isEmpty());
            }
            return convertView != null ? convertView : createView(position);
        }
        return super.getView(position, convertView, parent);
    }

    @Override
    protected View createView(int position) {
        return isLoadingView(position) ? LayoutInflater.from(getContext()).inflate(progressLayoutId, null) : super.createView(position);
    }

    public interface OnProgressShownListener {
        void onListViewProgressShown(ListAdapter adapter, boolean isLastPage, boolean isEmpty);
    }
}
