/*
 * All repeated calls go through one Handler created on the constructing thread's looper.
 * HoldRunnable calls back into notifyListenersAndScheduleHolding, which reports the hold and posts
 * that same runnable again. This forms a loop that only cancelHolding breaks. The delay can be
 * changed at any time and applies from the next post.
 */
package by.obtevan.gifstory.ui.view;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;

import com.google.common.base.Preconditions;

/**
 * While pressed, calls onHold once on touch down and then again every delay milliseconds until the
 * finger lifts or the gesture is cancelled.
 */
public class HoldTouchImageButton extends ImageButton implements View.OnTouchListener{

    /**
     * Default interval between repeated hold callbacks, used until setDelayMs is called.
     */
    private static final int DELAY_BETWEEN_CALLBACKS_MS = 1000;

    private Handler scheduler;
    private int delay;
    private Runnable holdRunnable;
    private OnHoldListener onHoldListener;

    public HoldTouchImageButton(Context context) {
        super(context);
        init();
    }

    public HoldTouchImageButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public HoldTouchImageButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        this.scheduler = new Handler();
        this.delay = DELAY_BETWEEN_CALLBACKS_MS;
        this.holdRunnable = new HoldRunnable();

        setOnTouchListener(this);
    }

    public void setDelayMs(int delay) {
        // Zero or negative values throw IllegalArgumentException and leave the current delay in
        // place.
        Preconditions.checkArgument(delay > 0, "Delay must be positive!");
        this.delay = delay;
    }

    public void setOnHoldListener(OnHoldListener onHoldListener) {
        this.onHoldListener = onHoldListener;
    }

    private void notifyListenersAndScheduleHolding() {
        // With no listener set, the loop still keeps rescheduling itself until the touch ends.
        if (onHoldListener != null) {
            onHoldListener.onHold(HoldTouchImageButton.this);
        }
        // Removing any pending post first keeps at most one runnable queued, so a second
        // ACTION_DOWN restarts the timing instead of doubling the rate.
        cancelHolding();
        // With a delay of 1000, a press at 0 ms produces onHold at 0, 1000 and 2000 ms, and so on
        // until release.
        scheduler.postDelayed(holdRunnable, delay);
    }

    private void cancelHolding() {
        scheduler.removeCallbacks(holdRunnable);
    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        switch (motionEvent.getAction()) {
            case MotionEvent.ACTION_DOWN:
                notifyListenersAndScheduleHolding();
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                cancelHolding();
                break;
        }
        // Returning false leaves the event unconsumed, so the button's own touch handling still
        // runs.
        return false;
    }

    public static interface OnHoldListener {

        void onHold(HoldTouchImageButton button);
    }

    private final class HoldRunnable implements Runnable {

        @Override
        public void run() {
            notifyListenersAndScheduleHolding();
        }
    }
}
