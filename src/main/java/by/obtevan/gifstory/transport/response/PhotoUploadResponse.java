/*
 * Holds the Photo returned in "result" after an upload, passed through as parsed with no
 * conversion.
 */
package by.obtevan.gifstory.transport.response;

import by.obtevan.gifstory.model.Photo;

import com.google.api.client.util.Key;

public class PhotoUploadResponse extends Response {
    @Key("result")
    private Photo photoUpload;

    public Photo getPhoto() {
        return photoUpload;
    }
}
