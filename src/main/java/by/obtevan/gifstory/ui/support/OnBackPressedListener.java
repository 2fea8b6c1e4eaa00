/*
 * A back press handler; its boolean result tells the caller whether the press was handled.
 */
package by.obtevan.gifstory.ui.support;

public interface OnBackPressedListener {

    boolean onBackPressed();
}
