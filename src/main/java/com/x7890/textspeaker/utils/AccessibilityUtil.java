/*
 * Reports whether this app's ClickReadAccessibilityService is among the enabled accessibility
 * services. It asks AccessibilityManager for the enabled services with generic feedback and
 * compares each id with the package name followed by /.ClickReadAccessibilityService. A missing
 * manager counts as disabled.
 */
package com.x7890.textspeaker.utils;

import android.accessibilityservice.AccessibilityServiceInfo;
import android.content.Context;
import android.view.accessibility.AccessibilityManager;

import java.util.List;

public class AccessibilityUtil {
    public static boolean isServiceEnabled(Context context) {
        AccessibilityManager accessibilityManager = (AccessibilityManager) context
                .getSystemService(Context.ACCESSIBILITY_SERVICE);
        if (accessibilityManager == null) return false;
        List<AccessibilityServiceInfo> accessibilityServices = accessibilityManager
                .getEnabledAccessibilityServiceList(
                        AccessibilityServiceInfo.FEEDBACK_GENERIC);
        for (AccessibilityServiceInfo info : accessibilityServices) {
            if (info.getId().equals(context.getPackageName() + "/.ClickReadAccessibilityService"))
                return true;
        }
        return false;
    }
}
