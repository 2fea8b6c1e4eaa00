/*
 * Pairs a toggle button with a text label in a horizontal row and reports toggle changes as a
 * single or grid mode flag. An unchecked toggle means single mode. The view fields are filled in
 * and onInjected runs only after the layout has been inflated, so the toggle's listener is not
 * attached before then.
 */
package by.obtevan.gifstory.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import by.obtevan.gifstory.R;

import com.googlecode.androidannotations.annotations.AfterViews;
import com.googlecode.androidannotations.annotations.EViewGroup;
import com.googlecode.androidannotations.annotations.ViewById;

/**
 * The layout named here is inflated into this group by the subclass that binds the annotated
 * fields.
 */
@EViewGroup(R.layout.view_grid_switcher)
public class GridModeSwitcher extends LinearLayout implements CompoundButton.OnCheckedChangeListener {

    @ViewById(R.id.modeToggleButton)
    ToggleButton modeToggleButton;
    @ViewById(R.id.labelTextView)
    TextView labelTextView;

    /**
     * May stay null, in which case toggle changes are not reported.
     */
    private OnModeChangeListener listener;

    public GridModeSwitcher(Context context) {
        super(context);
        init();
    }

    public GridModeSwitcher(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public GridModeSwitcher(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        setOrientation(LinearLayout.HORIZONTAL);
    }

    @AfterViews
    void onInjected() {
        // Registered here and not in init, because the toggle field is still null when the
        // constructors run.
        modeToggleButton.setOnCheckedChangeListener(this);
    }

    public void setOnModeChangeListener(OnModeChangeListener listener) {
        this.listener = listener;
    }

    public void setLabel(String label) {
        labelTextView.setText(label);
    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
        if (listener != null) {
            // Inverts the checked state, so an unchecked toggle reports singleMode true;
            // isSingleMode applies the same inversion, so both always agree.
            listener.onModeChanged(GridModeSwitcher.this, !checked);
        }
    }

    public boolean isSingleMode() {
        return !modeToggleButton.isChecked();
    }

    public static interface OnModeChangeListener {

        void onModeChanged(GridModeSwitcher modeSwitcher, boolean singleMode);
    }
}
