package uni.net.qianjin;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "uni.net.qianjin";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 124;
  public static final String VERSION_NAME = "1.0.24";
  public static final String UTSVersion = "37303246443046";
  public static final String OAK = "YOUR_OAK";
}
