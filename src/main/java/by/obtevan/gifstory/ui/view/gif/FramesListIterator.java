/*
 * Base for read-only, two-way frame iterators. remove, add and set always throw
 * UnsupportedOperationException, so subclasses implement only navigation and the index methods.
 */
package by.obtevan.gifstory.ui.view.gif;

import android.graphics.Bitmap;

import java.util.ListIterator;

abstract class FramesListIterator implements ListIterator<Bitmap> {

    @Override
    public void remove() {
        throwUnsupportedOperationException();
    }

    @Override
    public void add(Bitmap object) {
        throwUnsupportedOperationException();
    }

    @Override
    public void set(Bitmap object) {
        throwUnsupportedOperationException();
    }

    private void throwUnsupportedOperationException() {
        throw new UnsupportedOperationException("Iterator is immutable!");
    }
}
