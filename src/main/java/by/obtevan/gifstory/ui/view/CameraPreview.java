/*
 * Shows a live camera preview on this surface once a camera has been handed in through setCamera.
 * Every surfaceChanged callback stops and restarts the preview, but only while a camera is held.
 * stopPreviewAndFreeCamera releases the camera and clears the field, so later surface changes do
 * nothing until setCamera is called again.
 */
package by.obtevan.gifstory.ui.view;

import android.content.Context;
import android.hardware.Camera;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.danikula.android.garden.utils.Version;
import com.google.common.base.Preconditions;

import by.obtevan.gifstory.GifstoryApplication;

public class CameraPreview extends SurfaceView implements SurfaceHolder.Callback {

    private SurfaceHolder surfaceHolder;
    private Camera camera;

    public CameraPreview(Context context) {
        super(context);
        init();
    }

    private void init() {
        surfaceHolder = getHolder();
        surfaceHolder.addCallback(this);
        // Older platform versions need this surface type before a camera can draw its preview into
        // it.
        surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
    }

    @Override
    public void surfaceCreated(SurfaceHolder surfaceHolder) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        //Surface null if preview is not visible.
        if (surfaceHolder.getSurface() == null){
            return;
        }
        //If camera is not available.
        if (!isCameraAvailable()){
            return;
        }

        //Stop preview before changing it.
        stop();

        // Points the camera at the holder, starts the preview, and requests a single autofocus
        // only when the current focus mode is auto.
        start();
    }

    public void setCamera(Camera camera) {
        // checkNotNull returns its argument, so a null camera throws NullPointerException and the
        // field is left unchanged.
        this.camera = Preconditions.checkNotNull(camera, "Camera must not be null!");
    }

    public void stopPreviewAndFreeCamera() {
        if (!isCameraAvailable()){
            return;
        }

        stop();
        camera.release();
        // Clearing the field makes isCameraAvailable false, so surfaceChanged and repeated calls
        // here return early instead of using a released camera.
        camera = null;
        if (Version.hasICS()) {
            // Runs only when Version.hasICS() is true.
            getHolder().getSurface().release();
        }
    }

    private void start() {
        try {
            camera.setPreviewDisplay(surfaceHolder);
            camera.startPreview();
            String focusMode = camera.getParameters().getFocusMode();
            if (Camera.Parameters.FOCUS_MODE_AUTO.equals(focusMode)) {
                camera.autoFocus(null);
            }
        } catch (Exception e) {
            // The failure is logged and swallowed, so surfaceChanged returns normally even when
            // the preview did not start.
            Log.e(GifstoryApplication.LOG_TAG, "Error starting camera preview", e);
        }
    }

    private void stop() {
        try {
            camera.stopPreview();
        } catch (Exception e) {
            Log.e(GifstoryApplication.LOG_TAG, "Error stopping camera preview", e);
        }
    }

    private boolean isCameraAvailable() {
        return camera != null;
    }
}
