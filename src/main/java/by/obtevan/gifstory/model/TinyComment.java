/*
 * Holds a comment's author and body in short form. Photo keeps a list of these as one JSON string,
 * and fromJson and toJson convert between that string and the list through the shared JSON
 * helpers.
 */
package by.obtevan.gifstory.model;

import by.obtevan.gifstory.utils.GifstoryUtils;

import com.google.api.client.util.Key;

import java.util.List;

public class TinyComment {
    @Key("author")
    private String author;
    @Key("body")
    private String body;

    /**
     * Declared explicitly, because the two-argument constructor would otherwise remove the
     * implicit no-argument one.
     */
    public TinyComment() {
    }

    public TinyComment(String body, String author) {
        this.body = body;
        this.author = author;
    }

    public String getBody() {
        return body;
    }

    public String getAuthor() {
        return author;
    }

    public static List<TinyComment> fromJson(String jsonList) {
        return GifstoryUtils.listFromJson(jsonList, TinyComment[].class);
    }

    public static String toJson(List<TinyComment> commentsList) {
        return GifstoryUtils.toJson(commentsList);
    }
}
