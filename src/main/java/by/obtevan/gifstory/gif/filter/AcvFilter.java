/*
 * Holds one lookup table each for red, green and blue, and applies them to a bitmap through a
 * native routine from the bitmaputils library. applyToBitmap checks its input and makes sure the
 * native call gets an ARGB_8888 source. It passes that source and a new ARGB_8888 copy as the
 * output bitmap, and returns the copy.
 */
package by.obtevan.gifstory.gif.filter;

import android.graphics.Bitmap;

import com.google.common.base.Preconditions;

import java.io.Serializable;

public class AcvFilter implements Serializable {

    static {
        // The native method below has to be bound before applyToBitmap runs, so the library is
        // loaded in the static initializer when the class is first initialized.
        System.loadLibrary("bitmaputils");
    }

    private final int[] redChannel;
    private final int[] greenChannel;
    private final int[] blueChannel;
    private String name;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public AcvFilter(int[] redChannel, int[] greenChannel, int[] blueChannel) {
        this.redChannel = redChannel;
        this.greenChannel = greenChannel;
        this.blueChannel = blueChannel;
    }

    public Bitmap applyToBitmap(Bitmap src) {
        Preconditions.checkNotNull(src, "Bitmap must not be null!");
        Preconditions.checkArgument(!src.isRecycled(), "Bitmap must be not recycled!");

        boolean isSourceARGB_8888= src.getConfig() == Bitmap.Config.ARGB_8888;

        // A source in any other config is copied to ARGB_8888, so the native routine always sees
        // one pixel layout. This temporary copy is recycled below.
        Bitmap srcARGB = isSourceARGB_8888 ? src : src.copy(Bitmap.Config.ARGB_8888, true);
        // dest is always a new bitmap, even when the source is already ARGB_8888. It is the output
        // passed to the native call and the value returned.
        Bitmap dest = src.copy(Bitmap.Config.ARGB_8888, true);

        applyFilterToBitmap(srcARGB, dest, redChannel, greenChannel, blueChannel);

        // Only the temporary copy is recycled here. Recycling src would free the caller's own
        // bitmap.
        if(!isSourceARGB_8888){
            srcARGB.recycle();
        }

        return dest;
    }

    private native static void applyFilterToBitmap(Bitmap bitmap, Bitmap dstBitmap, int[] redArr, int[] greenArr, int[] blueArr);
}
