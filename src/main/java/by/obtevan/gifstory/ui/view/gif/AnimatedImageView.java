/*
 * Plays a sequence of frames in a square ImageView using two background threads. A producer pulls
 * bitmaps from a FramesProvider into a two-slot blocking queue. A consumer takes each one, applies
 * the optional ACV filter, paces it and posts it to a Handler that swaps the image on the UI
 * thread. The volatile state steers both threads, and rewindFramesCount holds both the play
 * direction and the single-frame steps still pending. prepare must precede every startAnimation,
 * because it builds fresh threads and a Java thread can be started only once.
 */
package by.obtevan.gifstory.ui.view.gif;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.ImageView;

import by.obtevan.gifstory.GifstoryApplication;
import by.obtevan.gifstory.gif.GifEngine;
import by.obtevan.gifstory.gif.filter.AcvFilter;

import com.danikula.android.garden.utils.ReflectUtils;
import com.danikula.android.garden.utils.Version;
import com.google.common.base.Preconditions;

import java.util.Iterator;
import java.util.ListIterator;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicInteger;

class AnimatedImageView extends ImageView {

    /**
     * Message code that UpdateFrameHandler handles; any other code makes it throw
     * IllegalArgumentException.
     */
    private static final int UPDATE_REQUEST = 42;
    private static final long DELAY = GifEngine.FRAME_DELAY_MS;

    private final Object producerLock = new Object();

    private volatile State state = State.STOPPED;

    private volatile FramesProvider framesProvider = ReflectUtils.newInstance(FramesProvider.class);

    /**
     * The sign sets the play direction, with zero or more meaning forward. The magnitude counts
     * pending rewind steps: rewindForward adds one, rewindBackward subtracts one, and the producer
     * moves it one step back toward zero per frame it emits.
     */
    private AtomicInteger rewindFramesCount = new AtomicInteger();

    /**
     * Cleared around setImageBitmap so that frame swaps skip requestLayout; onMeasure never reads
     * the drawable, so a new frame cannot change the size.
     */
    private boolean isRequestLayout = true;
    /**
     * Frame currently shown during playback, handed back to the provider when the next frame
     * replaces it.
     */
    private Bitmap lastFrame;

    /**
     * Capacity two bounds how many decoded frames wait ahead of the display; put blocks the
     * producer while both slots are full.
     */
    private BlockingQueue<Bitmap> framesQueue = new LinkedBlockingQueue<Bitmap>(2);
    /**
     * Built with the view, so it posts to the looper of the thread that constructs the view.
     */
    private Handler handler = new UpdateFrameHandler();
    private Thread producerThread;
    private Thread consumerThread;

    private AcvFilter acvFilter;

    public AnimatedImageView(final Context context) {
        super(context);
    }

    public AnimatedImageView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    public AnimatedImageView(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * The preview frame is decoded here, on the caller's thread, and posted with force so that it
     * shows even though the state is PREPARED.
     */
    void prepare(final FramesProvider framesProvider, final boolean showFirstFrameAsPreview) {
        stopAnimation();

        this.framesProvider = framesProvider;
        this.state = State.PREPARED;

        producerThread = new Thread(new ProduceFramesRunnable(), "Frames producer");
        consumerThread = new Thread(new ConsumeFramesRunnable(), "Frames consumer");

        if (showFirstFrameAsPreview) {
            Iterator<Bitmap> iterator = framesProvider.iterator();
            if (iterator.hasNext()) {
                postReplaceFrame(iterator.next(), true);
            }
        }
    }

    /**
     * Zeroing the count makes playback start forward before both threads begin.
     */
    void startAnimation() {
        Preconditions.checkState(isPrepared(), "View is not prepared!");

        stopAnimation();

        state = State.RUNNING;

        rewindFramesCount.set(0);

        producerThread.start();
        consumerThread.start();
    }

    /**
     * Acts only in RUNNING, REWINDING or PAUSED, and leaves STOPPED and PREPARED as they are. The
     * interrupt ends both loops: a blocked put, take or wait throws InterruptedException, and the
     * loops also test the interrupted flag.
     */
    void stopAnimation() {

        if (!isStopped() && !isPrepared()) {
            state = State.STOPPED;

            rewindFramesCount.set(0);

            producerThread.interrupt();
            consumerThread.interrupt();

            producerThread = null;
            consumerThread = null;

            release();
            framesProvider.release();
            lastFrame = null;

            handler.removeMessages(UPDATE_REQUEST);

            if (!Version.hasHoneycomb()) {
                // manually release native resources
                System.gc();
            }
        }
    }

    /**
     * Only from RUNNING; the producer parks on producerLock after its current frame, and release
     * empties the queue so the consumer has nothing left to show.
     */
    void pauseAnimation() {
        if (isRunning()) {
            state = State.PAUSED;

            rewindFramesCount.set(0);

            release();
        }
    }

    /**
     * Zeroing the count turns playback forward again, and notifyAll lets a parked producer
     * continue.
     */
    void resumeAnimation() {
        if (isPaused() || isRewinding()) {
            state = State.RUNNING;

            rewindFramesCount.set(0);

            wakeUpProducer();
        }
    }

    void rewindForward() {
        wakeUpForRewinding(true);
    }

    void rewindBackward() {
        wakeUpForRewinding(false);
    }

    /**
     * Example: while paused, rewindForward sets the count to 1 and the state to REWINDING, then
     * wakes the producer. It emits one frame, decrements the count to 0 and sets PAUSED, so each
     * call shows exactly one frame. A backward call sets -1 instead, so the producer steps with
     * previous() and increments back to 0. Only a paused producer is parked, so only that case
     * needs the notify.
     */
    private void wakeUpForRewinding(boolean isDirectionForward) {
        boolean isPaused = isPaused();

        if (isPaused || isRewinding()) {
            state = State.REWINDING;

            if (isDirectionForward) {
                rewindFramesCount.incrementAndGet();
            } else {
                rewindFramesCount.decrementAndGet();
            }


            if (isPaused) {
                wakeUpProducer();
            }
        }
    }

    private void wakeUpProducer() {
        synchronized (producerLock) {
            producerLock.notifyAll();
        }
    }

    /**
     * Drops pending UI updates as well, so no queued frame is drawn after a pause or stop.
     */
    private void release() {
        while (!framesQueue.isEmpty()) {
            Bitmap bitmap = framesQueue.poll();
            releaseBitmap(bitmap);
        }

        framesProvider.release();

        lastFrame = null;

        handler.removeMessages(UPDATE_REQUEST);
    }

    /**
     * The outer loop restarts playback endlessly: each pass gets an iterator at the start for
     * forward play or at the end for backward play. The inner loop rereads the direction for every
     * frame, so a rewind can reverse it mid-pass.
     */
    private void produceFrames() {
        try {
            while (!isThreadInterrupted()) {

                ListIterator<Bitmap> framesIterator = framesProvider.listIterator(!isPlayForward());

                boolean hasMoreFrames = isHasMoreFrames(framesIterator);

                while (hasMoreFrames && !isThreadInterrupted()) {
                    Bitmap frame;
                    if (isPlayForward()) {
                        frame = framesIterator.next();
                    } else {
                        frame = framesIterator.previous();
                    }

                    if (frame == null) {
                        Log.e(GifstoryApplication.LOG_TAG, "Error decoding frame: bitmap is null!");
                    } else if (isProducerWorking()) {
                        // put waits until somebody takes next frame
                        framesQueue.put(frame);
                    } else {
                        // producer is paused or stopped, the frame is not needed
                        releaseBitmap(frame);
                    }

                    // Moves the count one step toward zero in the current direction; reaching zero
                    // ends the rewind by pausing.
                    if (isRewinding()) {
                        int frames = isPlayForward() ? rewindFramesCount.decrementAndGet()
                                : rewindFramesCount.incrementAndGet();
                        if (frames == 0) {
                            state = State.PAUSED;
                        }
                    }

                    // The loop guards against spurious wakeups, wakeUpProducer is the matching
                    // notify, and an interrupt while waiting leaves through the catch.
                    synchronized (producerLock) {
                        while (isPaused()) {
                            producerLock.wait();
                        }
                    }

                    hasMoreFrames = isHasMoreFrames(framesIterator);
                }
            }
        } catch (InterruptedException e) {
            Log.v(GifstoryApplication.LOG_TAG, "Decoding of frames is stopped.");
        }
    }

    private void consumeFrames() {
        try {
            while (!isThreadInterrupted()) {
                long start = System.currentTimeMillis();

                Bitmap currentFrame = framesQueue.take();

                if (acvFilter != null) {
                    Bitmap filteredFrame = acvFilter.applyToBitmap(currentFrame);
                    releaseBitmap(currentFrame);

                    currentFrame = filteredFrame;
                }

                // Drops a frame taken just before a stop instead of posting it.
                if (isThreadInterrupted()) {
                    releaseBitmap(currentFrame);
                    continue;
                }

                postReplaceFrame(currentFrame, false);

                // Rewind steps are shown without pacing. Otherwise the sleep tops up the time
                // since start to DELAY: with DELAY at 100 ms and 30 ms spent, it sleeps 70 ms, and
                // if the work took longer it does not sleep.
                if (!isRewinding()) {
                    long end = System.currentTimeMillis();

                    long delay = DELAY - (end - start);
                    if (delay > 0) {
                        SystemClock.sleep(delay);
                    }
                }
            }
        } catch (InterruptedException e) {
            Log.v(GifstoryApplication.LOG_TAG, "Displaying of frames is stopped.");
            // updateFrame applies this null only while RUNNING or REWINDING, which clears the
            // image.
            postReplaceFrame(null, false);
        }
    }

    private boolean isHasMoreFrames(ListIterator<Bitmap> iterator) {
        return isPlayForward() ? iterator.hasNext() : iterator.hasPrevious();
    }

    private boolean isProducerWorking() {
        return !isThreadInterrupted() && (isRunning() || isRewinding());
    }

    /**
     * setImageBitmap must run on the UI thread, so frames travel through the handler, with arg1
     * carrying the force flag.
     */
    private void postReplaceFrame(final Bitmap newFrame, final boolean isForce) {
        Message message = new Message();

        message.what = UPDATE_REQUEST;
        message.obj = newFrame;
        message.arg1 = isForce ? 1 : 0;

        handler.sendMessage(message);
    }

    /**
     * A forced update, such as the preview, is drawn in any state but is not kept as lastFrame, so
     * it is not handed back for reuse when replaced.
     */
    private void updateFrame(final Bitmap newFrame, final boolean isForceUpdate) {
        if (isForceUpdate || isRunning() || isRewinding()) {
            isRequestLayout = false;
            setImageBitmap(newFrame);
            isRequestLayout = true;

            if (lastFrame != null) {
                framesProvider.releaseBitmap(lastFrame);
            }

            if (isRunning() || isRewinding()) {
                lastFrame = newFrame;
            }
        }
    }

    /**
     * From Honeycomb on this does nothing, and the bitmap is left to the garbage collector.
     */
    private void releaseBitmap(Bitmap bitmap) {
        if (!Version.hasHoneycomb() && bitmap != null && !bitmap.isRecycled()) {
            bitmap.recycle();
        }
    }

    @Override
    public void requestLayout() {
        if (isRequestLayout) {
            super.requestLayout();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        stopAnimation();
    }

    /**
     * The view is always square: the width resolves padding plus the suggested minimum against the
     * spec, and the height copies it.
     */
    @Override
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        final int minimalWidth = getPaddingLeft() + getPaddingRight() + getSuggestedMinimumWidth();
        final int size = resolveSize(minimalWidth, widthMeasureSpec);

        setMeasuredDimension(size, size);
    }

    private boolean isThreadInterrupted() {
        return Thread.currentThread().isInterrupted();
    }

    boolean isRunning() {
        return state == State.RUNNING;
    }

    boolean isPaused() {
        return state == State.PAUSED;
    }

    boolean isStopped() {
        return state == State.STOPPED;
    }

    boolean isPrepared() {
        return state == State.PREPARED;
    }

    boolean isRewinding() {
        return state == State.REWINDING;
    }

    /**
     * Zero counts as forward, so both normal playback and a finished rewind go forward.
     */
    private boolean isPlayForward() {
        return rewindFramesCount.intValue() >= 0;
    }

    /**
     * The consumer reads the filter on its next frame; null turns filtering off.
     */
    public synchronized void applyFilter(AcvFilter acvFilter) {
        this.acvFilter = acvFilter;
    }

    private class UpdateFrameHandler extends Handler {

        @Override
        public void handleMessage(final Message msg) {
            if (msg.what == UPDATE_REQUEST) {
                updateFrame((Bitmap) msg.obj, msg.arg1 != 0);
            } else {
                throw new IllegalArgumentException("Undefined message with code " + msg.what);
            }
        }
    }

    private class ProduceFramesRunnable implements Runnable {

        @Override
        public void run() {
            produceFrames();
        }
    }

    private class ConsumeFramesRunnable implements Runnable {

        @Override
        public void run() {
            consumeFrames();
        }
    }

    private enum State {
        STOPPED,
        PREPARED,
        RUNNING,
        REWINDING,
        PAUSED
    }
}
