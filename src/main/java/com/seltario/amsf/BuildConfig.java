package com.seltario.amsf;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean(null);
  public static final String APPLICATION_ID = "com.seltario.arm";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "prod";
  public static final int VERSION_CODE = 25;
  public static final String VERSION_NAME = "v 5.1";

public static final String PF_LinovIpAdress = "http://server.example:90/";
public static final String PF_API_Folder = "arm/";
  public static final String PF_IpAdress = System.getProperty("amsf.server", "http://203.0.113.10/");

 public static final String PF_DBName = "amsf";
}
