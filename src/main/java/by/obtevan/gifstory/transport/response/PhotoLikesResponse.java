/*
 * Reads likes from the nested "result.users" array.
 */
package by.obtevan.gifstory.transport.response;

import by.obtevan.gifstory.model.PhotoLike;

import com.google.api.client.util.Key;
import com.google.common.collect.Lists;

import java.util.List;

public class PhotoLikesResponse extends Response {
    @Key("result")
    private Result result;

    /**
     * A missing "result" object gives a fresh empty list, so this path does not return null for an
     * absent result.
     */
    public List<PhotoLike> getLikes() {
        return result != null ? result.likes : Lists.<PhotoLike>newArrayList();
    }

    public static final class Result {
        @Key("users")
        List<PhotoLike> likes = Lists.newArrayList();
    }
}
