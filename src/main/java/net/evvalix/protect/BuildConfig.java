package net.evvalix.protect;

public final class BuildConfig {

    public static final boolean DEBUG = Boolean.parseBoolean("true");
    public static final String BUILD_TYPE = "debug";
    public static final String APPLICATION_ID = "net.evvalix.protect";
    public static final String VERSION_NAME = "0.7.0";
    public static final int VERSION_CODE = 7;

    public static final String API_BASE = "https://protect-api.example/api/protect/v1";
    public static final String SCREEN_NUMBER = "+15145550100";
}
