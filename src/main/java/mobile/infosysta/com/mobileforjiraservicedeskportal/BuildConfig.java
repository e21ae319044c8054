package mobile.infosysta.com.mobileforjiraservicedeskportal;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.infosysta.mobile.mfjsdp.app4legalSupport";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "app4legalSupport";
  public static final int VERSION_CODE = 16;
  public static final String VERSION_NAME = "2.0.0";
  public static final String addOnGetInfo = "plugins/servlet/branded/mfjsdc/AddonInfo";
  public static final String addOnCloudContextPath = "https://addons.example/branded-mobile-for-jira-service-desk-portal/branded/mfjsdc/";
  public static final String addOnServerContextPath = "/plugins/servlet/branded/mfjsdc/";
  public static final String baseURLString = System.getProperty("site.url", "https://portal.example");
  public static final boolean showLogs = false;
  public static final boolean isAlertEnabled = false;
  public static final String supportEmail = "support@helpdesk.example";
  public static final String loginMethod = "basic";
  public static final boolean isLoginAppIconHidden = false;
  public static final String defaultSite = "";
  public static final Integer defaultPortalId = 4;
  public static final boolean isSignUpSupported = true;
  public static final boolean isSendLogFileLabelHiddenByDefault = false;
  public static final Integer apiVersion = 1;
  public static final Integer[] compatibleApiVersions = new Integer[]{
    apiVersion
  };
  public static final String[] supportedAttachmentActions = new String[]{
    "takePhoto","takeVideo","voiceRecord","attachPhotos","selectVideo","attachFile"
  };
  public static final String defaultLanguage = "en";
  public static final String[] supportedLanguage = new String[]{
    "English","T\u00FCrk","\u0423\u043A\u0440\u0430\u0457\u043D\u0441\u044C\u043A\u0430","\u0420\u0443\u0441\u0441\u043A\u0438\u0439","fran\u00E7ais","Nederland"
  };
  public static final String[] supportedLanguageCode = new String[]{
    "en","tr","uk","ru","fr","nl"
  };
}
