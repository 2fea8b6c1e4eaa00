/*
 * Activity whose single button builds an animated GIF from a fixed folder of JPEG files on
 * external storage into a fixed output file. It also implements the frame-progress and
 * cancel-condition callbacks: it logs each processed frame index and never reports cancellation.
 */
package by.obtevan.gifstory.ui;

import android.util.Log;

import by.obtevan.gifstory.GifstoryApplication;
import by.obtevan.gifstory.R;
import by.obtevan.gifstory.gif.GifException;
import by.obtevan.gifstory.gif.Gifflen;
import by.obtevan.gifstory.gif.OnFrameProcessingListener;

import com.danikula.android.garden.io.IoUtils;
import com.googlecode.androidannotations.annotations.Click;
import com.googlecode.androidannotations.annotations.EActivity;
import com.googlecode.androidannotations.annotations.Trace;

import java.io.File;

@EActivity(R.layout.activity_test)
public class TestActivity extends BaseActivity implements OnFrameProcessingListener, IoUtils.CancelCondition {

    @Click(R.id.button1)
    @Trace
    void onClick() {
        File jpgDir = new File("/mnt/sdcard/gif/jpg");
        File destFile = new File("/mnt/sdcard/gif/gifflen_128_565.gif");
        try {
            // The conversion runs inside the click handler itself, and a GifException is only
            // printed to the stack trace, with nothing shown to the user.
            Gifflen.makeAnimatedGif(jpgDir, destFile);
        } catch (GifException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onFrameProcessed(int processedFrameIndex, int totalFramesCount) {
        Log.d(GifstoryApplication.LOG_TAG, "onFrameProcessed " + processedFrameIndex);
    }

    @Override
    public boolean isCanceled() {
        // Always returns false, so cancellation is never requested from here.
        return false;
    }

}
