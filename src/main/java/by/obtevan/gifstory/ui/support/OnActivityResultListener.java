/*
 * Lets a component receive activity results forwarded to it by its host.
 */
package by.obtevan.gifstory.ui.support;

import android.content.Intent;

public interface OnActivityResultListener {

    void onActivityResult(int requestCode, int resultCode, Intent data);
}
