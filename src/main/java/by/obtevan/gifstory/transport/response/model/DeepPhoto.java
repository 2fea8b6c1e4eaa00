/*
 * Receives a photo with its likers and a comment block made of one first comment plus the latest
 * comments, and flattens them into the Photo comment and liker lists in place. Both static entry
 * points share one converter instance that holds no fields.
 */
package by.obtevan.gifstory.transport.response.model;

import by.obtevan.gifstory.model.Photo;
import by.obtevan.gifstory.model.TinyComment;
import by.obtevan.gifstory.utils.GifstoryUtils;

import com.google.api.client.util.Key;
import com.google.common.base.Function;
import com.google.common.collect.Lists;

import java.util.List;

public final class DeepPhoto extends Photo {
    private static final PhotoConverter PHOTO_CONVERTER = new PhotoConverter();

    @Key("likers")
    private List<Liker> likersList = Lists.newArrayList();

    @Key("comment_rows")
    private Comments commentsList;

    public static List<Photo> toSimplePhotos(List<DeepPhoto> deepPhotoList) {
        return GifstoryUtils.convert(deepPhotoList, PHOTO_CONVERTER);
    }

    public static Photo toPhoto(DeepPhoto deepPhoto) {
        return PHOTO_CONVERTER.apply(deepPhoto);
    }

    private static final class PhotoConverter implements Function<DeepPhoto, Photo> {
        @Override
        public Photo apply(DeepPhoto feedPhoto) {
            List<TinyComment> tinyComments = getComments(feedPhoto);
            feedPhoto.setCommentList(tinyComments);
            feedPhoto.setLikerList(feedPhoto.likersList);
            return feedPhoto;
        }

        private List<TinyComment> getComments(DeepPhoto feedPhoto) {
            List<DeepComment> fullComments = Lists.newArrayList();
            Comments comments = feedPhoto.commentsList;
            // A first comment with id 0 counts as no comments, the same as a missing block or a
            // missing first comment.
            boolean areCommentsExists = comments != null && comments.first != null && comments.first.getId() != 0L;
            if (areCommentsExists) {
                DeepComment firstComment = comments.first;
                List<DeepComment> lastComments = comments.lasts;
                // Example: first 3 with lasts [7, 9] gives [3, 7, 9]; first 7 with lasts [7, 9]
                // gives [7, 9]; first 3 with empty lasts gives [3]. Only the head of lasts is
                // compared with first.
                if (lastComments.isEmpty()) {
                    fullComments.add(firstComment);
                } else {
                    fullComments.addAll(lastComments);
                    if (lastComments.get(0).getId() != firstComment.getId()) {//Cheking duplicate: first comment may be in latest too
                        fullComments.add(0, firstComment);
                    }
                }
            }
            // Each comment becomes a TinyComment, which reads the author's nickname, so every
            // included comment needs an author.
            return GifstoryUtils.convert(fullComments, DeepComment.TO_TINY_COMMENT_CONVERTER);
        }
    }

    public static final class Comments {
        @Key("first")
        private DeepComment first;

        @Key("lasts")
        private List<DeepComment> lasts = Lists.newArrayList();
    }
}
