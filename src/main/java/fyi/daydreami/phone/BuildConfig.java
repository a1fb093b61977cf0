package fyi.daydreami.phone;

/**
 * Auto-generated build configuration.
 */
public final class BuildConfig {
	public static final boolean DEBUG = Boolean.parseBoolean("false");
	public static final String APPLICATION_ID = "fyi.daydreami.phone";
	public static final String BUILD_TYPE = "release";
	public static final int VERSION_CODE = 1119;
	public static final String VERSION_NAME = "0.9.5.4";
}
