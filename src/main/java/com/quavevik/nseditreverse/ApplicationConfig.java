/*
 * Sets up the editor SDK once when the process starts and hands out one shared engine, created
 * when first asked for. onCreate stores the application context and then calls initApp. Every
 * method that touches the SDK or the engine locks appLock, and mIsNexEditorInitialized stops the
 * SDK from being set up twice. Both release methods stop and drop the engine and clear that flag,
 * so a later initApp runs setup again. flowWeight is a plain counter that onCreate resets.
 */
package com.quavevik.nseditreverse;

import android.app.Application;
import android.content.Context;
import android.util.Log;

import com.lanlaza.nexeditorsdk.nexApplicationConfig;
import com.lanlaza.nexeditorsdk.nexConfig;
import com.lanlaza.nexeditorsdk.nexEngine;

public class ApplicationConfig extends Application
{
    private static final String LOG_TAG = "NSApplicationConfig";

    private Context mContext;
    private nexEngine mEngin = null;
    private Object appLock = new Object();
    private boolean mIsNexEditorInitialized = false;

    public int flowWeight = 0;

    private static ApplicationConfig instance;
    /**
     * The framework creates the Application, so getApplicationInstance only returns null before
     * that happens.
     */
    public ApplicationConfig() { instance=this; }
    public static ApplicationConfig getApplicationInstance() {
        if (instance==null) Log.e(LOG_TAG, "getApplicationInstance : Returning NULL!");
        return instance;
    }


    @Override
    public void onCreate()
    {
        super.onCreate();
        // This must be set before initApp, which passes mContext to createApp and init.
        mContext = getApplicationContext();
        initApp();
        flowWeight = 0;
    }

    @Override
    public void onLowMemory()
    {
        super.onLowMemory();
        Log.d(LOG_TAG, "call onLowMemory");
    }

    @Override
    public void onTrimMemory(int level)
    {
        super.onTrimMemory(level);
        Log.d(LOG_TAG, "call onTrimMemory level=" + level);
    }

    public void initApp()
    {
        synchronized (appLock)
        {
            // Once this flag is set, further calls only log until a release clears it.
            if(!mIsNexEditorInitialized)
            {
                Log.d(LOG_TAG, "KMSDK Initialize !!");
                nexApplicationConfig.createApp(mContext);

                // These settings are applied after createApp and before init with the workspace
                // name.
                nexConfig.set(285212672, 4, 962, false, 35651584);
                nexConfig.setProperty(9, 600);
                nexConfig.setProperty(10, 2400);
                nexConfig.setProperty(8, 1);
                nexConfig.setProperty(7, 0);

                nexApplicationConfig.init(mContext, "nsworkspace");
                nexApplicationConfig.setDefaultLetterboxEffect(nexApplicationConfig.letterbox_effect_black);
                mIsNexEditorInitialized = true;
            }
            else
            {
                Log.d(LOG_TAG, "already KMSDK Initialized !!");
            }
        }
    }

    public void releaseAPP()
    {
        synchronized (appLock)
        {
            // Nothing happens unless getEngine has created an engine, so the SDK can stay set up
            // with the flag still true.
            if( mEngin != null )
            {
                mEngin.stop();
                mEngin = null;
                nexApplicationConfig.releaseApp();
                mIsNexEditorInitialized = false;
            }
        }
    }

    public nexEngine getEngine()
    {
        synchronized (appLock)
        {
            if (mEngin == null)
            {
                Log.d(LOG_TAG, "getEditor : creating editor instance");
                createtEngine();
            }
            return mEngin;
        }
    }

    /**
     * Reached only from getEngine while it holds appLock.
     */
    private void createtEngine()
    {
        if (mEngin != null)
        {
            return;
        }
        mEngin = new nexEngine(mContext);
        nexEngine.setLoadListAsync(true);
    }

    public void releaseEngine()
    {
        synchronized (appLock)
        {
            if( mEngin != null )
            {
                mEngin.stop();
                mEngin = null;
                // Unlike releaseAPP, this frees only the native engine and does not release the
                // whole SDK app.
                nexApplicationConfig.releaseNativeEngine();
                mIsNexEditorInitialized = false;
            }
        }
    }

    public int getFlowWeight() { return flowWeight; }
    /**
     * Returns the new total: for example, a weight of 3 plus 2 returns 5.
     */
    public int addFlowWeight(int _flowWeight) { return flowWeight += _flowWeight; }
}
