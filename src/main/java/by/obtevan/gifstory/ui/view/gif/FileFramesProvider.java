/*
 * Supplies frames by decoding image files from a list, one file per iteration step, so only the
 * frames in flight sit in memory. From Honeycomb on, decoding writes into mutable RGB_565 bitmaps.
 * Released bitmaps then go into a pool of at most two weak references, which later decodes reuse
 * through inBitmap. On older versions released bitmaps are recycled instead. Each iterator walks
 * the file list on its own and shares only the pool.
 */
package by.obtevan.gifstory.ui.view.gif;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.danikula.android.garden.utils.Version;
import com.google.api.client.util.Preconditions;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Queue;
import java.util.concurrent.LinkedBlockingQueue;

class FileFramesProvider implements FramesProvider {

    private final List<File> frames;

    private boolean isCanReuseBitmap;
    /**
     * offer drops a third bitmap when two are already pooled, and the weak references let the
     * garbage collector reclaim pooled bitmaps that are never reused.
     */
    private Queue<WeakReference<Bitmap>> reusableBitmaps = new LinkedBlockingQueue<WeakReference<Bitmap>>(2);

    FileFramesProvider(List<File> frames) {
        this.frames = Preconditions.checkNotNull(frames, "Frames must not be null!");
        isCanReuseBitmap = Version.hasHoneycomb();
    }

    @Override
    public Iterator<Bitmap> iterator() {
        return listIterator(false);
    }

    @Override
    public ListIterator<Bitmap> listIterator(boolean jumpToEnd) {
        return new FileFrameIterator(jumpToEnd);
    }

    @Override
    public void releaseBitmap(Bitmap bitmap) {
        if (isCanReuseBitmap) {
            // Only mutable, unrecycled bitmaps are pooled, because inBitmap needs a mutable
            // target.
            if (bitmap != null && !bitmap.isRecycled() && bitmap.isMutable()) {
                reusableBitmaps.offer(new WeakReference<Bitmap>(bitmap));
            }
        } else if (!bitmap.isRecycled()) {
            bitmap.recycle();
        }
    }

    @Override
    public void release() {
        // Empties the pool only; bitmaps already handed out are left alone.
        reusableBitmaps.clear();
    }

    @Override
    public String toString() {
        return "FileFramesProvider{" +
            "frames=" + frames +
            '}';
    }

    private final class FileFrameIterator extends FramesListIterator {

        private ListIterator<File> filesIterator;

        /**
         * With jumpToEnd the cursor moves past the last file, so the first previous() returns the
         * last frame.
         */
        public FileFrameIterator(boolean jumpToEnd) {
            filesIterator = frames.listIterator();
            if (jumpToEnd) {
                while (filesIterator.hasNext()) {
                    filesIterator.next();
                }
            }
        }

        @Override
        public boolean hasNext() {
            return filesIterator.hasNext();
        }

        @Override
        public boolean hasPrevious() {
            return filesIterator.hasPrevious();
        }

        @Override
        public Bitmap next() {
            return decode(filesIterator.next());
        }

        @Override
        public Bitmap previous() {
            return decode(filesIterator.previous());
        }

        @Override
        public int nextIndex() {
            return filesIterator.nextIndex();
        }

        @Override
        public int previousIndex() {
            return filesIterator.previousIndex();
        }

        @SuppressLint("NewApi")
        private Bitmap decode(File frame) {
            String path = frame.getAbsolutePath();
            BitmapFactory.Options options = new BitmapFactory.Options();

            options.inPreferredConfig = Bitmap.Config.RGB_565;
            // Reuse needs mutable output, and a sample size of 1 keeps the decoded size equal to
            // that of the pooled bitmap.
            if (isCanReuseBitmap) {
                options.inSampleSize = 1;
                options.inMutable = true;
            }

            // If the pooled bitmap was already collected, the decode allocates a new bitmap.
            if (isCanReuseBitmap && !reusableBitmaps.isEmpty()) {
                WeakReference<Bitmap> reference = reusableBitmaps.poll();
                if (reference != null) {
                    Bitmap bitmapToReuse = reference.get();
                    if (bitmapToReuse != null && bitmapToReuse.isMutable()) {
                        options.inBitmap = bitmapToReuse;
                    }
                }
            }

            // Returns null when a file cannot be decoded, and the view logs and skips such frames.
            return BitmapFactory.decodeFile(path, options);
        }
    }
}
