/*
 * Holds one shared public string constant for other code to read.
 */
package com.sdk.unity;

public class SDKConstants {
    public static final String BUGLY_KEY = "YOUR_BUGLY_APP_ID";
}
