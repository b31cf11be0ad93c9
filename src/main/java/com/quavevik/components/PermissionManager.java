/*
 * Builds the permission list from the flags given to setPermissionFlags, so that setter must run
 * before requestPermissions; with the default of 0 nothing is asked. The host activity passes its
 * own permission result to onRequestPermissionsResult, which only logs each denial that carries
 * this class's request code.
 */
package com.quavevik.components;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.util.Log;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;

/**
 * Asks for the permission groups chosen by a bitmask: STORAGE (read and write), CAMERA and
 * MICROPHONE. Only the missing ones are requested.
 */
public class PermissionManager {
    private static final String LOG_TAG = "NSPermission";
    /**
     * The groups are powers of two so they combine with OR; for example STORAGE | CAMERA is 3 and
     * asks for three permissions.
     */
    public static final int STORAGE = 1;
    public static final int CAMERA = 2;
    public static final int MICROPHONE = 4;
    private static final int REQUEST_CODE = 1000;

    private final Activity activity;
    private int flags = 0;

    public PermissionManager(Activity activity) {
        this.activity = activity;
    }

    public void setPermissionFlags(int flags) {
        this.flags = flags;
    }

    public void requestPermissions() {
        ArrayList<String> wanted = new ArrayList<>();
        if ((flags & STORAGE) != 0) {
            wanted.add(Manifest.permission.READ_EXTERNAL_STORAGE);
            wanted.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
        if ((flags & CAMERA) != 0) wanted.add(Manifest.permission.CAMERA);
        if ((flags & MICROPHONE) != 0) wanted.add(Manifest.permission.RECORD_AUDIO);

        ArrayList<String> missing = new ArrayList<>();
        for (String p : wanted) {
            // Each permission is checked on its own, so after a partial grant only the rest are
            // requested.
            if (ContextCompat.checkSelfPermission(activity, p) != PackageManager.PERMISSION_GRANTED) missing.add(p);
        }
        if (!missing.isEmpty()) {
            ActivityCompat.requestPermissions(activity, missing.toArray(new String[0]), REQUEST_CODE);
        }
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode != REQUEST_CODE) return;
        // The loop is bounded by both arrays, so a result whose lengths differ cannot index past
        // either one.
        for (int i = 0; i < permissions.length && i < grantResults.length; i++) {
            if (grantResults[i] != PackageManager.PERMISSION_GRANTED) Log.d(LOG_TAG, "denied: " + permissions[i]);
        }
    }
}
