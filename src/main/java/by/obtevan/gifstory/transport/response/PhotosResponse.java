/*
 * Parses a "result" array of photos and hands the list to DeepPhoto.toSimplePhotos, which applies
 * the same per-photo comment and liker flattening as PhotoResponse.
 */
package by.obtevan.gifstory.transport.response;

import by.obtevan.gifstory.model.Photo;
import by.obtevan.gifstory.transport.response.model.DeepPhoto;

import com.google.api.client.util.Key;
import com.google.common.collect.Lists;

import java.util.List;

public class PhotosResponse extends Response {
    @Key("result")
    private List<DeepPhoto> photos = Lists.newArrayList();

    public List<Photo> getPhotos() {
        return DeepPhoto.toSimplePhotos(photos);
    }
}
