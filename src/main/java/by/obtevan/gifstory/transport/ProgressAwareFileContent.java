/*
 * HTTP content that streams a file from disk to the request body. While copying, it reports
 * progress to a listener and checks a cancel condition. getLength comes from the file size, and
 * writeTo reopens the file on every call.
 */
package by.obtevan.gifstory.transport;

import com.danikula.android.garden.io.IoUtils;
import com.danikula.android.garden.utils.ReflectUtils;
import com.google.api.client.http.AbstractHttpContent;
import com.google.common.base.Preconditions;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class ProgressAwareFileContent extends AbstractHttpContent {

    /**
     * Matched against getSimpleName() of the target stream, so only the short class name is
     * compared and the package is ignored.
     */
    private static final String LENGTH_COUNTER_STREAM_CLASS_NAME = "ByteCountingOutputStream";
    
    // content written into a length-counting stream isn't a real upload,
    // so progress isn't published for it
    private static final IoUtils.ProgressListener EMPTY_LISTENER = ReflectUtils.newInstance(IoUtils.ProgressListener.class); 
    
    private final File file;

    private final IoUtils.ProgressListener progressListener;

    private final IoUtils.CancelCondition cancelCondition;

    public ProgressAwareFileContent(File file, String type, IoUtils.ProgressListener listener) {
        // Uses IoUtils.NO_CANCELATION as the cancel condition.
        this(file, type, listener, IoUtils.NO_CANCELATION);
    }

    public ProgressAwareFileContent(File file, String type, IoUtils.ProgressListener listener, IoUtils.CancelCondition canceler) {
        super(type);
        this.file = Preconditions.checkNotNull(file);
        this.progressListener = Preconditions.checkNotNull(listener, "ProgressListener must not be null!");
        this.cancelCondition = Preconditions.checkNotNull(canceler, "CancelCondition must not be null!");
    }

    @Override
    public void writeTo(OutputStream out) throws IOException {
        InputStream in = null;
        try {
            in = new FileInputStream(file);
            // The listener is chosen per call, so only writes into a non-counting stream report
            // progress to the caller's listener.
            IoUtils.copy(in, out, getListener(out), cancelCondition);
        } finally {
            // The file stream is closed even if the copy throws or is cancelled; the output stream
            // is left to the caller.
            IoUtils.closeSilently(in);
        }
    }
    
    private IoUtils.ProgressListener getListener(OutputStream out) {
        String shortClassName = out.getClass().getSimpleName();
        boolean publishProgress = ! LENGTH_COUNTER_STREAM_CLASS_NAME.equals(shortClassName);
        return publishProgress ? progressListener : EMPTY_LISTENER;
    }

    @Override
    public long getLength() throws IOException {
        // Read at call time; File.length() returns 0 for a missing file.
        return file.length();
    }

}
