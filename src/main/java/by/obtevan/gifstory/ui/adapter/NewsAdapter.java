/*
 * Adapter for a news feed with three row kinds: a progress row, a likes row with a horizontal
 * strip of liked photos, and a simple row with avatar, action icon and title, a right-hand image
 * and optional comment text. The row kind is decided from the news type code both in createView
 * and in getItemViewType, so recycled views match their layout. bind resolves the News.Type:
 * undefined types clear the row, likes fill the photo strip, and other types fill icon, title,
 * right image and text. The logged-in user, read once at construction, supplies the right image
 * for following news.
 */
package by.obtevan.gifstory.ui.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import by.obtevan.gifstory.R;
import by.obtevan.gifstory.Session;
import by.obtevan.gifstory.model.News;
import by.obtevan.gifstory.model.User;
import by.obtevan.gifstory.ui.support.OnAvatarClickListener;
import by.obtevan.gifstory.ui.support.OnPhotoClickListener;
import by.obtevan.gifstory.ui.view.HorizontalListView;
import by.obtevan.gifstory.ui.view.TimeTextView;
import by.obtevan.gifstory.utils.ImageHelper;
import by.obtevan.gifstory.utils.UriUtils;

import com.danikula.android.garden.ui.list.MutableListAdapter;
import com.danikula.android.garden.ui.list.ProgressedMutableListAdapter;
import com.danikula.android.garden.ui.list.ViewHolder;
import com.danikula.android.garden.utils.UiUtils;

import java.util.List;

public class NewsAdapter extends ProgressedMutableListAdapter<News> {

    /**
     * getItemViewType must return values in the range 0 to VIEWS_TYPE_COUNT - 1, as the platform
     * requires.
     */
    private static final int VIEW_TYPE_LOADING = 0;
    private static final int VIEW_TYPE_SIMPLE = 1;
    private static final int VIEW_TYPE_LIKES = 2;

    private static final int VIEWS_TYPE_COUNT = 3;

    /**
     * Ids passed to the view holder of each inflated layout, one list for row_news and one for
     * row_news_likes.
     */
    private static final int[] SIMPLE_VIEW_SUBVIEW_IDS = new int[]{
            R.id.leftImageView, R.id.rightImageView, R.id.timeTextView, R.id.actionImageView, R.id.personTextView, R.id.actionTextView, R.id.newsTextView};

    private static final int[] LIKES_VIEW_SUBVIEW_IDS = new int[]{
            R.id.leftImageView, R.id.timeTextView, R.id.actionImageView, R.id.personTextView, R.id.actionTextView, R.id.likesListView};

    private User loggedInUser;

    public NewsAdapter(Context context) {
        // Layout 0 and an empty id list are passed because createView picks the layout per row;
        // only the progress layout is fixed.
        super(context, 0, new int[0], R.layout.row_progress);
        // Captured once here; bindRightImage uses this same user for every following row.
        loggedInUser = Session.get(context).getLoggedInUser();
    }

    @Override
    protected View createView(int index) {
        // Loading is checked first because isLikesView calls getObject, which would be asked for
        // the progress position.
        return isLoadingView(index) ? super.createView(index) :
                isLikesView(index) ? createViewWithViewHolder(R.layout.row_news_likes, LIKES_VIEW_SUBVIEW_IDS) :
                        createViewWithViewHolder(R.layout.row_news, SIMPLE_VIEW_SUBVIEW_IDS);
    }

    @Override
    protected void bind(ViewHolder holder, News news, int index) {
        // Maps the raw integer code of the item to its News.Type.
        News.Type type = News.Type.getByCode(news.getType());

        if (type.isUndefined()) {
            bindUndefinedNews(holder);
        } else {
            bindPersonName(holder, news);
            bindLeftImage(holder, news, type);
            bindTime(holder, news);

            // The likes layout has no right image or news text, so only the photo strip and the
            // counted title are filled.
            if (type.isLikes()) {
                bindLikedPhotos(holder, news, type);
            } else {
                bindTypeInfo(holder, type);
                bindRightImage(holder, news, type);
                bindNewsText(holder, news, type);
            }
        }
    }

    private void bindLikedPhotos(ViewHolder holder, News news, News.Type type) {

        HorizontalListView listView = (HorizontalListView) holder.findView(R.id.likesListView);

        // A fresh inner adapter is built on every bind, so a recycled likes row shows only this
        // item's photos.
        PhotosAdapter adapter = new PhotosAdapter(getContext());
        List<News.Photo> photos = news.getPhotosList();
        adapter.setObjects(photos);
        listView.setAdapter(adapter);

        // The title resource is formatted with the photo count; for example, three liked photos
        // pass 3 as the format argument.
        String title = getContext().getString(type.titleId, photos.size());
        holder.setText(R.id.actionTextView, title);
    }

    private void bindTypeInfo(ViewHolder holder, News.Type type) {
        holder.findImageView(R.id.actionImageView).setImageResource(type.iconId);
        holder.findTextView(R.id.actionTextView).setText(type.titleId);
    }

    private void bindPersonName(ViewHolder holder, News news) {
        TextView personTextView = holder.findTextView(R.id.personTextView);
        personTextView.setText(news.getUserNickname());
        // The author's id click handler is attached to both the nickname and the avatar view.
        OnAvatarClickListener.install(news.getUserId(), personTextView, holder.findView(R.id.leftImageView));
    }

    private void bindLeftImage(ViewHolder holder, News news, News.Type type) {
        ImageView leftImageView = holder.findImageView(R.id.leftImageView);
        ImageHelper.loadUserAvatar(news.getUserAvatar(), leftImageView);
    }

    private void bindRightImage(ViewHolder holder, News news, News.Type type) {
        ImageView rightImageView = holder.findImageView(R.id.rightImageView);
        // Following news shows the logged-in user's avatar and links to that user. Other types
        // show the news photo icon and link to that photo.
        if (type.isFollowing()) {
            ImageHelper.loadUserAvatar(loggedInUser.getAvatar(), rightImageView);
            OnAvatarClickListener.install(loggedInUser.getId(), rightImageView);
        } else {
            ImageHelper.load(news.getPhotoIcon(), rightImageView);
            OnPhotoClickListener.install(news.getPhotoId(), true, rightImageView);
        }
    }

    private void bindNewsText(ViewHolder holder, News news, News.Type type) {
        TextView newsTextView = holder.findTextView(R.id.newsTextView);
        // Text is shown only for MENTION and COMMENT with a non-empty comment; for example, a
        // COMMENT with empty text hides the view.
        boolean isTextShown = type.equalsAny(News.Type.MENTION, News.Type.COMMENT) && !TextUtils.isEmpty(news.getCommentText());
        UiUtils.setVisibilityGone(isTextShown, newsTextView);
        if (isTextShown) {
            // Needed so the nickname links built by linkifyNicknames respond to taps.
            newsTextView.setMovementMethod(LinkMovementMethod.getInstance());
            CharSequence text = UriUtils.linkifyNicknames(news.getCommentText());
            newsTextView.setText(text);
        }
    }

    private void bindTime(ViewHolder holder, News news) {
        TimeTextView timeTextView = (TimeTextView) holder.findView(R.id.timeTextView);
        timeTextView.setDate(news.getDate());
    }

    private void bindUndefinedNews(ViewHolder holder) {
        // Clears every field so a recycled simple row does not keep a previous item's content.
        holder.resetTextViews(R.id.personTextView, R.id.actionTextView, R.id.newsTextView);
        holder.resetImageViews(R.id.leftImageView, R.id.rightImageView, R.id.actionImageView);
    }

    @Override
    public int getViewTypeCount() {
        return VIEWS_TYPE_COUNT;
    }

    @Override
    public int getItemViewType(int position) {
        return isLoadingView(position) ? VIEW_TYPE_LOADING : isLikesView(position) ? VIEW_TYPE_LIKES : VIEW_TYPE_SIMPLE;
    }

    private boolean isLikesView(int position) {
        // Compares raw codes, the same value bind resolves into a type.
        return getObject(position).getType() == News.Type.LIKES.code;
    }

    /**
     * Inner adapter for the likes strip: each cell loads a photo icon and attaches a click handler
     * for that photo's id.
     */
    private static final class PhotosAdapter extends MutableListAdapter<News.Photo> {
        public PhotosAdapter(Context context) {
            super(context, R.layout.row_news_likes_photo, new int[]{R.id.photoImageView});
        }

        @Override
        protected void bind(ViewHolder holder, News.Photo photo, int index) {
            ImageView photoImageView = holder.findImageView(R.id.photoImageView);
            ImageHelper.load(photo.getIcon(), photoImageView);
            OnPhotoClickListener.install(photo.getId(), true, photoImageView);
        }
    }
}
