/*
 * Subclass that inflates the switcher layout into itself, binds the toggle and label fields, and
 * then calls onInjected. The inflation runs inside onFinishInflate. For views created from XML,
 * the framework calls that method. The build factories call it directly, because a view
 * constructed in code never receives that callback.
 */
package by.obtevan.gifstory.ui.view;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;
import android.widget.ToggleButton;

import by.obtevan.gifstory.R;

public final class GridModeSwitcher_
    extends GridModeSwitcher
{

    /**
     * Guards against inflating twice if onFinishInflate is called more than once; without it, each
     * call would append another copy of the layout's children.
     */
    private boolean mAlreadyInflated_ = false;

    private Context context_;

    public GridModeSwitcher_(Context context) {
        super(context);
        init_();
    }

    public GridModeSwitcher_(Context context, AttributeSet attrs) {
        super(context, attrs);
        init_();
    }

    public GridModeSwitcher_(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init_();
    }

    private void init_() {
        context_ = getContext();
        if (context_ instanceof Activity) {
            Activity activity = ((Activity) context_);
        }
    }

    private void afterSetContentView_() {
        // Both lookups must succeed before onInjected runs, because it attaches the listener to
        // the toggle.
        modeToggleButton = ((ToggleButton) findViewById(R.id.modeToggleButton));
        labelTextView = ((TextView) findViewById(R.id.labelTextView));
        onInjected();
    }

    @Override
    public void onFinishInflate() {
        if (!mAlreadyInflated_) {
            mAlreadyInflated_ = true;
            inflate(getContext(), R.layout.view_grid_switcher, this);
            afterSetContentView_();
        }
        // The superclass callback runs on every call, including when inflation was skipped.
        super.onFinishInflate();
    }

    public static GridModeSwitcher build(Context context) {
        GridModeSwitcher_ instance = new GridModeSwitcher_(context);
        // Triggers the one-time inflation, so the returned switcher already has its toggle and
        // label bound.
        instance.onFinishInflate();
        return instance;
    }

    public static GridModeSwitcher build(Context context, AttributeSet attrs) {
        GridModeSwitcher_ instance = new GridModeSwitcher_(context, attrs);
        instance.onFinishInflate();
        return instance;
    }

    public static GridModeSwitcher build(Context context, AttributeSet attrs, int defStyle) {
        GridModeSwitcher_ instance = new GridModeSwitcher_(context, attrs, defStyle);
        instance.onFinishInflate();
        return instance;
    }

}
