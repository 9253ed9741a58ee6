/*
 * Wraps the single-permission request of ActivityCompat in one static call.
 */
package com.dorveren.real.time.thermometer.premium;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

public class PermissionUtils {

    /**
     * Asks the system for the permission; the answer reaches the activity's
     * onRequestPermissionsResult under requestId. The activity handles a denial itself, so it is
     * never finished here.
     */
    public static void requestPermission(AppCompatActivity activity, int requestId, String permission, boolean finishActivity) {
        // The array holds just the one permission; requestId lets the activity tell this answer
        // apart from other requests.
        ActivityCompat.requestPermissions(activity, new String[]{permission}, requestId);
    }
}
