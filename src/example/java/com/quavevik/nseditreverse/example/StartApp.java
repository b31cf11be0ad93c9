package com.quavevik.nseditreverse.example;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import mediastore.MediaStoreProvider;

/**
 * Starts the app as its host would: Robolectric creates the Application that the manifest names,
 * this installs the device's media store (a stand-in, stubs/mediastore), starts the manifest's
 * launcher activity and prints each visible view's class, id name and text. Asserts nothing.
 * Run with: mvn -q -B test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        System.out.println("Application: " + app.getClass().getName());
        Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);

        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        ResolveInfo launcher = app.getPackageManager().queryIntentActivities(main, 0).get(0);
        Class<? extends Activity> cls = Class.forName(launcher.activityInfo.name).asSubclass(Activity.class);
        System.out.println("Launcher activity: " + cls.getName());

        Activity activity = Robolectric.buildActivity(cls, main.setClassName(app, cls.getName())).setup().get();
        print(activity.getWindow().getDecorView(), "");
    }

    private static void print(View v, String indent) {
        if (v.getVisibility() != View.VISIBLE) return;
        String id = "";
        if (v.getId() != View.NO_ID) {
            try {
                id = v.getResources().getResourceEntryName(v.getId());
            } catch (Resources.NotFoundException e) {
                id = "#" + Integer.toHexString(v.getId());
            }
        }
        String text = v instanceof TextView ? " \"" + ((TextView) v).getText() + "\"" : "";
        System.out.println(indent + v.getClass().getSimpleName() + (id.isEmpty() ? "" : " id=" + id) + text);
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) print(g.getChildAt(i), indent + "  ");
        }
    }
}
