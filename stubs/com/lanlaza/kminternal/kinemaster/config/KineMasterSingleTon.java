// Stand-in for the engine's application singleton: the context nexApplicationConfig.createApp was given, and one editor.
package com.lanlaza.kminternal.kinemaster.config;

import android.content.Context;

import com.lanlaza.kminternal.nexvideoeditor.NexEditor;

public class KineMasterSingleTon {
    private static KineMasterSingleTon sInstance;
    private final Context mContext;
    private NexEditor mEditor;

    private KineMasterSingleTon(Context context) {
        mContext = context.getApplicationContext();
    }

    public static void create(Context context) {
        sInstance = new KineMasterSingleTon(context);
    }

    public static KineMasterSingleTon getApplicationInstance() {
        return sInstance;
    }

    public Context getApplicationContext() {
        return mContext;
    }

    public synchronized NexEditor getEditor() {
        // The editor is a plain Java object made on first use, and no native engine is loaded
        // behind it.
        if (mEditor == null) mEditor = new NexEditor();
        return mEditor;
    }
}
