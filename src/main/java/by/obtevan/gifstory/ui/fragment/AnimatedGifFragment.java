/*
 * Plays one zipped GIF from the app's raw resources in a MovieView, using a drawable of the same
 * name as its stub, and ties playback to the fragment's resume and pause.
 */
package by.obtevan.gifstory.ui.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import by.obtevan.gifstory.ui.view.gif.MovieView;

import com.actionbarsherlock.app.SherlockFragment;
import com.googlecode.androidannotations.annotations.AfterViews;
import com.googlecode.androidannotations.annotations.EFragment;
import com.googlecode.androidannotations.annotations.FragmentArg;

@EFragment
public class AnimatedGifFragment extends SherlockFragment {

    private static final String ARG_ID = "zipRawId";

    private MovieView.Controller movieViewController;

    @FragmentArg(ARG_ID)
    String rawZipName;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is built in code and its controller kept, so that onInjected, which runs once
        // the view exists, can start the animation.
        MovieView movieView = new MovieView(getActivity());
        movieView.setPauseMode(MovieView.PauseMode.NONE);
        movieViewController = movieView.getController();
        return movieView;
    }

    @AfterViews
    void onInjected() {
        int zipResourceId = getResourceId(rawZipName, "raw");
        int stubId = getResourceId(rawZipName, "drawable");
        movieViewController.animateZippedRaw(zipResourceId, stubId);
    }

    /**
     * getIdentifier returns 0 when no resource has that name and type.
     */
    private int getResourceId(String name, String resourceType) {
        return getResources().getIdentifier(name, resourceType, getActivity().getPackageName());
    }

    @Override
    public void onResume() {
        super.onResume();
        movieViewController.resumeAnimation();
    }

    @Override
    public void onPause() {
        super.onPause();
        movieViewController.pauseAnimation();
    }

}
