/*
 * Decorates another ObjectParser. Each of the four parseAndClose overloads forwards to the wrapped
 * parser. Any Throwable from that parser is logged and rethrown as an IOException, including
 * runtime exceptions and errors. Callers therefore only have to handle IOException, with the
 * original failure kept as the cause.
 */
package by.obtevan.gifstory.transport;

import android.util.Log;

import com.google.api.client.util.ObjectParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.lang.reflect.Type;
import java.nio.charset.Charset;

public class SafeParserWrapper implements ObjectParser {
        
    private static final String LOG_TAG = SafeParserWrapper.class.getName();
    /**
     * Every overload delegates to this parser and adds nothing but the exception conversion.
     */
    private final ObjectParser parser;

    public SafeParserWrapper(ObjectParser parser) {
        this.parser = parser;
    }
    
    @Override
    public <T> T parseAndClose(InputStream in, Charset charset, Class<T> dataClass) throws IOException {
        try {
            return parser.parseAndClose(in, charset, dataClass);
        } catch (Throwable e) {
            Log.e(LOG_TAG, "Error parsing response", e);
            throw new IOException(e);
        }
    }

    @Override
    public Object parseAndClose(InputStream in, Charset charset, Type dataType) throws IOException {
        try {
            return parser.parseAndClose(in, charset, dataType);
        } catch (Throwable e) {
            Log.e(LOG_TAG, "Error parsing response", e);
            throw new IOException(e);
        }
    }

    @Override
    public <T> T parseAndClose(Reader reader, Class<T> dataClass) throws IOException {
        try {
            return parser.parseAndClose(reader, dataClass);
        } catch (Throwable e) {
            Log.e(LOG_TAG, "Error parsing response", e);
            throw new IOException(e);
        }
    }

    @Override
    public Object parseAndClose(Reader reader, Type dataType) throws IOException {
        try {
            return parser.parseAndClose(reader, dataType);
        } catch (Throwable e) {
            Log.e(LOG_TAG, "Error parsing response", e);
            throw new IOException(e);
        }
    }

}
