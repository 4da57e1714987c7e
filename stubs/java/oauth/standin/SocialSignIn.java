/*
 * Stand-in for the Facebook and Twitter sign-in services (the providers' login pages), which cannot be had here.
 * It is not the providers' code: it signs in one fixed provider account per network and hands back what the
 * provider's page would, an access token (and for Twitter the token secret), which the client then sends to the
 * game hall's "login" action ("fbtoken", or "twittertoken" and "twittersecret").
 * Token form: "<network>:<account>", so the stand-in hall can tell the account from it.
 */
package oauth.standin;

public final class SocialSignIn {

	private SocialSignIn() {
	}

	/**
	 * Signs in to the network (4 Facebook, 1 Twitter).
	 *
	 * @return {token, secret} (the secret is null for Facebook), or null for a network this stand-in does not serve
	 */
	public static String[] signIn(int network) {
		if (network == 4) {
			return new String[] { "facebook:fbplayer", null };
		} else if (network == 1) {
			return new String[] { "twitter:twplayer", "tw_player_secret" };
		}
		return null;
	}
}
