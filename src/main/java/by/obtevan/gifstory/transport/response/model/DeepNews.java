/*
 * Receives a timeline entry with a nested user, photo, comment and photo list, then flattens them
 * into the plain News fields in place. toNewsNodeList runs NewsConverter over the list; the
 * converter copies nested values through the setters and parses the date string. PhotoWrapper
 * unwraps each element of the photos array to its inner photo.
 */
package by.obtevan.gifstory.transport.response.model;

import by.obtevan.gifstory.model.News;
import by.obtevan.gifstory.model.TinyComment;
import by.obtevan.gifstory.utils.Dates;
import by.obtevan.gifstory.utils.GifstoryUtils;

import com.google.api.client.util.Key;
import com.google.common.base.Function;
import com.google.common.collect.Lists;

import java.util.List;

public class DeepNews extends News {
    private static final NewsConverter TO_PLAIN_NEWS_CONVERTER = new NewsConverter();

    @Key("user")
    private User user;

    @Key("photo")
    private News.Photo photo;

    @Key("comment")
    private TinyComment comment;

    @Key("photos")
    private List<PhotoWrapper> photos = Lists.newArrayList();

    @Key("date")
    private String dateAsString;

    public static List<News> toNewsNodeList(List<DeepNews> deepNews) {
        return GifstoryUtils.convert(deepNews, TO_PLAIN_NEWS_CONVERTER);
    }

    private static final class NewsConverter implements Function<DeepNews, News> {
        @Override
        public News apply(DeepNews news) {
            news.setUserId(news.user.id);
            news.setUserAvatar(news.user.avatar);
            news.setUserNickname(news.user.nickname);
            if (news.photo != null) {
                news.setPhotoId(news.photo.getId());
                news.setPhotoIcon(news.photo.getIcon());
            }
            if (news.comment != null) {
                news.setCommentText(news.comment.getBody());
            }
            // An empty photos array leaves the photos list unset rather than setting an empty one.
            if (!news.photos.isEmpty()) {
                news.setPhotosList(GifstoryUtils.convert(news.photos, new PhotoExtractor()));
            }
            news.setDate(Dates.parseServerDate(news.dateAsString));
            return news;
        }
    }

    private static final class PhotoExtractor implements Function<PhotoWrapper, News.Photo> {
        @Override
        public News.Photo apply(PhotoWrapper photoWrapper) {
            return photoWrapper.photo;
        }
    }

    public static final class User {
        @Key("nicknameUser")
        String nickname;

        @Key("id")
        long id;

        @Key("avatar")
        String avatar;
    }

    public static final class PhotoWrapper {
        @Key("photo")
        private News.Photo photo;
    }
}
