/*
 * Lists the share targets, each with a display label. Declaration order also sets the order in
 * which they are shared.
 */
package by.obtevan.gifstory.social;

public enum SocialNetwork {
	GOOGLE_PLUS("G+")
	,MAIL("Mail")
	,FACEBOOK("Facebook")
	,TWITTER("Twitter")
	,TUMBLR("Tumblr")
	;
	
	private String name;
	
	private SocialNetwork(String name) {
		this.name = name;
	}
	
	public String getName() {
		return name;
	}
	
}
