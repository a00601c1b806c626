package com.cyvania.proxifier;

public final class BuildConfig {
    public static final String APPLICATION_ID = "com.cyvania.proxifier.beta";
    public static final String BUILD_TYPE = "release";
    public static final boolean DEBUG = false;
    public static final String FLAVOR = "version_beta";
    public static final String VERSION_NAME = "1.06 Beta";
    public static final String buildDate = "2022-11-18_20:10:27";
    public static final String versionWithDate = "1.06_2022-11-18_20:10:27";
    public static final int VERSION_CODE = 10605;
}
