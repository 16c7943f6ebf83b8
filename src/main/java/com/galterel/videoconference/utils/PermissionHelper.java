/*
 * Checks whether the broadcast's camera and microphone permissions are granted, and holds the
 * permission list together with the request code that goes with it.
 */
package com.galterel.videoconference.utils;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;

import androidx.core.content.ContextCompat;

/**
 * The camera and microphone permissions that the broadcast needs.
 */
public class PermissionHelper {
    public static final String[] PERMISSIONS = {Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO};
    public static final int AUDIO_CAMERA_REQUEST_CODE = 1;

    /**
     * Returns false at the first permission that is not granted. With an empty argument list the
     * loop never runs, so the result is true.
     */
    public static boolean hasPermissions(Context context, String... permissions) {
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }
}
