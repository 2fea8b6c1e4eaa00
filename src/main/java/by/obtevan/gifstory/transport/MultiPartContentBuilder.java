/*
 * Collects multipart parts into a single MultipartContent whose media subtype is set to form-data
 * once, in the constructor. Each param or attach call appends one part with its own
 * Content-Disposition header, in call order, through addPart. build returns that same live object
 * rather than a snapshot, so parts added after build or setToRequest still end up in the content.
 */
package by.obtevan.gifstory.transport;

import android.text.TextUtils;

import com.google.api.client.http.ByteArrayContent;
import com.google.api.client.http.FileContent;
import com.google.api.client.http.HttpContent;
import com.google.api.client.http.HttpHeaders;
import com.google.api.client.http.HttpRequest;
import com.google.api.client.http.MultipartContent;
import com.google.common.base.Preconditions;

import java.io.File;

/**
 * Builder, that helps to construct {@link HttpContent}  with mixed (text params and files) parts.</br>
 * Content type is <code>form-data</code> in any case.
 * For example to set form data as request parameter use:
 *  
 *  <pre>
 *  	builder.param("name", value);
 *  </pre>
 *  
 * To attach file:
 *  
 *  <pre>
 *  	builder.attach("file", gif, "image/gif");
 *  </pre>
 *
 */
class MultiPartContentBuilder {
    
    private static final String TEXT_PLAIN_MIME_TYPE = "text/plain";

    private static final String CONTENT_MEDIA_SUBTYPE = "form-data";

    /**
     * Both placeholders are filled with paramName, so a file part is sent with filename equal to
     * its field name. For example, attach("file", gif, "image/gif") gives: form-data; name="file";
     * filename="file".
     */
    private static final String CONTENT_DISPOSITION_FILE_HEADER_FORMAT = CONTENT_MEDIA_SUBTYPE
        + "; name=\"%s\"; filename=\"%s\"";

    private static final String CONTENT_DISPOSITION_PARAM_HEADER_FORMAT = CONTENT_MEDIA_SUBTYPE + "; name=\"%s\"";

    private static final String CONTENT_DISPOSITION_HEADER_NAME = "Content-Disposition";

    private MultipartContent multipartContent;

    public MultiPartContentBuilder() {
        multipartContent = new MultipartContent();
        multipartContent.getMediaType().setSubType(CONTENT_MEDIA_SUBTYPE);
    }
    
    public MultiPartContentBuilder attach(String paramName, File attach, String mimeType) {
        Preconditions.checkNotNull(mimeType, "Mime type must not be null!");
        // A null file adds no part and returns the builder, but a null mime type still fails the
        // check above.
        if (attach != null) {
            FileContent gifAttachContent = new FileContent(mimeType, attach);
            
            String disposition = String.format(CONTENT_DISPOSITION_FILE_HEADER_FORMAT, paramName, paramName);
            addPart(disposition, paramName, gifAttachContent);
        }
        return this;
    }

    public MultiPartContentBuilder attach(String paramName, HttpContent content) {
        Preconditions.checkNotNull(content, "Content must not be null!");
        
        String disposition = String.format(CONTENT_DISPOSITION_FILE_HEADER_FORMAT, paramName, paramName);
        addPart(disposition, paramName, content);
        return this;
    }
    
    public MultiPartContentBuilder param(String paramName, String value, boolean skipIfEmpty) {
        Preconditions.checkNotNull(paramName, "Param name must not be null!");
        
        // Equivalent to !skipIfEmpty || !TextUtils.isEmpty(value). With skipIfEmpty false, a null
        // or "" value still produces a part with an empty body.
        if (!skipIfEmpty || skipIfEmpty && !TextUtils.isEmpty(value)) {
            String disposition = String.format(CONTENT_DISPOSITION_PARAM_HEADER_FORMAT, paramName);
            // getBytes() uses the platform default charset, and a null value becomes a zero-length
            // body.
            byte[] bytes = value == null ? new byte[0] : value.getBytes();
            HttpContent content = new ByteArrayContent(TEXT_PLAIN_MIME_TYPE, bytes);
            addPart(disposition, paramName, content);    
        }
        
        return this;
    }
    
    public MultiPartContentBuilder param(String paramName, String value) {
        return param(paramName, value, false);
    }
    
    private MultiPartContentBuilder addPart(String contentDisposition, String paramName, HttpContent content) {
        Preconditions.checkNotNull(paramName, "Param name must not be null!");

        HttpHeaders httpHeaders = new HttpHeaders();
        httpHeaders.put(CONTENT_DISPOSITION_HEADER_NAME, contentDisposition);
        
        MultipartContent.Part part = new MultipartContent.Part(httpHeaders, content);
        multipartContent.addPart(part);
        
        return this;
    }

    public HttpContent build() {
        return multipartContent;
    }

    public void setToRequest(HttpRequest request) {
        Preconditions.checkNotNull(request, "Request must not be null!");
        request.setContent(build());
    }

}
