// Replacement for ActionBar-PullToRefresh (no served version has this API): a FrameLayout whose first
// child refreshes when pulled down at its top, whatever the child handles itself.
package uk.co.senab.actionbarpulltorefresh.library;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

/**
 * Until setPullToRefreshAttacher binds a handler to the first child, or to this layout if it has
 * no children, touches pass straight through.
 */
public class PullToRefreshLayout extends FrameLayout {

    private View.OnTouchListener pullHandler;

    public PullToRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setPullToRefreshAttacher(PullToRefreshAttacher attacher, PullToRefreshAttacher.OnRefreshListener listener) {
        View refreshableView = getChildCount() > 0 ? getChildAt(0) : this;
        pullHandler = attacher.newPullHandler(refreshableView, listener);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // Watches every touch before the children get it.
        if (pullHandler != null) {
            pullHandler.onTouch(this, event);
        }
        return super.dispatchTouchEvent(event);
    }
}
