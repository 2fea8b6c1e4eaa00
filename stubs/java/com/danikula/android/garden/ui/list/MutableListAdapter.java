// Replacement for the android-garden library (not served): a BaseAdapter over a replaceable list of
// objects, each row inflated from one layout with a ViewHolder of the given sub-view ids.
package com.danikula.android.garden.ui.list;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

public class MutableListAdapter<T> extends BaseAdapter {

    private final Context context;
    private final int layoutId;
    private final int[] viewIds;
    private List<T> objects = new ArrayList<T>();

    public MutableListAdapter(Context context, int layoutId, int[] viewIds) {
        this.context = context;
        this.layoutId = layoutId;
        this.viewIds = viewIds;
    }

    public Context getContext() {
        return context;
    }

    public T getObject(int position) {
        return objects.get(position);
    }

    /**
     * The adapter's own list: changes to it show after setObjects or notifyDataSetChanged.
     */
    public List<T> getObjects() {
        return objects;
    }

    public void setObjects(List<T> objects) {
        this.objects = new ArrayList<T>(objects);
        notifyDataSetChanged();
    }

    public void clear() {
        objects = new ArrayList<T>();
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return objects.size();
    }

    @Override
    public Object getItem(int position) {
        return getObject(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView != null ? convertView : createView(position);
        bind(view, position);
        return view;
    }

    protected View createView(int position) {
        return createViewWithViewHolder(layoutId, viewIds);
    }

    protected View createViewWithViewHolder(int layoutId, int[] viewIds) {
        View view = LayoutInflater.from(context).inflate(layoutId, null);
        view.setTag(new ViewHolder(view, viewIds));
        return view;
    }

    protected void bind(View view, int position) {
        bind((ViewHolder) view.getTag(), getObject(position), position);
    }

    protected void bind(ViewHolder holder, T object, int position) {
    }
}
