/*
 * Extends Comment with the author object and mention list as they arrive in JSON; CommentsResponse
 * copies these into flat fields, and DeepPhoto shortens comments to TinyComment through the shared
 * converter below.
 */
package by.obtevan.gifstory.transport.response.model;

import by.obtevan.gifstory.model.Comment;
import by.obtevan.gifstory.model.TinyComment;
import by.obtevan.gifstory.model.User;
import by.obtevan.gifstory.model.UserMention;

import com.google.api.client.util.Key;
import com.google.common.base.Function;
import com.google.common.collect.Lists;

import java.util.List;

public class DeepComment extends Comment {
    public static final Function<DeepComment, TinyComment> TO_TINY_COMMENT_CONVERTER = new CommentsConverter();

    @Key("author")
    private User author;

    /**
     * Starts empty, so a missing key leaves an empty list.
     */
    @Key("user_mentions")
    private List<UserMention> userMentions = Lists.newArrayList();

    public List<UserMention> getDeepUserMentions() {
        return userMentions;
    }

    public User getAuthor() {
        return author;
    }

    /**
     * Builds a TinyComment from the body and the author's nickname, so it requires a non-null
     * author.
     */
    private static final class CommentsConverter implements Function<DeepComment, TinyComment> {
        @Override
        public TinyComment apply(DeepComment comment) {
            return new TinyComment(comment.getBody(), comment.getAuthor().getNickName());
        }
    }
}
