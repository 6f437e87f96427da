package nl.zalvavel.mypanel;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "nl.zalvavel.mypanel";
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "mypanel";
    public static final int VERSION_CODE = 1583;
    public static final String VERSION_NAME = "1.6.34";
}
