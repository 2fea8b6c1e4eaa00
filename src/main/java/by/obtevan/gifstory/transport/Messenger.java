/*
 * Turns app actions into request objects and submits them all to one AsynkRequestExecutor built
 * from the Application. Each public action returns the int id that executor.submit gives back,
 * which callers can match against listener callbacks. Most actions go through submit(Request),
 * which passes SKIP_IF_RUNNING. Uploads, shares, follow, unfollow, like and unlike pass ALWAYS_NEW
 * instead. Results do not come back from these methods but through OnRequestListener objects
 * registered with addListener on the same executor.
 */
package by.obtevan.gifstory.transport;

import android.app.Application;

import by.obtevan.gifstory.gif.Uploading;
import by.obtevan.gifstory.model.User;
import by.obtevan.gifstory.social.SocialNetwork;
import by.obtevan.gifstory.transport.request.DeleteCommentRequest;
import by.obtevan.gifstory.transport.request.PostCommentRequest;
import by.obtevan.gifstory.transport.request.TimelineRequest;
import by.obtevan.gifstory.transport.request.auth.CreateAndSignInAnonymousRequest;
import by.obtevan.gifstory.transport.request.auth.MergeRequest;
import by.obtevan.gifstory.transport.request.auth.PasswordRecoveryRequest;
import by.obtevan.gifstory.transport.request.auth.PersonalizeRequest;
import by.obtevan.gifstory.transport.request.auth.SignInRequest;
import by.obtevan.gifstory.transport.request.auth.SignUpRequest;
import by.obtevan.gifstory.transport.request.auth.SocialAuthorizationRequest;
import by.obtevan.gifstory.transport.request.auth.UnlinkFacebookRequest;
import by.obtevan.gifstory.transport.request.like.LikeDislikeRequest;
import by.obtevan.gifstory.transport.request.like.PhotoLikesRequest;
import by.obtevan.gifstory.transport.request.photo.CommentsRequest;
import by.obtevan.gifstory.transport.request.photo.DeleteMyPhotoRequest;
import by.obtevan.gifstory.transport.request.photo.DownloadGifRequest;
import by.obtevan.gifstory.transport.request.photo.FeaturesPhotosRequest;
import by.obtevan.gifstory.transport.request.photo.FeedRequest;
import by.obtevan.gifstory.transport.request.photo.LikedPhotosRequest;
import by.obtevan.gifstory.transport.request.photo.PhotoAccessRequest;
import by.obtevan.gifstory.transport.request.photo.PhotoRequest;
import by.obtevan.gifstory.transport.request.photo.PhotoUploadRequest;
import by.obtevan.gifstory.transport.request.photo.SharePhotoUrlRequest;
import by.obtevan.gifstory.transport.request.photo.UserPhotosRequest;
import by.obtevan.gifstory.transport.request.user.ChangePasswordRequest;
import by.obtevan.gifstory.transport.request.user.EditProfileRequest;
import by.obtevan.gifstory.transport.request.user.FindFacebookFriendsRequest;
import by.obtevan.gifstory.transport.request.user.FindTwitterFriendsRequest;
import by.obtevan.gifstory.transport.request.user.FollowRequest;
import by.obtevan.gifstory.transport.request.user.FollowersRequest;
import by.obtevan.gifstory.transport.request.user.FollowingsRequest;
import by.obtevan.gifstory.transport.request.user.RegisterGcmTokenRequest;
import by.obtevan.gifstory.transport.request.user.UnfollowRequest;
import by.obtevan.gifstory.transport.request.user.UserByIdRequest;
import by.obtevan.gifstory.transport.request.user.UserByNicknameRequest;

import com.danikula.android.garden.task.AsynkRequestExecutor;
import com.danikula.android.garden.task.OnRequestListener;
import com.danikula.android.garden.task.Request;
import com.danikula.android.garden.task.RequestMode;
import com.google.api.client.util.Lists;

import java.io.File;
import java.util.List;

public class Messenger {

	/**
	 * Page size used by reloadComments, findFacebookFriends and findTwitterFriends.
	 */
	public static final int DEFAULT_LIST_PAGE_SIZE = 50;

	/**
	 * Page size used by reloadFeed.
	 */
	public static final int SMALL_LIST_PAGE_SIZE = 20;
	
	/**
	 * Runs every request and holds every listener, so addListener, removeListener and
	 * isAnyRequestSubmitted all act on requests submitted through this instance.
	 */
	private AsynkRequestExecutor executor;
	
	public Messenger(Application app) {
		executor = new AsynkRequestExecutor(app, false);
	}
	
	public int downloadGifs() {
		// Passes SKIP_IF_RUNNING explicitly, which is the same mode the one-argument submit uses.
		return submit(new DownloadGifRequest(), RequestMode.SKIP_IF_RUNNING);
	}
	
	public int postComment(long photoId, String text) {
		return submit(new PostCommentRequest(photoId, text));
	}
	
	public int reloadComments(long photoId) {
		// Loads the first page of comments: limit 50, offset 0.
		return loadComments(photoId, DEFAULT_LIST_PAGE_SIZE, 0);
	}
	
	/**
	 * The parameter order differs from the request's: the method takes photoId first, but
	 * CommentsRequest takes limit, offset, photoId.
	 */
	public int loadComments(long photoId, int limit, int offset) {
		return submit(new CommentsRequest(limit, offset, photoId));
	}
	
	public int loadPhoto(long photoId) {
		return submit(new PhotoRequest(photoId));
	}
	
	public int loadPhotoLikes(long photoId, int limit) {
		return submit(new PhotoLikesRequest(limit, photoId));
	}
	
	public int loadLikePhotos(long userId, int limit, int offset) {
		return submit(new LikedPhotosRequest(limit, offset, userId));
	}
	
	public int loadUserPhotos(long userId, int limit, int offset) {
		return submit(new UserPhotosRequest(limit, offset, userId));
	}
	
	public int signUp(String email, String nickName, String password) {
		return submit(new SignUpRequest(email, nickName, password));
	}
	
	public int signIn(String emailOrNickName, String password) {
		return submit(new SignInRequest(emailOrNickName, password));
	}
	
	public int authorizeByFacebook(String token) {
		return submit(SocialAuthorizationRequest.newInstanceForFacebook(token));
	}
	
	public int authorizeByTwitter(String twitterToken, String twitterSecret, String oauthVerifier) {
		return submit(SocialAuthorizationRequest.newInstanceForTwitter(twitterToken, twitterSecret, oauthVerifier));
	}
	
	public int unlinkFacebook() {
		return submit(new UnlinkFacebookRequest());
	}
	
	public int mergeWithFacebook(String facebookToken) {
		return submit(MergeRequest.newInstanceForFacebook(facebookToken));
	}
	
	public int mergeWithTwitter(String twitterToken, String twitterSecret, String verifier) {
		return submit(MergeRequest.newInstanceForTwitter(twitterToken, twitterSecret, verifier));
	}
	
	public int uploadPhoto(Uploading uploadingObject) {
		return submit(new PhotoUploadRequest(uploadingObject), RequestMode.ALWAYS_NEW);
	}
	
	public int shareUrl(String textToShare, String url, String imageUrl, List<SocialNetwork> networks) {
		// Lists.newArrayList copies networks into a new list, so changing the caller's list after
		// this call does not change the request.
		Request request = new SharePhotoUrlRequest(textToShare, url, imageUrl, Lists.newArrayList(networks));
		return submit(request, RequestMode.ALWAYS_NEW);
	}
	
	public int deleteComment(long commentId, long photoId) {
		return submit(new DeleteCommentRequest(commentId, photoId));
	}
	
	/**
	 * The flag is passed straight to UserByIdRequest; the nickname overload below has no such
	 * flag.
	 */
	public int loadUser(long userId, boolean privateDataRequired) {
		return submit(new UserByIdRequest(userId, privateDataRequired));
	}
	
	public int loadUser(String nickName) {
		return submit(new UserByNicknameRequest(nickName));
	}
	
	public int loadFollowers(long userId, int limit, int offset) {
		return submit(new FollowersRequest(limit, offset, userId));
	}
	
	public int loadFollowings(long userId, int limit, int offset) {
		return submit(new FollowingsRequest(limit, offset, userId));
	}
	
	/**
	 * The page size is fixed at 50 and only the offset comes from the caller; for example, 0, then
	 * 50, then 100 walks successive pages.
	 */
	public int findFacebookFriends(long forUserId, int offset, String userToken) {
		return submit(new FindFacebookFriendsRequest(forUserId, DEFAULT_LIST_PAGE_SIZE, offset, userToken));
	}
	
	public int findTwitterFriends(long forUserId, int offset, String twToken, String twSecret) {
		return submit(new FindTwitterFriendsRequest(forUserId, DEFAULT_LIST_PAGE_SIZE, offset, twToken, twSecret));
	}
	
	public int follow(long userId) {
		return submit(new FollowRequest(userId), RequestMode.ALWAYS_NEW);
	}
	
	public int unfollow(long userId) {
		return submit(new UnfollowRequest(userId), RequestMode.ALWAYS_NEW);
	}
	
	/**
	 * Both the previous and the new privacy value are handed to the request.
	 */
	public int setPhotosAccess(boolean oldValue, boolean isSetToPrivate) {
		return submit(new PhotoAccessRequest(oldValue, isSetToPrivate));
	}
	
	public int deleteMyPhoto(long photoId) {
		return submit(new DeleteMyPhotoRequest(photoId));
	}
	
	public int loadTimeline(int loadSize, boolean isReset) {
		return submit(new TimelineRequest(loadSize, isReset));
	}
	
	public int like(long photoId) {
		return likeOrUnlike(photoId, true);
	}
	
	public int unlike(long photoId) {
		return likeOrUnlike(photoId, false);
	}
	
	/**
	 * like and unlike differ only in this flag, and both submit with ALWAYS_NEW.
	 */
	private int likeOrUnlike(long photoId, boolean isLike) {
		return submit(new LikeDislikeRequest(photoId, isLike), RequestMode.ALWAYS_NEW);
	}
	
	public int reloadFeed() {
		// Loads the first page of the feed: limit 20, offset 0.
		return loadFeed(SMALL_LIST_PAGE_SIZE, 0);
	}
	
	public int loadFeed(int limit, int offset) {
		return submit (new FeedRequest(limit, offset));
	}
	
	public int createAndSignInAnonymous() {
		return submit(new CreateAndSignInAnonymousRequest());
	}
	
	public int personalize(String email, String password) {
		return submit(new PersonalizeRequest(email, password));
	}
	
	public int recoverPassword(String login) {
		return submit(new PasswordRecoveryRequest(login));
	}
	
	public int loadFeaturesPhotos(int limit, int offset) {
		return submit(new FeaturesPhotosRequest(limit, offset));
	}
	
	public int editProfile(User user, File avatarFile) {
		return submit(new EditProfileRequest(user, avatarFile));
	}
	
	public int changePassword(String oldPassword, String newPassword) {
		return submit(new ChangePasswordRequest(oldPassword, newPassword));
	}
	
	public int registerGcmToken() {
		return submit(new RegisterGcmTokenRequest());
	} 
    
    /**
     * Default path for requests that take no mode.
     */
    public int submit(Request request) {
        return submit(request, RequestMode.SKIP_IF_RUNNING);
    }

    public int submit(Request request, RequestMode mode) {
        // Returns the executor's id unchanged.
        return executor.submit(request, mode);
    }

	public void addListener(OnRequestListener listener) {
		executor.addListener(listener);
	}

	public void removeListener(OnRequestListener currentListener) {
		executor.removeListener(currentListener);
	}
	
	/**
	 * Varargs delegate: callers pass one or more request classes and get the executor's answer for
	 * the whole set.
	 */
	public boolean isAnyRequestSubmitted(Class<? extends Request>... requestClasses) {
		return executor.isAnyRequestSubmitted(requestClasses);
	}
    
}
