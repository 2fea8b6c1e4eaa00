/*
 * Parses one photo with nested likers and comment rows and returns it through DeepPhoto.toPhoto,
 * which fills its comment and liker lists.
 */
package by.obtevan.gifstory.transport.response;

import by.obtevan.gifstory.model.Photo;
import by.obtevan.gifstory.transport.response.model.DeepPhoto;

import com.google.api.client.util.Key;

public class PhotoResponse extends Response {
    @Key("result")
    private DeepPhoto photo;

    public Photo getPhoto() {
        return DeepPhoto.toPhoto(photo);
    }
}
