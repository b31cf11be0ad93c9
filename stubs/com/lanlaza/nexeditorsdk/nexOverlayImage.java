// Stand-in for the video-engine SDK's nexOverlayImage: an id and the bitmap resource the app names.
package com.lanlaza.nexeditorsdk;

import android.content.Context;

public class nexOverlayImage {
    private final String id;
    private Context context;
    private int resourceId;

    protected nexOverlayImage(String id) {
        this.id = id;
    }

    public nexOverlayImage(String id, Context context, int resourceId) {
        this(id);
        this.context = context;
        this.resourceId = resourceId;
    }
}
