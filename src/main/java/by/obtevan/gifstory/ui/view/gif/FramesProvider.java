/*
 * Contract for a frame source that can be walked from either end and that takes bitmaps back for
 * reuse or release.
 */
package by.obtevan.gifstory.ui.view.gif;

import android.graphics.Bitmap;

import java.util.ListIterator;

interface FramesProvider extends Iterable<Bitmap> {

    /**
     * jumpToEnd true puts the cursor after the last frame so iteration can run backward.
     */
    ListIterator<Bitmap> listIterator(boolean jumpToEnd);

    void releaseBitmap(Bitmap bitmap);

    void release();
}
