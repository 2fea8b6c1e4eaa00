/*
 * Implemented by components that need to know when their activity restarts.
 */
package by.obtevan.gifstory.ui.support;

public interface OnActivityRestartListener {

    void onActivityRestart();
}
