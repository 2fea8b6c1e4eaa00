/*
 * Fragment showing the fragment_camera_help layout; a click on the help text finishes the hosting
 * activity.
 */
package by.obtevan.gifstory.ui.fragment;

import by.obtevan.gifstory.R;

import com.googlecode.androidannotations.annotations.Click;
import com.googlecode.androidannotations.annotations.EFragment;

@EFragment(R.layout.fragment_camera_help)
public class CameraHelpFragment extends MessengerFragment {

    @Click(R.id.helpTextView)
    void onHelpClick(){
        getActivity().finish();
    }

}
