// Replacement for ActionBar-PullToRefresh (no served version has this API): pulling a refreshable view
// down while it is at its top starts a refresh and calls its listener; while refreshing, a header with
// the refreshing text and a progress bar shows over the top of the activity's content.
package uk.co.senab.actionbarpulltorefresh.library;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;

public class PullToRefreshAttacher {

    /** A pull longer than this part of the pulled view's height starts a refresh. */
    private static final float REFRESH_PULL_DISTANCE = 0.5f;

    private final Options options;
    private final DefaultHeaderTransformer headerTransformer;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean refreshing;

    private final Runnable minimizeHeader = new Runnable() {
        @Override
        public void run() {
            headerTransformer.onRefreshMinimized();
        }
    };

    protected PullToRefreshAttacher(Activity activity, Options options) {
        this.options = options;
        headerTransformer = new DefaultHeaderTransformer(activity);
        ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
        content.addView(headerTransformer.getHeaderView());
    }

    public DefaultHeaderTransformer getHeaderTransformer() {
        return headerTransformer;
    }

    public boolean isRefreshing() {
        return refreshing;
    }

    /**
     * Shows or hides the header; the text leaves it refreshMinimizeDelay ms after it shows.
     */
    public void setRefreshing(boolean refreshing) {
        if (this.refreshing != refreshing) {
            this.refreshing = refreshing;
            handler.removeCallbacks(minimizeHeader);
            if (refreshing) {
                headerTransformer.onRefreshStarted();
                handler.postDelayed(minimizeHeader, options.refreshMinimizeDelay);
            } else {
                headerTransformer.onReset();
            }
        }
    }

    public void addRefreshableView(View view, OnRefreshListener listener) {
        view.setOnTouchListener(newPullHandler(view, listener));
    }

    View.OnTouchListener newPullHandler(View refreshableView, OnRefreshListener listener) {
        return new PullHandler(refreshableView, listener);
    }

    private static boolean isAtTop(View view) {
        if (view instanceof AbsListView) {
            AbsListView listView = (AbsListView) view;
            return listView.getChildCount() == 0
                    || (listView.getFirstVisiblePosition() == 0 && listView.getChildAt(0).getTop() >= listView.getPaddingTop());
        }
        return view.getScrollY() <= 0;
    }

    private final class PullHandler implements View.OnTouchListener {

        private final View refreshableView;
        private final OnRefreshListener listener;
        /** Where the pull began, or NaN while there is none. */
        private float pullStartY = Float.NaN;

        private PullHandler(View refreshableView, OnRefreshListener listener) {
            this.refreshableView = refreshableView;
            this.listener = listener;
        }

        @Override
        public boolean onTouch(View view, MotionEvent event) {
            int action = event.getActionMasked();
            if (action != MotionEvent.ACTION_DOWN && action != MotionEvent.ACTION_MOVE) {
                pullStartY = Float.NaN;
            } else if (refreshing || !isAtTop(refreshableView)) {
                pullStartY = Float.NaN;
            } else if (Float.isNaN(pullStartY)) {
                pullStartY = event.getY();
            } else if (event.getY() - pullStartY > view.getHeight() * REFRESH_PULL_DISTANCE) {
                pullStartY = Float.NaN;
                setRefreshing(true);
                listener.onRefreshStarted(refreshableView);
            }
            // The view still gets every event, so it scrolls and clicks as before.
            return false;
        }
    }

    public interface OnRefreshListener {
        void onRefreshStarted(View view);
    }

    public static class Options {
        /** How long, in ms, the header shows its text once a refresh starts. */
        public int refreshMinimizeDelay = 1000;
    }
}
