package com.elvalio.itelmobiledialer.util;

/**
 * The app version shown to the user.
 */
public class VersionInfo {
    /**
     * A fixed constant; it is not read from the package.
     */
    public static final String versionName = "1.0";
}
