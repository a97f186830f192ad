package top.dorvotro.svpn.app;

/**
 * Application build configuration.
 */
public final class BuildConfig {
    public static final String APPLICATION_ID = "top.dorvotro.svpn";
    public static final String VERSION_NAME = "0.1.1";
    public static final int VERSION_CODE = 2;
    public static final String BUILD_TYPE = "release";
    public static final boolean DEBUG = false;

    /**
     * Default remote web app URL.
     */
    public static final String SVPN_HOME_URL = "https://home.example/";

    /**
     * Packaged asset page used as a fallback.
     */
    public static final String SVPN_FALLBACK_ASSET_URL = "file:///android_asset/www/index.html";
}
