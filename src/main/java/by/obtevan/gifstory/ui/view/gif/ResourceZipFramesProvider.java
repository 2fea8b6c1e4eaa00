/*
 * Streams animation frames from a zip stored as a raw resource, decoding the entries in order into
 * RGB_565 bitmaps. Each listIterator call releases the previous iterator and opens a new stream,
 * so a provider has at most one open stream; jumpToEnd is ignored and backward iteration throws.
 * The iterator reads one entry ahead, so hasNext needs no I/O, and it closes its stream once the
 * entries run out. releaseBitmap does nothing, so no bitmaps are recycled here.
 */
package by.obtevan.gifstory.ui.view.gif;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import by.obtevan.gifstory.GifstoryApplication;
import by.obtevan.gifstory.utils.MemorySize;

import com.google.api.client.util.ByteStreams;
import com.google.api.client.util.Preconditions;
import com.nostra13.universalimageloader.utils.IoUtils;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;
import java.util.ListIterator;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

class ResourceZipFramesProvider implements FramesProvider {
    /**
     * Shared by every instance; RGB_565 uses two bytes per pixel and drops alpha.
     */
    private static final BitmapFactory.Options DECODING_OPTIONS = new BitmapFactory.Options();
    private Resources resources;
    private int rawResourceId;
    private ResourceZipFramesIterator framesIterator;

    static {
        DECODING_OPTIONS.inPreferredConfig = Bitmap.Config.RGB_565;
    }

    ResourceZipFramesProvider(Resources resources, int rawResourceId) {
        this.resources = Preconditions.checkNotNull(resources, "Resources must not be null!");
        this.rawResourceId = rawResourceId;
    }

    ResourceZipFramesProvider(Context context, String rawResourceName) {
        Preconditions.checkNotNull(context, "Context must not be null!");
        this.resources = context.getResources();
        // getIdentifier returns 0 for an unknown name, and opening resource 0 then fails when an
        // iterator is created.
        this.rawResourceId = resources.getIdentifier(rawResourceName, "raw", context.getPackageName());
    }

    @Override
    public Iterator<Bitmap> iterator() {
        return listIterator(false);
    }

    @Override
    public ListIterator<Bitmap> listIterator(boolean jumpToEnd) {
        release();
        framesIterator = new ResourceZipFramesIterator();
        return framesIterator;
    }

    @Override
    public void release() {
        if (framesIterator != null) {
            framesIterator.release();
        }
    }

    @Override
    public void releaseBitmap(Bitmap bitmap) {
        // do nothing
    }

    private final class ResourceZipFramesIterator extends FramesListIterator {
        private final int BUFFER_SIZE = MemorySize.KILOBYTE.bytes(8);
        /**
         * Volatile because hasNext reads these fields without the lock that next and release hold.
         */
        private volatile ZipInputStream zipInputStream;
        private volatile ZipEntry nextEntry;

        private ResourceZipFramesIterator() {
            InputStream inputStream = new BufferedInputStream(resources.openRawResource(rawResourceId), BUFFER_SIZE);
            this.zipInputStream = new ZipInputStream(inputStream);
            // Reading ahead here means an empty zip releases the iterator at once and hasNext is
            // false from the start.
            readNextEntry();
        }

        @Override
        public boolean hasNext() {
            return !isReleased() && nextEntry != null;
        }

        @Override
        public Bitmap next() {
            synchronized (this) {
                // After release, next returns null instead of throwing.
                if (isReleased()) {
                    return null;
                } else {
                    try {
                        byte[] frameBytes = decompressFrame();
                        // decodeByteArray returns null for bytes that are not an image; the next
                        // entry is read only after the current one has been fully consumed.
                        Bitmap bitmap = BitmapFactory.decodeByteArray(frameBytes, 0, frameBytes.length, DECODING_OPTIONS);
                        readNextEntry();
                        return bitmap;
                    } catch (IOException e) {
                        throw new IllegalStateException("Error decoding frame!", e);
                    }
                }
            }
        }

        @Override
        public boolean hasPrevious() {
            throw new UnsupportedOperationException("Backward iteration is not supported!");
        }

        @Override
        public int nextIndex() {
            throw new UnsupportedOperationException("Backward iteration is not supported!");
        }

        @Override
        public Bitmap previous() {
            throw new UnsupportedOperationException("Backward iteration is not supported!");
        }

        @Override
        public int previousIndex() {
            throw new UnsupportedOperationException("Backward iteration is not supported!");
        }

        private void readNextEntry() {
            try {
                // At the end of the archive getNextEntry returns null and the stream is closed. On
                // an IOException hasNext becomes false, but the stream stays open until release is
                // called.
                nextEntry = isReleased() ? null : zipInputStream.getNextEntry();
                if (nextEntry == null) {
                    release();
                }
            } catch (IOException e) {
                nextEntry = null;
                Log.e(GifstoryApplication.LOG_TAG, "Error reading next frame!", e);
            }
        }

        private byte[] decompressFrame() throws IOException {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            // The copy stops at the end of the current entry, not at the end of the archive.
            ByteStreams.copy(zipInputStream, baos);
            byte[] bytes = baos.toByteArray();
            // An empty entry throws IllegalStateException, which the IOException handler in next
            // does not catch, so it reaches the caller.
            if (bytes != null && bytes.length != 0) {
                return bytes;
            } else {
                throw new IllegalStateException("Error decoding frame!");
            }
        }

        public void release() {
            synchronized (this) {
                // Setting the stream to null is what isReleased checks, and the lock keeps this
                // from overlapping a frame being decoded in next.
                IoUtils.closeSilently(zipInputStream);
                zipInputStream = null;
                nextEntry = null;
            }
        }

        private boolean isReleased() {
            return zipInputStream == null;
        }
    }
}
