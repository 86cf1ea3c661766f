package ru.fenbenex.nativeclient;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "ru.fenbenex.messenger";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 54;
  public static final String VERSION_NAME = "1.0.33";
  public static final String UPDATE_CHANNEL = "android-next";
  public static final String UPDATE_API = "/api/admin/updates-next";
  public static final String SERVER_URL = "https://messenger.example/";
}
