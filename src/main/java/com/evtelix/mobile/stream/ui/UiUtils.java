/*
 * Static helpers that pin an activity to the orientation it has now and release it again;
 * unlocking sets UNSPECIFIED, so the system picks the orientation once more.
 */
package com.evtelix.mobile.stream.ui;

import android.app.Activity;
import android.content.pm.ActivityInfo;

public class UiUtils {

    /**
     * Keeps the activity in the orientation it has now.
     */
    public static void lockOrientation(Activity activity) {
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
    }

    /**
     * Undoes lockOrientation by letting the system choose the orientation again.
     */
    public static void unlockOrientation(Activity activity) {
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
    }
}
