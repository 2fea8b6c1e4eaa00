/*
 * Callback for frame-by-frame conversion progress; Uploader uses it to fill the first half of an
 * upload's percentage.
 */
package by.obtevan.gifstory.gif;

import com.danikula.android.garden.utils.ReflectUtils;

public interface OnFrameProcessingListener {

    OnFrameProcessingListener EMPTY = ReflectUtils.newInstance(OnFrameProcessingListener.class);

    void onFrameProcessed(int convertedFramesCount, int totalFramesCount);
}
