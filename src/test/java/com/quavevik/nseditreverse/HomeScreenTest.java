/*
 * Drives the launcher activity under Robolectric and checks what the home screen does on start and
 * when each of its buttons is pressed: the permissions it asks for, the activity or chooser each
 * button starts, and the review request on back. Each test builds a fresh MainActivity through
 * start(). click() presses a view and returns the intent that Robolectric then recorded as started
 * by that activity. The info test builds InfoActivity from the recorded intent, so the two screens
 * are checked together.
 */
package com.quavevik.nseditreverse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.content.Intent;
import android.widget.TextView;

import com.quavevik.components.sdk.DeviceProfile;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;

import static org.robolectric.Shadows.shadowOf;

/** The home screen as a user meets it, through the Application class that the manifest names. */
@RunWith(RobolectricTestRunner.class)
public class HomeScreenTest extends AppTestBase {
    private MainActivity start() {
        // setup() runs create, start and resume, so the layout is inflated and the start-up
        // permission request has already been made when a test reads them.
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private Intent click(MainActivity a, int id) {
        a.findViewById(id).performClick();
        // Only starts made from the activity itself are recorded here; it gives null if the click
        // started nothing there, which is why the rate test reads the application's shadow
        // instead.
        return shadowOf(a).getNextStartedActivity();
    }

    @Test
    public void startsToHomeScreenThroughApplicationConfig() {
        assertTrue(app instanceof ApplicationConfig);
        // The Application the manifest names must be the same instance ApplicationConfig hands out
        // statically.
        assertEquals(app, ApplicationConfig.getApplicationInstance());
        MainActivity a = start();
        // The lists are compared element by element, so both the order and the count of requested
        // permissions must match.
        assertEquals(Arrays.asList(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO),
                Arrays.asList(shadowOf(a).getLastRequestedPermission().requestedPermissions));
        assertTrue(a.findViewById(R.id.imageView12_edit).isShown());
        assertEquals("Invite", ((TextView) a.findViewById(R.id.imageView15_invate)).getText().toString());
    }

    @Test
    public void infoShowsDeviceProfileAndBackCloses() {
        Intent info = click(start(), R.id.imageView19_info);
        assertEquals(InfoActivity.class.getName(), info.getComponent().getClassName());
        // InfoActivity is built from the very intent MainActivity started, so any extras it set
        // reach the screen.
        InfoActivity i = Robolectric.buildActivity(InfoActivity.class, info).setup().get();
        DeviceProfile dp = DeviceProfile.getInstance();
        // Only the width is pinned. Height and the memory figure are read back from the same
        // profile, so the label check follows whatever they are.
        assertEquals(1280, dp.getMaxWidth());
        assertEquals("(1280 X " + dp.getMaxHeight() + ") mem:" + dp.getMaxResolution(),
                ((TextView) i.findViewById(R.id.textView_info__Resolution)).getText().toString());
        assertEquals("30", ((TextView) i.findViewById(R.id.textView_info__fps)).getText().toString());
        i.findViewById(R.id.button_info_back).performClick();
        // Back on the info screen finishes it rather than starting another activity.
        assertTrue(i.isFinishing());
    }

    @Test
    public void inviteSharesTextThroughChooser() {
        Intent chooser = click(start(), R.id.imageView15_invate);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("id=com.quavevik.nseditreverse"));
    }

    @Test
    public void rateInstagramAndYouTubeOpenTheirPages() {
        MainActivity a = start();
        a.findViewById(R.id.imageView16_rate).performClick();
        // Started from the application context, so it is recorded there.
        Intent rate = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, rate.getAction());
        assertEquals("market://details?id=com.quavevik.nseditreverse", rate.getDataString());
        // The flag is needed because the intent is started from the application context rather
        // than an activity, and Android refuses such a start without it.
        assertTrue((rate.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        Intent insta = click(a, R.id.imageView23_instagram);
        assertEquals(Intent.ACTION_VIEW, insta.getAction());
        assertTrue(insta.getDataString().contains("instagram.com"));
        Intent yt = click(a, R.id.imageView22_youtube);
        assertEquals(Intent.ACTION_VIEW, yt.getAction());
        assertTrue(yt.getDataString().contains("youtube.com"));
    }

    @Test
    public void backPastFlowWeight500AsksForReviewThenCloses() {
        MainActivity a = start();
        // Set after start() so nothing during start-up can overwrite it. 501 is just past the 500
        // named in the test.
        ApplicationConfig.getApplicationInstance().flowWeight = 501;
        a.onBackPressed();
        // The field is private, so it is read by reflection. It shows a review was asked for, even
        // though the stubbed review manager fails every request, and the activity still finishes.
        assertTrue(ReflectionHelpers.<Boolean>getField(a, "inAppReviewOn"));
        assertTrue(a.isFinishing());
    }
}
