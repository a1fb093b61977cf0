/*
 * Adds a client header with a filtered version string to HTTP connections aimed at one fixed host.
 * apply checks the URL with isDreamiHost, builds the value with value, and swallows any failure.
 */
package fyi.daydreami.phone;

import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Tags requests to the Dreami API host with a client header.
 */
final class DreamiClient {
	static final String HEADER = "X-Dreami-Client", APP = "dreami-android", HOST = "api.appservice.example";
	private DreamiClient() {}
	static boolean isDreamiHost(URL u) {
		if (u == null || u.getHost() == null || !("https".equalsIgnoreCase(u.getProtocol()) ||
				"http".equalsIgnoreCase(u.getProtocol())) || (u.getUserInfo() != null && !u.getUserInfo().isEmpty()))
			return false;
		return HOST.equalsIgnoreCase(u.getHost());
	}
	/**
	 * Keeps up to 16 letters, digits, dots, pluses and hyphens, so "1.2 beta!" gives "1.2beta"; an
	 * input with no letter or digit left gives null.
	 */
	static String value(String app, String ver) {
		if (!APP.equals(app) && !"dreami-mod".equals(app)) return null;
		String out = ""; if (ver == null) return null;
		for (int i = 0; i < ver.length() && out.length() < 16; i++) {
			char c = ver.charAt(i);
			if ((c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z') || (c >= '0' && c <= '9') || c == '.' || c == '+' || c == '-') out += c;
		}
		for (int i = 0; i < out.length(); i++) if (Character.isLetterOrDigit(out.charAt(i))) return app + "/" + out;
		return null;
	}
	static void apply(HttpURLConnection c, String ver) {
		try { if (c != null && isDreamiHost(c.getURL())) { String v = value(APP, ver); if (v != null) c.setRequestProperty(HEADER, v); } } catch (Exception ignored) {}
	}
}
