/*
 * Base for one-way frame iterators: subclasses supply hasNext and next, and remove always throws.
 */
package by.obtevan.gifstory.ui.view.gif;

import android.graphics.Bitmap;

import java.util.Iterator;

abstract class FramesIterator implements Iterator<Bitmap> {

    @Override
    public void remove() {
        throw new UnsupportedOperationException("Removing frame is not supported!");
    }
}
