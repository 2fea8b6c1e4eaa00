/*
 * Parses the "result" array of comments that carry embedded authors and mentions, then flattens
 * each one into a plain Comment tied to a caller-supplied photo id.
 */
package by.obtevan.gifstory.transport.response;

import by.obtevan.gifstory.model.Comment;
import by.obtevan.gifstory.model.User;
import by.obtevan.gifstory.model.UserMention;
import by.obtevan.gifstory.transport.response.model.DeepComment;

import com.google.api.client.util.Key;
import com.google.common.base.Function;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

import java.util.List;

public class CommentsResponse extends Response {
    @Key("result")
    private List<DeepComment> comments = Lists.newArrayList();

    /**
     * Iterables.transform returns a lazy view; copying it into a new list runs the converter once
     * per comment right here, so later reads of the returned list do not repeat the conversion.
     */
    public List<Comment> getComments(long photoId) {
        Iterable<Comment> plainCommentsList = Iterables.transform(comments, new CommentConverter(photoId));
        return Lists.newArrayList(plainCommentsList);
    }

    private static final class CommentConverter implements Function<DeepComment, Comment> {
        private final long photoId;

        public CommentConverter(long photoId) {
            this.photoId = photoId;
        }

        @Override
        public Comment apply(DeepComment comment) {
            comment.setPhotoId(photoId);
            User author = comment.getAuthor();
            if (author != null) {
                comment.setAuthorId(author.getId());
                comment.setAuthorNickName(author.getNickName());
                comment.setAuthorAvatar(author.getAvatar());
            }
            List<UserMention> userMentions = comment.getDeepUserMentions();
            if (userMentions != null) {
                comment.setUserMentionsList(userMentions);
            }
            return comment;
        }
    }
}
