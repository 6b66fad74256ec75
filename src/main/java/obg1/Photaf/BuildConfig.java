package obg1.Photaf;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "obg1.Photaf";
    public static final String BUILD_TYPE = "release";
    public static final int VERSION_CODE = 454;
    public static final String VERSION_NAME = "4.5.4 ";
}
