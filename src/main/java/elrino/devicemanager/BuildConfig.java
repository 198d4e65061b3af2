package elrino.devicemanager;

@SuppressWarnings("all")
public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "de.elrino.devicemanager";
    public static final String BUILD_TYPE = "release";
    /** Built flavor. */
    public static final String FLAVOR = "web";
    public static final int VERSION_CODE = 4;
    public static final String VERSION_NAME = "1.3";
    public static final boolean SELF_UPDATE = true;
    public static final boolean LEGACY_COMPAT = true;
    /** When this APK was built (yyyyMMddHHmm). */
    public static final String BUILD_TIME = "202608162251";
}
