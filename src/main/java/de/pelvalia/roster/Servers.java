package de.pelvalia.roster;

/**
 * The one setting that points the app's server URLs at another machine: the system property
 * "roster.server" (say http://127.0.0.1:8080) takes the place of each URL's scheme and host.
 * Without it the URLs stand as written.
 */
public class Servers {

	public static String url(String url) {
		String server = System.getProperty("roster.server");
		return server == null ? url : url.replaceFirst("^https?://[^/]+", server);
	}
}
