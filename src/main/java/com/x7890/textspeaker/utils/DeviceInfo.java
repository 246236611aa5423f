/*
 * Reads the platform's ANDROID_ID secure setting through the given context's content resolver and
 * returns it unchanged.
 */
package com.x7890.textspeaker.utils;

import android.content.Context;
import android.provider.Settings;

public class DeviceInfo {
    /**
     * This device's id, sent as the speech service's cuid.
     */
    public static String getCuid(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }
}
