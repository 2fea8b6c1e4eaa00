/*
 * Drives the create flow end to end under Robolectric: a guest opens the camera from the feed's
 * menu, holds buttons while fake NV21 frames are fed through ShadowCamera, then follows each
 * started activity into the editor, the share screen and the feed, checking the backend server
 * inherited from AppTestBase. The helpers are meant to be chained in order: openCamera sets
 * settings and camera info before the main screen starts, record and hold advance the main looper
 * by GifEngine.FRAME_DELAY_MS per tick, and apply, nextScreen and uploadScreen pick up the next
 * started activity. Upload tests take the Gifflen class monitor so the upload cannot pass its
 * encoder while the feed is checked. Private fields named "camera", "gifEngine", "gif" and
 * "onUploadingListeners" are read by reflection, so renaming them breaks these tests.
 */
package by.obtevan.gifstory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Instrumentation;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;

import by.obtevan.gifstory.gif.Gif;
import by.obtevan.gifstory.gif.GifEngine;
import by.obtevan.gifstory.gif.Gifflen;
import by.obtevan.gifstory.server.BackendServer;
import by.obtevan.gifstory.server.Data;
import by.obtevan.gifstory.transport.request.photo.FeedRequest;
import by.obtevan.gifstory.transport.request.photo.PhotoUploadRequest;
import by.obtevan.gifstory.ui.BaseActivity;
import by.obtevan.gifstory.ui.BaseFullScreenActivity;
import by.obtevan.gifstory.ui.MainActivity_;
import by.obtevan.gifstory.ui.OAuthActivity_;
import by.obtevan.gifstory.ui.adapter.PhotosAdapter;
import by.obtevan.gifstory.ui.fragment.CameraFragment_;
import by.obtevan.gifstory.ui.fragment.CameraHelpFragment_;
import by.obtevan.gifstory.ui.fragment.GifEditorFragment_;
import by.obtevan.gifstory.ui.fragment.SharePhotoFragment_;
import by.obtevan.gifstory.ui.fragment.account.LinkFacebookFragment_;
import by.obtevan.gifstory.ui.fragment.account.TwitterOAuthFragment;
import by.obtevan.gifstory.ui.view.UploadingView;
import by.obtevan.gifstory.utils.GifstoryUtils;

import com.actionbarsherlock.app.SherlockFragmentActivity;

import org.junit.Test;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.util.ReflectionHelpers;

/**
 * Creating: the camera, the GIF editor and the upload, with the rules they rest on. The camera is Robolectric's
 * ShadowCamera; each tick of a held shutter button gets one NV21 preview frame, as the app asks for it.
 */
public class CreateJobsTest extends AppTestBase {

    /** The camera's preview frame in NV21, all of one colour: luma 126, red chroma 110, blue chroma 153. */
    private static final byte[] PREVIEW_FRAME = new byte[640 * 480 * 3 / 2];
    /** The preview frame's colour in RGB, as the device's JPEG encoder gives it. */
    private static final int PREVIEW_RGB = 0x6482AA;

    static {
        // The Y plane is the first 640*480 = 307200 bytes, one luma byte per pixel.
        Arrays.fill(PREVIEW_FRAME, 0, 640 * 480, (byte) 126);
        // The remaining 153600 bytes hold one chroma pair per 2x2 block, 76800 pairs; the length
        // is even past the luma plane, so i + 1 stays in bounds.
        for (int i = 640 * 480; i < PREVIEW_FRAME.length; i += 2) {
            // NV21 puts V (red chroma) before U (blue chroma) in each pair; swapping the two
            // values would change the colour and break every PREVIEW_RGB check.
            PREVIEW_FRAME[i] = (byte) 110;
            PREVIEW_FRAME[i + 1] = (byte) 153;
        }
    }

    /** Takes a screen through its lifecycle as the system does. */
    private static final Instrumentation LIFECYCLE = new Instrumentation();


    /** The feed's camera item opens the camera screen, which opens the camera and sets up its preview. */
    @Test
    public void openCamera() throws Exception {
        // One camera with the how-to marked shown, so no help screen is started on top of this
        // one.
        Activity screen = openCamera(1, true);
        assertTrue(content(screen) instanceof CameraFragment_);
        Camera camera = camera(screen);
        // Id 0 is the only camera that openCamera registered.
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());
        // Read back from the shadow: the orientation the fragment set on the camera.
        assertEquals(90, shadowOf(camera).getDisplayOrientation());
        // Must match PREVIEW_FRAME's width; hold feeds that 640x480 buffer as the preview.
        assertEquals(640, camera.getParameters().getPreviewSize().width);
        // the surface is ready once the preview is laid out, and the preview starts on it
        SurfaceView preview = (SurfaceView) screen.findViewById(R.id.cameraPreview);
        ((ShadowSurfaceView) Shadow.extract(preview)).getFakeSurfaceHolder().emitSurfaceChanged(0, 720, 960);
        // The preview is started only by the surface change emitted above, not by opening the
        // screen.
        assertTrue(shadowOf(camera).isPreviewing());
        assertEquals(preview.getHolder(), shadowOf(camera).getPreviewDisplay());
        // Zero shows as "00", while later counts show plain, for example "5" and "1".
        assertEquals("00", text(screen, R.id.framesCountTextView));
        // With a single camera the flip button is hidden; flipCamera registers two.
        assertFalse(screen.findViewById(R.id.flipButton).isShown());
        // No frames yet, and apply needs at least four.
        assertFalse(screen.findViewById(R.id.applyButton).isShown());
    }

    /** A pause before the preview is set up releases the camera all the same; the next resume sets it up. */
    @Test
    public void pauseBeforePreviewReleasesCamera() throws Exception {
        Activity screen = openCamera(1, true);
        // This pause comes before the posted preview setup has run.
        LIFECYCLE.callActivityOnPause(screen);
        LIFECYCLE.callActivityOnResume(screen);
        // the fragment resumes from a posted task, and its resume posts the preview's setup
        while (camera(screen) == null) {
            // One task at a time, so the loop stops as soon as the camera field is set, while the
            // preview setup is still queued; idling fully would run that setup too.
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
        Camera camera = camera(screen);
        // The second pause also comes while the preview setup is still pending.
        LIFECYCLE.callActivityOnPause(screen);
        assertTrue(shadowOf(camera).isReleased());
        // Drains the stale setup task before resuming, so it cannot act on the released camera.
        idleMainLooper();
        LIFECYCLE.callActivityOnResume(screen);
        idleMainLooper();
        // The preview view is visible again only if the resume set it up anew.
        assertTrue(screen.findViewById(R.id.cameraPreview).isShown());
    }

    /** A second after the camera first opens, its how-to opens once; a tap on its text closes it. */
    @Test
    public void cameraHowToOnFirstUse() throws Exception {
        // The how-to is left unshown, so this is the first use.
        Activity screen = openCamera(1, false);
        // Advances the virtual clock by the one-second delay.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // The flag is set when the how-to opens; that is what limits it to once.
        assertTrue(AppService.getSettings(app).isCameraHowToShown());
        Activity help = startNextActivity();
        assertEquals(BaseFullScreenActivity.class, help.getClass());
        assertTrue(content(help) instanceof CameraHelpFragment_);
        click(help, R.id.helpTextView);
        assertTrue(help.isFinishing());
        // Pausing and resuming would reschedule the how-to if the flag were not checked.
        LIFECYCLE.callActivityOnPause(screen);
        LIFECYCLE.callActivityOnResume(screen);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // Nothing is started after the second resume.
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    /** Holding the shutter records one 300×300 frame a tick, in the preview's colour, into the gif's frames directory. */
    @Test
    public void recordFrames() throws Exception {
        Activity screen = openCamera(1, true);
        // record returns only after the engine has logged all five frames.
        record(screen, 5);
        assertEquals("5", text(screen, R.id.framesCountTextView));
        // One unit of progress per frame.
        assertEquals(5, ((ProgressBar) screen.findViewById(R.id.horizontalProgressBar)).getProgress());
        assertTrue(screen.findViewById(R.id.removePreviousFrameButton).isShown());
        // The engine's own Gif, read through reflection, not a copy from arguments.
        List<File> frames = engineGif(screen).getFrames();
        assertEquals(5, frames.size());
        assertEquals(frames.get(0), engineGif(screen).getFirstFrameFile());
        // Frames are 300x300, smaller than the 640x480 preview.
        assertEquals(300, ImageIO.read(frames.get(4)).getWidth());
        assertEquals(300, ImageIO.read(frames.get(4)).getHeight());
        for (File frame : frames) {
            // Only the centre pixel is checked, within near's per-channel tolerance.
            assertNear(PREVIEW_RGB, ImageIO.read(frame).getRGB(150, 150));
        }
    }

    /** Holding the remove button drops the last frame, also from the gif the editor gets. */
    @Test
    public void removeLastFrame() throws Exception {
        Activity screen = openCamera(1, true);
        record(screen, 5);
        // One tick of the remove button drops one frame.
        hold(screen, R.id.removePreviousFrameButton, 1);
        assertEquals("4", text(screen, R.id.framesCountTextView));
        // editorGif rebuilds the gif from its directory, so the removed frame must be gone on
        // disk, not just from the counter.
        assertEquals(4, editorGif(apply(screen)).getFrames().size());
    }

    /** A press on the remove button that a parent takes over ends in a cancel, which stops the removing as a lift does. */
    @Test
    public void cancelledPressRemovesOneFrame() throws Exception {
        Activity screen = openCamera(1, true);
        record(screen, 3);
        View remove = screen.findViewById(R.id.removePreviousFrameButton);
        // A down with no matching up, as when a parent intercepts the gesture.
        remove.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        remove.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_CANCEL, 0, 0, 0));
        // Three frame delays pass; if the cancel had not stopped removing, more than one frame
        // would go. From 3 frames, "2" means only the first removal happened.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3 * GifEngine.FRAME_DELAY_MS));
        assertEquals("2", text(screen, R.id.framesCountTextView));
    }

    /** The flip button releases the back camera and opens the front one, and back again. */
    @Test
    public void flipCamera() throws Exception {
        // Two cameras, so the flip button is available.
        Activity screen = openCamera(2, true);
        Camera back = camera(screen);
        click(screen, R.id.flipButton);
        // The back camera is released before the front one opens.
        assertTrue(shadowOf(back).isReleased());
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        // The flip yields a new Camera instance in the fragment's field.
        assertNotSame(back, camera(screen));
        assertTrue(screen.findViewById(R.id.cameraPreview).isShown());
        click(screen, R.id.flipButton);
        // The second flip reopens id 0.
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());
    }

    /** Reset deletes the recorded frames and starts counting again. */
    @Test
    public void resetFrames() throws Exception {
        Activity screen = openCamera(1, true);
        record(screen, 4);
        // Taken before the reset, while the engine still points at the recorded gif.
        File recorded = engineGif(screen).getRootDirectory();
        click(screen, R.id.resetButton);
        // The whole root directory is deleted, not just the frame files.
        assertFalse(recorded.exists());
        assertEquals("00", text(screen, R.id.framesCountTextView));
        assertFalse(screen.findViewById(R.id.applyButton).isShown());
        assertFalse(screen.findViewById(R.id.removePreviousFrameButton).isShown());
        // After a reset the count starts again at 1.
        record(screen, 1);
        assertEquals("1", text(screen, R.id.framesCountTextView));
    }

    /** A tap on the preview asks the camera to focus when it focuses on demand, and not otherwise. */
    @Test
    public void tapToFocus() throws Exception {
        Activity screen = openCamera(1, true);
        Camera camera = camera(screen);
        // A continuous video mode focuses by itself, so a tap must not request focus.
        camera.getParameters().setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
        screen.findViewById(R.id.cameraPreview).performClick();
        // Read from the shadow, which records any autoFocus request.
        assertFalse(shadowOf(camera).hasRequestedAutoFocus());
        camera.getParameters().setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
        screen.findViewById(R.id.cameraPreview).performClick();
        assertTrue(shadowOf(camera).hasRequestedAutoFocus());
    }

    /** Apply opens the editor on the recorded frames, with the filters from the assets. */
    @Test
    public void finishCaptureOpensEditor() throws Exception {
        // Four frames is the least that shows the apply button.
        Activity editor = openEditor(4);
        assertEquals(BaseFullScreenActivity.class, editor.getClass());
        assertTrue(content(editor) instanceof GifEditorFragment_);
        assertEquals(4, editorGif(editor).getFrames().size());
        // The editor starts in forward mode.
        assertEquals("Forward", text(editor, R.id.playModeButton));
        AdapterView<?> filters = (AdapterView<?>) editor.findViewById(R.id.filtersListView);
        // Four filters, with "Cool" in row 1 and "Warm" in row 3, as applyFilter relies on.
        assertEquals(4, filters.getAdapter().getCount());
        assertEquals("Cool", ((TextView) filters.getChildAt(1).findViewById(R.id.nameTextView)).getText().toString());
    }

    /** The play mode button goes forward, ping-pong, backward and round; the upload gets the mode. */
    @Test
    public void changePlayMode() throws Exception {
        Activity editor = openEditor(4);
        click(editor, R.id.playModeButton);
        assertEquals("Ping-pong", text(editor, R.id.playModeButton));
        click(editor, R.id.playModeButton);
        assertEquals("Backward", text(editor, R.id.playModeButton));
        click(editor, R.id.playModeButton);
        // The third click returns to Forward and the fourth reaches Ping-pong again.
        click(editor, R.id.playModeButton);
        Gif gif = uploadedGifArgument(editor);
        assertEquals(Gif.PlayMode.PING_PONG, gif.getPlayMode());
        List<File> frames = gif.getFrames();
        // 8 = 4 frames forward plus 4 back, and the list ends on the same file it starts with.
        assertEquals(8, frames.size());
        assertEquals(frames.get(0), frames.get(7));
    }

    /**
     * A tapped filter gets the check mark, the editor shows the frames through it, and it goes with the gif to
     * the upload, also after a play mode change.
     */
    @Test
    public void applyFilter() throws Exception {
        Activity editor = openEditor(4);
        AdapterView<?> filters = (AdapterView<?>) editor.findViewById(R.id.filtersListView);
        // Position 3 with id 3: the "Warm" row.
        filters.performItemClick(filters.getChildAt(3), 3, 3);
        // Lets the adapter redraw the check marks.
        idleMainLooper();
        // An empty drawable marks the unchecked row.
        assertNull(((ImageView) filters.getChildAt(1).findViewById(R.id.filterCheckMark)).getDrawable());
        assertNotNull(((ImageView) filters.getChildAt(3).findViewById(R.id.filterCheckMark)).getDrawable());
        // The filter must survive a play mode change.
        click(editor, R.id.playModeButton);
        Gif gif = uploadedGifArgument(editor);
        assertEquals("Warm", gif.getFilter().getName());
        assertEquals(Gif.PlayMode.PING_PONG, gif.getPlayMode());
        // The frame files on disk hold the unfiltered colour.
        int recorded = ImageIO.read(gif.getFrames().get(0)).getRGB(150, 150);
        // Filters a 1x1 bitmap of the recorded colour to learn the colour the editor should show.
        final int warm = gif.getFilter().applyToBitmap(Bitmap.createBitmap(new int[]{recorded}, 1, 1, Bitmap.Config.ARGB_8888)).getPixel(0, 0);
        // If the filter left the colour within tolerance, the wait below could pass with no filter
        // applied at all.
        assertFalse(near(recorded, warm));
        final ImageView movie = (ImageView) editor.findViewById(R.id.animatedImageView);
        // The movie animates by itself, so the test polls until a shown frame's centre matches.
        waitFor("a frame through the filter", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                Bitmap shown = ((BitmapDrawable) movie.getDrawable()).getBitmap();
                return near(warm, shown.getPixel(shown.getWidth() / 2, shown.getHeight() / 2));
            }
        });
    }

    /** Cancel closes the editor. */
    @Test
    public void cancelEditing() throws Exception {
        Activity editor = openEditor(4);
        click(editor, R.id.cancelButton);
        // Finishing, not destroyed: Robolectric does not finish the activity on its own.
        assertTrue(editor.isFinishing());
    }

    /**
     * The upload encodes the GIF, sends it with the caption posted as a comment, copies it to the gallery and
     * opens the feed, which shows it.
     */
    @Test
    public void uploadGifWithCaption() throws Exception {
        // Mounted storage lets the gallery copy be written.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Activity share = uploadScreen(openEditor(4));
        // The upload waits at the encoder until the feed has loaded: a feed reload is dropped while one runs.
        final Activity feed;
        // Any upload step that needs Gifflen blocks until this block exits.
        synchronized (Gifflen.class) {
            upload(share, "my first story");
            // The upload opens the feed; it is started here, inside the lock.
            feed = startNextActivity();
            assertEquals(MainActivity_.class, feed.getClass());
            // The feed's request is settled before the encoder is let go.
            waitForRequests(FeedRequest.class);
        }
        // The comment is posted after the photo, so both are awaited.
        waitFor("the photo in the feed", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !server.comments().isEmpty()
                        && ((PhotosAdapter) ((AdapterView<?>) feed.findViewById(R.id.listView)).getAdapter()).getPhotosCount() == 1;
            }
        });
        Data.Photo photo = server.photos().get(0);
        // The photo belongs to the guest signed in by openCamera.
        assertEquals(AppService.getSession(app).getLoggedInUserId(), photo.userId);
        assertEquals(photo.id, server.comments().get(0).photoId);
        assertEquals("my first story", server.comments().get(0).body);
        // The app's stored feed lists the new photo first.
        assertEquals(photo.id, AppService.getStorage(app).getFeed().get(0).getId());
        // ImageIO's desktop GIF reader reads the server's copy; these tests run on the JVM.
        ImageReader gif = ImageIO.getImageReadersByFormatName("gif").next();
        gif.setInput(ImageIO.createImageInputStream(new URL(photo.url).openStream()));
        // Passing true makes the reader scan the whole stream to count the frames.
        assertEquals(4, gif.getNumImages(true));
        assertEquals(300, gif.getWidth(0));
        for (int i = 0; i < 4; i++) {
            assertNear(PREVIEW_RGB, gif.read(i).getRGB(150, 150));
        }
        // A finished upload leaves no task behind.
        assertTrue(AppService.getUploader(app).getTasks().isEmpty());
        File gallery = GifstoryUtils.newGalleryGifFile(photo.id);
        // The gallery copy and the server's file have the same length.
        assertEquals(gallery.length(), new URL(photo.url).openConnection().getContentLength());
        List<Uri> scanned = new ArrayList<Uri>();
        // Collects only the media scan broadcasts among all those sent.
        for (Intent broadcast : shadowOf(app).getBroadcastIntents()) {
            if (Intent.ACTION_MEDIA_SCANNER_SCAN_FILE.equals(broadcast.getAction())) {
                scanned.add(broadcast.getData());
            }
        }
        // Exactly one scan, for the gallery file.
        assertEquals(Arrays.asList(Uri.fromFile(gallery)), scanned);
    }

    /** The feed shows the running upload in a row; its cancel button stops it before it reaches the server. */
    @Test
    public void watchAndCancelUpload() throws Exception {
        // The server is running, so only the cancel keeps the photo off it.
        Activity share = uploadScreen(openEditor(4));
        final Activity feed;
        // The encoder is taken while the row is watched, so the upload waits at its first step.
        synchronized (Gifflen.class) {
            // An empty caption.
            upload(share, "");
            feed = startNextActivity();
            // The row appears while the upload is blocked at the encoder.
            waitFor("the uploading row", new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    return feed.findViewById(R.id.percentsTextView) != null;
                }
            });
            // Still 0% because no step has finished.
            assertEquals("0%", text(feed, R.id.percentsTextView));
            assertEquals(app.getString(R.string.feed_upload_progress_0), text(feed, R.id.statusTextView));
            Adapter rows = ((AdapterView<?>) feed.findViewById(R.id.listView)).getAdapter();
            // Counted before the cancel to prove that one row goes.
            int rowCount = rows.getCount();
            click(feed, R.id.cancelButton);
            // The row is removed at once, before the lock is released.
            assertEquals(rowCount - 1, rows.getCount());
        }
        // Once the encoder is free, any pending upload request is allowed to settle before the
        // server is checked.
        waitForRequests(PhotoUploadRequest.class);
        // Nothing reached the server after the cancel.
        assertTrue(server.photos().isEmpty());
        assertTrue(AppService.getUploader(app).getTasks().isEmpty());
    }

    /** Ticking a network that is not linked opens its link screen, Facebook's up to the SDK's login. */
    @Test
    public void linkNetworkWhilePickingShareTargets() throws Exception {
        Activity share = uploadScreen(openEditor(4));
        // Twitter is not linked, so the tick starts its OAuth screen.
        share.findViewById(R.id.twitterCheckBox).performClick();
        // Popping this intent leaves the Facebook one next.
        Intent twitter = shadowOf(app).getNextStartedActivity();
        assertEquals(OAuthActivity_.class.getName(), twitter.getComponent().getClassName());
        // The OAuth activity is told which fragment to host through an extra.
        assertEquals(TwitterOAuthFragment.class.getName(), twitter.getStringExtra(BaseActivity.CONTENT_FRAGMENT));
        share.findViewById(R.id.facebookCheckBox).performClick();
        // Starts the link screen, whose own start of the SDK's login is checked next.
        Activity link = startNextActivity();
        assertTrue(content(link) instanceof LinkFacebookFragment_);
        assertEquals("com.facebook.LoginActivity", shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    /** The apply button shows from the fourth frame on; recording stops at 60 frames and opens the editor. */
    @Test
    public void fourFramesToApplyAndSixtyAtMost() throws Exception {
        Activity screen = openCamera(1, true);
        record(screen, 3);
        // Three frames: still below the minimum.
        assertFalse(screen.findViewById(R.id.applyButton).isShown());
        record(screen, 1);
        assertTrue(screen.findViewById(R.id.applyButton).isShown());
        // Dropping back to three hides apply again.
        hold(screen, R.id.removePreviousFrameButton, 1);
        assertFalse(screen.findViewById(R.id.applyButton).isShown());
        // From 3 frames, 57 ticks reach 60; the extra ticks must not add frames, and reaching the
        // cap opens the editor.
        hold(screen, R.id.takePhotoButton, 62);
        Activity editor = nextScreen(screen);
        // The counter stays at the cap.
        assertEquals("60", text(screen, R.id.framesCountTextView));
        assertEquals(60, editorGif(editor).getFrames().size());
    }

    /**
     * An upload that fails with the server down, and again when the server is back but has lost the session, stays
     * in the feed with its retry button; after a new sign-in the retry uploads it.
     */
    @Test
    public void failedUploadIsRetriedFromTheFeed() throws Exception {
        // The server is stopped inside failUpload.
        Activity feed = failUpload("second try");
        assertEquals(app.getString(R.string.feed_upload_error), text(feed, R.id.statusTextView));
        // A fresh server on the default port has no session for the old token.
        server = BackendServer.start(BackendServer.DEFAULT_PORT);
        click(feed, R.id.reuploadButton);
        // The retry fails again and the button comes back.
        waitForRetryButton(feed);
        assertTrue(server.photos().isEmpty());

        // Kept to detect when the new sign-in replaces it.
        final String lostToken = AppService.getSettings(app).getToken();
        // A new anonymous user on the restarted server.
        AppService.getMessenger(app).createAndSignInAnonymous();
        waitFor("the new session", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !AppService.getSettings(app).getToken().equals(lostToken);
            }
        });
        // The retry now runs with the new token.
        click(feed, R.id.reuploadButton);
        waitFor("the upload", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Done when the comment is stored and no upload request is still submitted.
                return !server.comments().isEmpty() && !AppService.getMessenger(app).isAnyRequestSubmitted(PhotoUploadRequest.class);
            }
        });
        assertEquals("second try", server.comments().get(0).body);
        // The photo belongs to the only user the new server knows.
        assertEquals(server.users().get(0).id, server.photos().get(0).userId);
        assertTrue(AppService.getUploader(app).getTasks().isEmpty());
    }

    /** The row of a failed upload stops listening to the uploader once the user leaves the feed for another tab. */
    @Test
    public void leftUploadRowStopsListening() throws Exception {
        Activity feed = failUpload("");
        ((SherlockFragmentActivity) feed).getSupportActionBar().getTabAt(1).select();
        // Lets the tab change's callbacks run.
        idleMainLooper();
        // The uploader's private listener list, read by reflection.
        for (Object listener : (List<?>) ReflectionHelpers.getField(AppService.getUploader(app), "onUploadingListeners")) {
            // Listeners from other contexts are allowed; only this feed's rows must be gone.
            assertFalse(listener instanceof UploadingView && ((View) listener).getContext() == feed);
        }
    }

    private Activity openCamera(int cameras, boolean howToShown) throws Exception {
        // Sessions are guest sessions for every test in this class.
        signInAsGuest();
        if (howToShown) {
            AppService.getSettings(app).setCameraHowToShown();
        }
        // Camera info is static in ShadowCamera, so earlier tests' cameras are cleared first.
        ShadowCamera.clearCameraInfo();
        for (int id = 0; id < cameras; id++) {
            ShadowCamera.addCameraInfo(id, new Camera.CameraInfo());
        }
        // The camera screen is opened from the feed's menu, as a user would.
        Activity main = startActivity(MainActivity_.class, new Intent(app, MainActivity_.class));
        shadowOf(main).clickMenuItem(R.id.actionCamera);
        // Lets the menu click's activity start run.
        idleMainLooper();
        return startNextActivity();
    }

    private Activity openEditor(int frames) throws Exception {
        // One camera, how-to already shown.
        Activity screen = openCamera(1, true);
        record(screen, frames);
        return apply(screen);
    }

    private Activity apply(Activity camera) throws Exception {
        // Apply needs at least four recorded frames.
        click(camera, R.id.applyButton);
        return nextScreen(camera);
    }

    /**
     * The next screen may be started after background work, so it is polled for.
     */
    private Activity nextScreen(final Activity from) throws Exception {
        waitFor("the next screen", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // peek does not consume the intent; startNextActivity takes it after.
                return shadowOf(from).peekNextStartedActivity() != null;
            }
        });
        return startNextActivity();
    }

    /** The upload screen as the editor's apply button opens it; a guest who made a GIF before goes on to the feed. */
    private Activity uploadScreen(Activity editor) throws Exception {
        // Set before the click, so the apply button sees it.
        AppService.getSettings(app).setFirstGifMade();
        click(editor, R.id.applyButton);
        Activity share = startNextActivity();
        assertTrue(content(share) instanceof SharePhotoFragment_);
        return share;
    }

    private static void upload(Activity share, String caption) {
        ((TextView) share.findViewById(R.id.captionEditText)).setText(caption);
        // The upload is started from the share screen's menu.
        shadowOf(share).clickMenuItem(R.id.menuUpload);
        // Runs the click's main-thread work.
        idleMainLooper();
    }

    /** Holds the shutter for that many ticks, then waits until the engine has saved every frame it took. */
    private void record(final Activity screen, int frames) throws Exception {
        // Clamped at MAX_FRAMES; "00" parses as 0. From 58 with 5 more, 63 becomes 60.
        final int expected = Math.min(GifEngine.MAX_FRAMES, Integer.parseInt(text(screen, R.id.framesCountTextView)) + frames);
        // Presses the shutter for that many ticks.
        hold(screen, R.id.takePhotoButton, frames);
        waitFor(expected + " frames", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The log text reports the count of frames the engine saved.
                return text(screen, R.id.logTextView).equals("Frames: " + expected);
            }
        });
    }

    /**
     * Holds a button for that many ticks; the camera delivers a frame when the app asked for one. The engine skips
     * frames while the heap looks nearly full, and Robolectric counts the Java heap twice (also as the native heap),
     * garbage included: so the garbage goes first.
     */
    private static void hold(Activity screen, int buttonId, int ticks) {
        System.gc();
        View button = screen.findViewById(buttonId);
        // Fetched once: a flip during the hold would not be followed.
        Camera camera = camera(screen);
        // The down starts the repeating action.
        button.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        for (int i = 0; i < ticks; i++) {
            // The first frame is delivered at once; each later tick moves the virtual clock by one
            // frame delay so the app asks for the next frame.
            if (i > 0) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(GifEngine.FRAME_DELAY_MS));
            }
            // Delivers the fake frame to the callback the app set.
            shadowOf(camera).invokePreviewCallback(PREVIEW_FRAME);
            // Clears that callback so the next tick only reaches one the app sets anew.
            camera.setOneShotPreviewCallback(null);
        }
        // The up stops the repeating action.
        button.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        // Runs the work the release posted.
        idleMainLooper();
    }

    /** Uploads a GIF with the server down; returns the feed once it shows the failed upload's retry button. */
    private Activity failUpload(String caption) throws Exception {
        Activity share = uploadScreen(openEditor(4));
        // Stopped before the upload, so every attempt fails.
        server.stop();
        upload(share, caption);
        Activity feed = startNextActivity();
        // Returns only when the failure is shown.
        waitForRetryButton(feed);
        return feed;
    }

    private void waitForRetryButton(final Activity feed) throws Exception {
        waitFor("the retry button", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Null while the row is not yet in the list.
                View button = feed.findViewById(R.id.reuploadButton);
                return button != null && button.isShown();
            }
        });
    }

    private static Fragment content(Activity activity) {
        // Takes the first fragment as the screen's content.
        return ((FragmentActivity) activity).getSupportFragmentManager().getFragments().get(0);
    }

    private static Camera camera(Activity screen) {
        // Null until the fragment has opened its camera.
        return ReflectionHelpers.getField(content(screen), "camera");
    }

    private static Gif engineGif(Activity screen) {
        // The engine's gif field, through the fragment's gifEngine field.
        return ReflectionHelpers.getField(ReflectionHelpers.getField(content(screen), "gifEngine"), "gif");
    }

    private static Gif editorGif(Activity editor) {
        // A new Gif built from the directory named in the argument "ArgGifRoot".
        return new Gif(new File(content(editor).getArguments().getString("ArgGifRoot")));
    }

    /** The gif that the editor's apply button hands to the upload screen. */
    private static Gif uploadedGifArgument(Activity editor) {
        // Pops the started intent without starting the upload screen.
        click(editor, R.id.applyButton);
        return (Gif) shadowOf(editor).getNextStartedActivity().getBundleExtra(BaseActivity.FRAGMENT_ARGUMENTS)
                .getSerializable("framesDirectory");
    }

    private static void assertNear(int expectedRgb, int rgb) {
        // The actual colour in hex is the failure message.
        assertTrue(Integer.toHexString(rgb), near(expectedRgb, rgb));
    }

    /** Whether each channel of the colour is within 12 of the expected colour's. */
    private static boolean near(int expectedRgb, int rgb) {
        // Shifts 0, 8 and 16 give blue, green and red; alpha is ignored. With 0x6482AA and
        // 0x6A80A0, red differs by 6, green by 2 and blue by 10: near.
        for (int shift = 0; shift <= 16; shift += 8) {
            if (Math.abs((expectedRgb >> shift & 0xff) - (rgb >> shift & 0xff)) > 12) {
                return false;
            }
        }
        return true;
    }

    private static String text(Activity activity, int viewId) {
        // The view must exist and be a TextView, or this throws.
        return ((TextView) activity.findViewById(viewId)).getText().toString();
    }
}
