/*
 * Remembers a ListView's scroll position and restores it later, down to the pixel offset of the
 * first visible row. save records the first visible position and the top of the first child.
 * restore moves the list back to that row and offset with setSelectionFromTop.
 */
package by.obtevan.gifstory.ui.fragment.support;

import android.widget.ListView;

import com.google.common.base.Preconditions;

public class ListViewState {

    private int position;
    private int topOffset;

    public void save(ListView listView) {
        Preconditions.checkNotNull(listView, "LisView must not be null!");
        // With no children the offset falls back to 0, so an empty list saves position and offset
        // as plain values.
        position = listView.getFirstVisiblePosition();

        // This is the offset (in pixels) from the top of the ListView to the top of the currently selected item. With this
        // value we can restore the top of the selected (first visible) item to the top of the screen exactly in the same manner
        // setSelection() does, but allows for the odd pixel offset of the current top child.

        topOffset = (listView.getChildCount() == 0) ? 0 : listView.getChildAt(0).getTop();
    }

    /**
     * For example, a saved position 5 with offset -12 puts item 5 twelve pixels above the list's
     * top edge.
     */
    public void restore(ListView listView) {
        Preconditions.checkNotNull(listView, "LisView must not be null!");
        listView.setSelectionFromTop(position, topOffset);
    }

    /**
     * Restores at most once: the state is cleared afterwards, so a second call does nothing until
     * save runs again.
     */
    public void restoreAndReset(ListView listView) {
        if (isExist()) {
            restore(listView);
            reset();
        }
    }

    public void reset() {
        position = 0;
        topOffset = 0;
    }

    /**
     * A state saved exactly at the top (position 0, offset 0) looks the same as a reset one, so
     * restoreAndReset skips it.
     */
    private boolean isExist() {
        return position != 0 || topOffset != 0;
    }
}
