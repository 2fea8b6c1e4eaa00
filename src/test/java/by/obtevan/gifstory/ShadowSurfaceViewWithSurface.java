/*
 * Replaces SurfaceView's holder under Robolectric with one FakeSurfaceHolder per shadow. getHolder
 * and getFakeSurfaceHolder both return that same holder, so setup done through one is seen by the
 * other. Its getSurface builds one Surface on the first call and returns that same Surface on
 * every later call.
 */
package by.obtevan.gifstory;

import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSurfaceView;

/**
 * Robolectric's SurfaceView holder has no surface, where a device's always has one; this shadow gives the holder a
 * surface, so the camera preview can be started and released. Registered in robolectric.properties.
 */
@Implements(SurfaceView.class)
public class ShadowSurfaceViewWithSurface extends ShadowSurfaceView {

    /**
     * One holder for the whole shadow, so every caller of either accessor shares its state and its
     * Surface.
     */
    private final FakeSurfaceHolder holder = new FakeSurfaceHolder() {
        private Surface surface;

        @Override
        public Surface getSurface() {
            // Created on first request, not up front, and then kept, so repeated getSurface calls
            // return the same instance.
            if (surface == null) {
                surface = new Surface();
            }
            return surface;
        }
    };

    @Override
    @Implementation
    protected SurfaceHolder getHolder() {
        return holder;
    }

    @Override
    public FakeSurfaceHolder getFakeSurfaceHolder() {
        return holder;
    }
}
