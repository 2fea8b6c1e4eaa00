/*
 * Holds one user profile as parsed from JSON by the Google HTTP client, whose @Key annotations tie
 * each field to a JSON key, some with a different name. It is Serializable, so the whole object
 * can be serialized as one piece. Besides plain getters and setters, it derives several values
 * instead of storing them: a trimmed nickname and bio, a Facebook-account flag from the URL,
 * anonymity as the inverse of personalized, and a joined full name and address. The nested Sex
 * enum turns a short code string into a constant.
 */
package by.obtevan.gifstory.model;

import android.text.TextUtils;

import by.obtevan.gifstory.utils.GifstoryUtils;

import com.google.api.client.util.Key;

import java.io.Serializable;

public class User implements Serializable {

	@Key("id")
	private long id;
	@Key("nickname")
	private String nickName;
	@Key("firstname")
	private String firstName;
	@Key("lastname")
	private String lastName;
	@Key("country")
	private String country;
	@Key("citystate")
	private String cityState;
	@Key("access")
	private String access;
	@Key("website")
	private String website;
	@Key("personalized")
	private boolean personalized;
	@Key("bio")
	private String bio;

	/**
	 * The JSON key differs from the field name: parsing fills photoCount from "yummies", and the
	 * counts below come from likes, followers and followings in the same way.
	 */
	@Key("yummies")
	private int photoCount;
	@Key("likes")
	private int likesCount;
	@Key("followers")
	private int followersCount;
	@Key("followings")
	private int followingsCount;
	@Key("followed")
	private boolean followed;

	@Key("avatar")
	private String avatar;
	@Key("email")
	private String email;
	@Key("phone")
	private String phone;
	@Key("birthday")
	private String birthday;
	@Key("sex")
	private String sex;
	@Key("facebook")
	private String facebookUrl;
	@Key("unknown_password")
	private boolean passwordUnknown;

	public User() {
	}

	/**
	 * Sets only id and nickname; every other field keeps its Java default, so getFullName and
	 * getAddress pass null parts to the join helper.
	 */
	public User(final long id, final String nickName) {
		this.id = id;
		this.nickName = nickName;
	}

	public User(final long id) {
		this.id = id;
	}

	public String getFacebookUrl() {
		return facebookUrl;
	}

	public boolean isPasswordUnknown() {
		return passwordUnknown;
	}

	public void setPasswordUnknown(final boolean passwordUnknown) {
		this.passwordUnknown = passwordUnknown;
	}

	public void setFacebookUrl(final String facebookUrl) {
		this.facebookUrl = facebookUrl;
	}

	public boolean isFollowed() {
		return followed;
	}

	public void setFollowed(final boolean followed) {
		this.followed = followed;
	}

	/**
	 * TextUtils.isEmpty is true for both null and "", so either gives false here; any other
	 * string, even a single space, gives true.
	 */
	public boolean isHasFacebookAccount() {
		return !TextUtils.isEmpty(facebookUrl);
	}

	public String getAvatar() {
		return avatar;
	}

	public void setAvatar(final String avatar) {
		this.avatar = avatar;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(final String email) {
		this.email = email;
	}

	public String getPhone() {
		return phone;
	}

	public void setPhone(final String phone) {
		this.phone = phone;
	}

	public String getBirthday() {
		return birthday;
	}

	public void setBirthday(final String birthday) {
		this.birthday = birthday;
	}

	public String getSex() {
		return sex;
	}

	public void setSex(final String sex) {
		this.sex = sex;
	}

	public int getPhotoCount() {
		return photoCount;
	}

	public void setPhotoCount(final int photoCount) {
		this.photoCount = photoCount;
	}

	public int getLikesCount() {
		return likesCount;
	}

	public void setLikesCount(final int likesCount) {
		this.likesCount = likesCount;
	}

	public void incrementLikesCount() {
		likesCount++;
	}

	/**
	 * Changes only the local count and has no lower bound, so calling it at 0 gives -1.
	 */
	public void decrementLikesCount() {
		likesCount--;
	}

	public int getFollowersCount() {
		return followersCount;
	}

	public void setFollowersCount(final int followersCount) {
		this.followersCount = followersCount;
	}

	public int getFollowingsCount() {
		return followingsCount;
	}

	public void setFollowingsCount(final int followingsCount) {
		this.followingsCount = followingsCount;
	}

	public long getId() {
		return id;
	}

	public void setId(final long id) {
		this.id = id;
	}

	/**
	 * Trims only on read: a stored " ann " is returned as "ann" while the field keeps the spaces,
	 * and null is returned as null.
	 */
	public String getNickName() {
		return (nickName != null) ? nickName.trim() : nickName;
	}

	public void setNickName(final String nickName) {
		this.nickName = nickName;
	}

	public String getFirstName() {
		return firstName;
	}

	public void setFirstName(final String firstName) {
		this.firstName = firstName;
	}

	public String getLastName() {
		return lastName;
	}

	public void setLastName(final String lastName) {
		this.lastName = lastName;
	}

	public String getCountry() {
		return country;
	}

	public void setCountry(final String country) {
		this.country = country;
	}

	public String getCityState() {
		return cityState;
	}

	public void setCityState(final String cityState) {
		this.cityState = cityState;
	}

	public String getAccess() {
		return access;
	}

	public void setAccess(final String access) {
		this.access = access;
	}

	public String getWebsite() {
		return website;
	}

	public void setWebsite(final String website) {
		this.website = website;
	}

	public boolean isPersonalized() {
		return personalized;
	}

	public void setPersonalized(final boolean personalized) {
		this.personalized = personalized;
	}

	/**
	 * Trims on read in the same way as getNickName; the stored value keeps any surrounding
	 * whitespace.
	 */
	public String getBio() {
		return (bio != null) ? bio.trim() : bio;
	}

	public void setBio(final String bio) {
		this.bio = bio;
	}

	/**
	 * Derived from personalized, so there is no second field to keep in step:
	 * setPersonalized(false) makes this return true.
	 */
	public boolean isAnonymous() {
		return !personalized;
	}

	/**
	 * Formats first and last name with "%s %s" through GifstoryUtils.joinTwoStrings, which decides
	 * what happens when a part is null or empty.
	 */
	public String getFullName() {
		return GifstoryUtils.joinTwoStrings(firstName, lastName, "%s %s");
	}

	/**
	 * Uses the same helper with "%s, %s", with country first and cityState second.
	 */
	public String getAddress() {
		return GifstoryUtils.joinTwoStrings(country, cityState, "%s, %s");
	}

	public enum Sex {
		/**
		 * NOT_SPECIFIED carries a null code, so the loop in getByCode never matches it; it is
		 * returned only for empty input.
		 */
		NOT_SPECIFIED(null), MALE("m"), FEMALE("w");

		public String code;

		private Sex(final String code) {
			this.code = code;
		}

		/**
		 * Returns NOT_SPECIFIED for null or "", MALE for "m" and FEMALE for "w". Any other
		 * non-empty code throws IllegalArgumentException, for example "M", because the match is
		 * exact and case-sensitive.
		 */
		public static Sex getByCode(final String code) {
			if (!TextUtils.isEmpty(code)) {
				for (final Sex sex : values()) {
					if (code.equals(sex.code)) {
						return sex;
					}
				}
				throw new IllegalArgumentException(String.format("Undefined sex code '%s'", code));
			}
			return NOT_SPECIFIED;
		}
	}
}
