/*
 * TextView that moves its left compound drawable from the vertically centered spot TextView draws
 * it in up to the top of the content area, then down by an optional drawableTopPadding attribute.
 * The bounds are recomputed after every layout pass because they depend on the final height.
 */
package by.obtevan.gifstory.ui.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.TextView;

import by.obtevan.gifstory.R;

public class TopLeftDrawableTextView extends TextView {

    /**
     * Pixels from the drawableTopPadding attribute. Stays 0 for the Context-only constructor or
     * when the attribute is absent.
     */
    private float drawableTopPadding;

    public TopLeftDrawableTextView(Context context) {
        super(context);
    }

    public TopLeftDrawableTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyAttributes(attrs);
    }

    public TopLeftDrawableTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        applyAttributes(attrs);
    }

    private void applyAttributes(AttributeSet attrs) {
        if (attrs != null) {
            TypedArray styledAttrs = getContext().obtainStyledAttributes(attrs,
                    R.styleable.TopLeftDrawableTextView, 0, 0);
            drawableTopPadding = styledAttrs.getDimension(R.styleable.TopLeftDrawableTextView_drawableTopPadding, 0);
            // The TypedArray has to be recycled once the value is read.
            styledAttrs.recycle();
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        alignLeftIconToTop();
    }

    private void alignLeftIconToTop() {
        Drawable leftIcon = this.getCompoundDrawables()[0];
        if (leftIcon != null) {
            // Worked example: a height of 100 with top and bottom padding of 10 each and a 24 px
            // icon gives a content height of 80. Then delta = -56 / 2 + offset = -28 + offset,
            // which cancels the centering and puts the icon's top at the content top plus offset.
            int extraPadding = getPaddingTop() + getPaddingBottom();
            int contentHeight = getHeight() - extraPadding;
            int offset = (int) drawableTopPadding;
            int delta = -(contentHeight - leftIcon.getIntrinsicHeight()) / 2 + offset;
            leftIcon.setBounds(0, delta, leftIcon.getIntrinsicWidth(),
                    delta + leftIcon.getIntrinsicHeight());
        }
    }

}
