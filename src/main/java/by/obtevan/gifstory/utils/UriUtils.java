/*
 * Builds and recognises the app's user URIs, and turns nicknames, mention lists and nickname lists
 * into text carrying URLSpans on those URIs. Every linkify method creates its URI through
 * makeUserUri and attaches it through setLink.
 */
package by.obtevan.gifstory.utils;

import android.net.Uri;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.URLSpan;

import by.obtevan.gifstory.model.UserMention;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * User URIs are gifstory://user/id/{id} and gifstory://user/nickname/{nickname}; the manifest
 * opens both in ProfileActivity. Links are URLSpans on these URIs, so a text view with a link
 * movement method opens the profile on a tap.
 */
public class UriUtils {

	private static final String SCHEME = "gifstory";
	private static final String HOST_USER = "user";
	private static final String PATH_ID = "id";
	private static final String PATH_NICKNAME = "nickname";
	private static final String LINKS_SEPARATOR = ", ";
	// the same nickname characters as the mention suggestions in the comments screen
	private static final Pattern NICKNAME_PATTERN = Pattern.compile("@(\\w+)");

	public static Uri makeUserUri(long userId) {
		return makeUserUri(PATH_ID, String.valueOf(userId));
	}

	public static Uri makeUserUri(String nickname) {
		return makeUserUri(PATH_NICKNAME, nickname);
	}

	/**
	 * appendPath encodes the value, so a nickname containing a slash still stays one path segment.
	 */
	private static Uri makeUserUri(String type, String value) {
		return new Uri.Builder()
				.scheme(SCHEME)
				.authority(HOST_USER)
				.appendPath(type)
				.appendPath(value)
				.build();
	}

	public static boolean isUriWithNickname(Uri uri) {
		return isUserUri(uri, PATH_NICKNAME);
	}

	public static boolean isUriWithUserId(Uri uri) {
		return isUserUri(uri, PATH_ID);
	}

	private static boolean isUserUri(Uri uri, String type) {
		List<String> segments = uri.getPathSegments();
		return SCHEME.equals(uri.getScheme()) && HOST_USER.equals(uri.getHost())
				&& segments.size() == 2 && type.equals(segments.get(0));
	}

	/**
	 * Every "@nickname" in the text, the "@" included, becomes a link to that user.
	 */
	public static CharSequence linkifyNicknames(String text) {
		SpannableString result = new SpannableString(text);
		Matcher matcher = NICKNAME_PATTERN.matcher(text);
		// \w matches letters, digits and underscores, so in "hi @bob!" the link covers "@bob" and
		// stops before "!".
		while (matcher.find()) {
			Uri uri = makeUserUri(matcher.group(1));
			setLink(result, uri, matcher.start(), matcher.end());
		}
		return result;
	}

	public static CharSequence linkifyUser(String nickname) {
		SpannableString result = new SpannableString(nickname);
		setLink(result, makeUserUri(nickname), 0, nickname.length());
		return result;
	}

	/**
	 * A mention holds the nickname without "@", and its start is the position of the "@" in the
	 * text; the link covers "@nickname" and leads to the mentioned user's id.
	 */
	public static CharSequence linkifyUserMentions(List<UserMention> mentions, String text) {
		SpannableString result = new SpannableString(text);
		for (UserMention mention : mentions) {
			int start = mention.getStartPosition();
			// The extra 1 is the "@": a mention "bob" starting at 6 gives the range 6 to 10, and
			// every range must lie inside the text.
			int end = start + mention.getMention().length() + 1;
			setLink(result, makeUserUri(mention.getUserId()), start, end);
		}
		return result;
	}

	/**
	 * The nicknames are joined with ", ", each one a link to its user.
	 */
	public static CharSequence makeUserLinks(List<String> nicknames) {
		SpannableStringBuilder result = new SpannableStringBuilder();
		for (String nickname : nicknames) {
			// Checking the builder's length puts a separator only between names; an empty list
			// gives empty text.
			if (result.length() > 0) {
				result.append(LINKS_SEPARATOR);
			}
			result.append(linkifyUser(nickname));
		}
		return result;
	}

	private static void setLink(SpannableString text, Uri uri, int start, int end) {
		// With EXCLUSIVE_EXCLUSIVE, text appended right after a link, such as the separator in
		// makeUserLinks, does not join its span.
		text.setSpan(new URLSpan(uri.toString()), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
	}

}
