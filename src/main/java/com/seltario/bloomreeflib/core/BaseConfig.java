/*
 * App-wide settings held as mutable static fields. The database name, package name and token
 * address come from the build's BuildConfig; the token address is its server address plus
 * arm/oauth/token. The remaining values are fixed.
 */
package com.seltario.bloomreeflib.core;

import com.seltario.amsf.BuildConfig;

public class BaseConfig {
    public static String DatabaseName = BuildConfig.PF_DBName;
    public static boolean DatabaseAutoRestore = false;
    public static String InternetData = "amsf-local-store";
    public static String PackageName = BuildConfig.APPLICATION_ID;
    public static String CompanyName = "Seltario";
    public static boolean SaveLog2File = false;
    public static String OAuthClientID = "amsf-android";
    public static String OAuthClientSecret = "amsf-android-secret";
    public static String OAuthSite = BuildConfig.PF_IpAdress + "arm/oauth/token";
}
