/*
 * A data change only marks the view dirty: the observer sets isDataChanged and requests layout,
 * onMeasure rebuilds and measures all children, and onLayout places them and records contentWidth.
 * Every scroll, whether from a drag, a fling through the Scroller and computeScroll, or a new
 * adapter, moves the view's own scroll position and is clamped by scrollToWithinContent. Touches
 * pass through onInterceptTouchEvent, which decides between the items and the row, and then
 * through the GestureDetector to OnGestureListener.
 */
package by.obtevan.gifstory.ui.view;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.Scroller;

/**
 * Lays out all of its adapter's views in one row and scrolls them sideways with a drag or a fling.
 * A tap on an item that does not handle clicks itself goes to the item click listener. Every data
 * change builds the item views anew, so it suits short lists.
 */
public class HorizontalListView extends AdapterView<ListAdapter> {

    private ListAdapter adapter;
    /**
     * Set by the observer and cleared in onMeasure, the only place children are created.
     */
    private boolean isDataChanged;
    private int contentWidth;
    private float downX;
    private final int touchSlop;
    private final Scroller scroller;
    private final GestureDetector gestureDetector;

    private final DataSetObserver dataSetObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            isDataChanged = true;
            requestLayout();
        }

        @Override
        public void onInvalidated() {
            onChanged();
        }
    };

    public HorizontalListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        scroller = new Scroller(context);
        gestureDetector = new GestureDetector(context, new OnGestureListener());
    }

    @Override
    public ListAdapter getAdapter() {
        return adapter;
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        if (this.adapter != null) {
            this.adapter.unregisterDataSetObserver(dataSetObserver);
        }
        this.adapter = adapter;
        if (adapter != null) {
            adapter.registerDataSetObserver(dataSetObserver);
        }
        scrollTo(0, 0);
        // Running the observer forces a rebuild even for a null adapter, which leaves no children.
        dataSetObserver.onChanged();
    }

    @Override
    public View getSelectedView() {
        return null;
    }

    @Override
    public void setSelection(int position) {
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (isDataChanged) {
            isDataChanged = false;
            removeAllViewsInLayout();
            int count = adapter == null ? 0 : adapter.getCount();
            for (int i = 0; i < count; i++) {
                // A null convertView means a new view for every item on every change; nothing is
                // recycled.
                View child = adapter.getView(i, null, this);
                LayoutParams params = child.getLayoutParams();
                // The last argument stops each addition from asking for another layout while this
                // measure runs.
                addViewInLayout(child, -1, params == null ? generateDefaultLayoutParams() : params, true);
            }
        }

        int verticalPadding = getPaddingTop() + getPaddingBottom();
        int width = getPaddingLeft() + getPaddingRight();
        int height = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            LayoutParams params = child.getLayoutParams();
            // A fixed pixel width is kept; MATCH_PARENT and WRAP_CONTENT are negative, so those
            // children take their natural width with no limit from the row.
            int childWidthSpec = params.width >= 0
                    ? MeasureSpec.makeMeasureSpec(params.width, MeasureSpec.EXACTLY)
                    : MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
            int childHeightSpec = getChildMeasureSpec(heightMeasureSpec, verticalPadding, params.height);
            child.measure(childWidthSpec, childHeightSpec);
            width += child.getMeasuredWidth();
            height = Math.max(height, child.getMeasuredHeight());
        }
        // For example, children 100 and 120 wide with 8 padding on each side give 236; under an
        // AT_MOST 200 spec resolveSize returns 200, and the rest is reached by scrolling.
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height + verticalPadding, heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        int childLeft = getPaddingLeft();
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            int childRight = childLeft + child.getMeasuredWidth();
            child.layout(childLeft, getPaddingTop(), childRight, getPaddingTop() + child.getMeasuredHeight());
            childLeft = childRight;
        }
        contentWidth = childLeft + getPaddingRight();
        // Clamped again because the content may have shrunk since the last scroll.
        scrollToWithinContent(getScrollX());
    }

    private void scrollToWithinContent(int x) {
        // For example, content 600 wide in a view 400 wide allows 0 to 200, so 250 becomes 200 and
        // -10 becomes 0; content narrower than the view always scrolls to 0.
        int maxScrollX = Math.max(0, contentWidth - getWidth());
        scrollTo(Math.max(0, Math.min(x, maxScrollX)), 0);
    }

    @Override
    public void computeScroll() {
        if (scroller.computeScrollOffset()) {
            scrollToWithinContent(scroller.getCurrX());
            // Each drawn frame moves one step and asks for the next until the Scroller finishes.
            postInvalidate();
        }
    }

    /**
     * A sideways move beyond the touch slop takes the gesture from the items and from the parent
     * (a vertical list, for example).
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        boolean isIntercepted = false;
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                scroller.forceFinished(true);
                // The detector must see the down event here, because a child may receive the rest
                // of the gesture until it is intercepted, and the detector needs the down event to
                // report scrolls later.
                gestureDetector.onTouchEvent(event);
                break;
            case MotionEvent.ACTION_MOVE:
                isIntercepted = Math.abs(event.getX() - downX) > touchSlop;
                if (isIntercepted) {
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                break;
        }
        return isIntercepted;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return gestureDetector.onTouchEvent(event);
    }

    private final class OnGestureListener extends GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onDown(MotionEvent e) {
            // Returning true for the down event lets the view keep the gesture when no child takes
            // it.
            return true;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            getParent().requestDisallowInterceptTouchEvent(true);
            // distanceX is the previous x minus the current one, so a finger moving left gives a
            // positive value and a larger scroll.
            scrollToWithinContent(getScrollX() + (int) distanceX);
            return true;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            int maxScrollX = Math.max(0, contentWidth - getWidth());
            // The velocity is negated because a leftward fling is negative while the scroll must
            // grow. The bounds 0 and maxScrollX keep the fling inside the content, and invalidate
            // starts computeScroll.
            scroller.fling(getScrollX(), 0, (int) -velocityX, 0, 0, maxScrollX, 0, 0);
            invalidate();
            return true;
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            // Child bounds are in content coordinates, so the scroll offset is added to x; y needs
            // none because the vertical scroll is always 0.
            int x = (int) e.getX() + getScrollX();
            int y = (int) e.getY();
            for (int i = 0; i < getChildCount(); i++) {
                View child = getChildAt(i);
                if (x >= child.getLeft() && x < child.getRight() && y >= child.getTop() && y < child.getBottom()) {
                    // Children are rebuilt in adapter order, so the child index is the adapter
                    // position.
                    performItemClick(child, i, adapter.getItemId(i));
                    break;
                }
            }
            return true;
        }
    }
}
