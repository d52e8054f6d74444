package me.melvinor.smsgateway;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "ru.zpri.sms";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 6;
  public static final String VERSION_NAME = "1.5.0";
  public static final String SERVER_URL = "https://sms-gateway.example/api/mobile/v1";
  public static final String ZPRI_API_URL = "https://phone-service.example/api/phone/v1";
}
