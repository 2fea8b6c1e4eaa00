// Replacement for the android-garden library (not served): keeps a list row's sub-views found by id.
package com.danikula.android.garden.ui.list;

import android.util.SparseArray;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

public class ViewHolder {

    private final SparseArray<View> views = new SparseArray<View>();

    public ViewHolder(View view, int[] viewIds) {
        for (int viewId : viewIds) {
            views.put(viewId, view.findViewById(viewId));
        }
    }

    public View findView(int viewId) {
        return views.get(viewId);
    }

    public ImageView findImageView(int viewId) {
        return (ImageView) findView(viewId);
    }

    public TextView findTextView(int viewId) {
        return (TextView) findView(viewId);
    }

    public void setText(int viewId, CharSequence text) {
        findTextView(viewId).setText(text);
    }

    public void resetTextViews(int... viewIds) {
        for (int viewId : viewIds) {
            setText(viewId, null);
        }
    }

    public void resetImageViews(int... viewIds) {
        for (int viewId : viewIds) {
            findImageView(viewId).setImageDrawable(null);
        }
    }
}
