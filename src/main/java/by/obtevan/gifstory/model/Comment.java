/*
 * Models one comment on a photo. The @Key fields are filled from server JSON, while the author's
 * id, nickname and avatar have no key and are set through setters. Mentions are stored as one JSON
 * string and converted to or from a UserMention list on each call. The creation date is kept as
 * the server's string and parsed only when asked for.
 */
package by.obtevan.gifstory.model;

import by.obtevan.gifstory.utils.Dates;
import by.obtevan.gifstory.utils.GifstoryUtils;

import com.google.api.client.util.Key;

import java.util.Date;
import java.util.List;

public class Comment {
    @Key("commentid")
    private long id;
    private long authorId;
    private String authorNickName;
    private String authorAvatar;
    @Key("photo")
    private long photoId;
    @Key("body")
    private String body;
    /**
     * Raw JSON array of mentions. The list accessors below read and write this same string.
     */
    @Key("user_mentions")
    private String userMentions;
    @Key("created")
    private String dateCreatedAsString;


    public void setId(long id) {
        this.id = id;
    }

    public void setPhotoId(long photoId) {
        this.photoId = photoId;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public void setDateCreatedAsString(String dateCreatedAsString) {
        this.dateCreatedAsString = dateCreatedAsString;
    }

    public long getAuthorId() {
        return authorId;
    }

    public void setAuthorId(long authorId) {
        this.authorId = authorId;
    }

    public String getAuthorNickName() {
        return authorNickName;
    }

    public void setAuthorNickName(String authorNickName) {
        this.authorNickName = authorNickName;
    }

    public String getAuthorAvatar() {
        return authorAvatar;
    }

    public void setAuthorAvatar(String authorAvatar) {
        this.authorAvatar = authorAvatar;
    }

    public long getPhotoId() {
        return photoId;
    }

    public String getBody() {
        return body;
    }

    public String getDateCreatedAsString() {
        return dateCreatedAsString;
    }

    /**
     * Parses the stored string on every call, so repeated calls create a new Date each time.
     */
    public Date getDateCreated() {
        return Dates.parseServerDate(getDateCreatedAsString());
    }

    public long getId() {
        return id;
    }

    public String getUserMentions() {
        return userMentions;
    }

    public void setUserMentions(String userMentions) {
        this.userMentions = userMentions;
    }

    /**
     * Replaces the stored JSON string, so any raw value set earlier through setUserMentions is
     * lost.
     */
    public void setUserMentionsList(List<UserMention> userMentions) {
        this.userMentions = GifstoryUtils.toJson(userMentions);
    }

    public List<UserMention> getUserMentionsList() {
        return GifstoryUtils.listFromJson(userMentions, UserMention[].class);
    }
}
