package com.quavevik.components.sdk;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Opens the Instagram, YouTube and store pages with ACTION_VIEW.
 */
public class SNSPageUtils {
    private static final String INSTAGRAM_URL = "https://www.instagram.com/";
    private static final String YOUTUBE_URL = "https://www.youtube.com/";

    public static void instagramPage(Activity activity) {
        openPage(activity, Uri.parse(INSTAGRAM_URL));
    }

    public static void youtubePage(Activity activity) {
        openPage(activity, Uri.parse(YOUTUBE_URL));
    }

    /**
     * Opens the store app's detail page, or the web page when no store app is installed. The
     * context may be the application's, so the page starts in a new task.
     */
    public static void moveGooglePlayDetailLink(Context context, String packageName) {
        try {
            openPage(context, Uri.parse("market://details?id=" + packageName));
        } catch (ActivityNotFoundException e) {
            openPage(context, Uri.parse("https://play.google.com/store/apps/details?id=" + packageName));
        }
    }

    private static void openPage(Context context, Uri uri) {
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        if (!(context instanceof Activity)) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
