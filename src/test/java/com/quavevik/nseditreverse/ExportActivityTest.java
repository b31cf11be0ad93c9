/*
 * Tests ExportActivity against the shared engine, whose project holds one 1920x1080 clip of 4000
 * ms trimmed to 1000-3000 ms. Helpers open the activity with a reverse flag, wait out the
 * countdown and tap Save, run the looper until a condition holds, and read rows or bytes back from
 * the media store provider. The tests follow each export through its output row, its contents and
 * how the project is put back. This covers forward with watermark, a one-pass reverse, two-pass
 * reverses, back handling in each state, and an engine error.
 */
package com.quavevik.nseditreverse;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.lanlaza.nexeditorsdk.nexAspectProfile;
import com.lanlaza.nexeditorsdk.nexApplicationConfig;
import com.lanlaza.nexeditorsdk.nexClip;
import com.lanlaza.nexeditorsdk.nexEngine;
import com.lanlaza.nexeditorsdk.nexProject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import mediastore.MediaStoreProvider;

/** Save in the editor leads here with the engine's project; the export runs through the engine stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ExportActivityTest {
    /**
     * The source clip's bytes. Each finished export in these tests must contain exactly these
     * bytes.
     */
    static final byte[] CLIP = "clip-bytes".getBytes();
    Context ctx;
    nexEngine engine;
    nexProject project;
    nexClip clip;
    File src;

    @Before
    public void setUp() throws Exception {
        Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
        ctx = RuntimeEnvironment.getApplication();
        src = new File(ctx.getFilesDir(), "clip.mp4");
        Files.write(src.toPath(), CLIP);
        ShadowMediaMetadataRetriever.addMetadata(src.getPath(), android.media.MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "1920");
        ShadowMediaMetadataRetriever.addMetadata(src.getPath(), android.media.MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "1080");
        ShadowMediaMetadataRetriever.addMetadata(src.getPath(), android.media.MediaMetadataRetriever.METADATA_KEY_DURATION, "4000");
        // As the editor leaves it: one trimmed clip in the shared engine's project.
        nexApplicationConfig.setAspectProfile(new nexAspectProfile(16, 9));
        clip = nexClip.getSupportedClip(src.getPath(), false);
        // The trim set here is what later tests expect to be undone, seen as a start trim of 0.
        clip.getVideoClipEdit().setTrim(1000, 3000);
        project = new nexProject();
        project.add(clip);
        engine = ApplicationConfig.getApplicationInstance().getEngine();
        // Puts the project in the application's shared engine, where ExportActivity finds it when
        // opened.
        engine.setProject(project);
    }

    ExportActivity open(boolean reverse) {
        Intent i = new Intent(ctx, ExportActivity.class).putExtra("reverse", reverse);
        // setup() takes the activity through create, start and resume, so the countdown has begun
        // on return.
        return Robolectric.buildActivity(ExportActivity.class, i).setup().get();
    }

    /** Lets the engine's jobs run to their end. */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /**
     * Runs main-looper tasks one at a time until done holds. A test can stop between passes that a
     * timed idle would run straight through. It doesn't return while done stays false.
     */
    static void runUntil(BooleanSupplier done) {
        while (!done.getAsBoolean()) shadowOf(Looper.getMainLooper()).runOneTask();
    }

    /** Waits out the countdown and taps Save. */
    static void save(ExportActivity a) {
        // Five seconds cover the countdown, after which Save must be enabled.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertTrue(a.btSave.isEnabled());
        a.btSave.performClick();
    }

    Cursor row(Uri uri) {
        // Returns the cursor on the first row for uri. When no row exists, as after a delete, it
        // closes the cursor and returns null.
        Cursor c = ctx.getContentResolver().query(uri, new String[]{"_display_name", "relative_path", "is_pending", "_data"}, null, null, null);
        if (c.moveToFirst()) return c;
        c.close();
        return null;
    }

    byte[] read(Uri uri) throws Exception {
        try (InputStream in = ctx.getContentResolver().openInputStream(uri)) {
            return in.readAllBytes();
        }
    }

    @Test
    public void forwardExportWithWatermarkCountsDownPlaysSharesAndDeletes() throws Exception {
        ExportActivity a = open(false);
        assertFalse(a.btSave.isEnabled());
        // The button counts down the remaining seconds: 5 sec at start, 1 sec after four seconds.
        assertEquals("5 sec", a.btSave.getText().toString());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertEquals("1 sec", a.btSave.getText().toString());
        assertTrue(((TextView) a.findViewById(R.id.textView_export_state)).getText().toString().startsWith("S: HW,>>,100,true,"));

        a.cbWM.setChecked(true);
        save(a);
        assertEquals(View.VISIBLE, a.progressBar.getVisibility());
        // A checked watermark box makes Save add an overlay, whose id must be non-zero.
        assertTrue(a.watermarkOverlayId != 0);
        Uri out = a.mExportConfig.getOutputUrl();
        // While exporting, the output row has an NS_ name without the reverse marker and lives
        // under Movies/nsreverse. It is still pending, with is_pending set to 1.
        try (Cursor c = row(out)) {
            assertTrue(c.getString(0).startsWith("NS_") && !c.getString(0).startsWith("NS_reverse"));
            assertEquals("Movies/nsreverse", c.getString(1));
            assertEquals(1, c.getInt(2));
            assertTrue(c.getString(3).contains("/Movies/nsreverse/"));
        }

        idle();
        // On completion: progress reaches 100, the end layout and video view show, and the row's
        // pending flag drops to 0.
        assertEquals(100, a.progressBar.getProgress());
        assertEquals(View.VISIBLE, a.exportEndLayout.getVisibility());
        assertEquals(View.VISIBLE, a.videoView.getVisibility());
        try (Cursor c = row(out)) {
            assertEquals(0, c.getInt(2));
        }
        assertArrayEquals(CLIP, read(out));
        // The project is rolled back: full length, no watermark.
        assertEquals(0, a.watermarkOverlayId);
        assertEquals(0, clip.getVideoClipEdit().getStartTrimTime());

        a.btShare.performClick();
        Intent chooser = shadowOf(a).getNextStartedActivity();
        // Share starts a chooser. Its wrapped ACTION_SEND intent carries the output URI as the
        // stream.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(out, send.getParcelableExtra(Intent.EXTRA_STREAM));

        // Delete removes the media row, so row returns null, and finishes the activity.
        a.btDelete.performClick();
        assertNull(row(out));
        assertTrue(a.isFinishing());
    }

    @Test
    public void reverseAtNormalSpeedWithSoundIsOneDirectPass() throws Exception {
        ExportActivity a = open(true);
        // The reverse extra presets the direction switch.
        assertTrue(a.swDirection.isChecked());
        save(a);
        // Normal speed with sound on takes one pass. isRemain is false and the final URI, named
        // NS_reverse_, exists at once.
        assertFalse(a.mExportConfig.isRemain());
        Uri out = a.mExportConfig.getOutputUrl();
        try (Cursor c = row(out)) {
            assertTrue(c.getString(0).startsWith("NS_reverse_"));
        }
        idle();
        assertEquals(View.VISIBLE, a.exportEndLayout.getVisibility());
        assertArrayEquals(CLIP, read(out));
        try (Cursor c = row(out)) {
            assertEquals(0, c.getInt(2));
        }
    }

    @Test
    public void reverseWithSoundOffReversesToTempThenExportsForwardThenRemovesTemp() throws Exception {
        ExportActivity a = open(true);
        // Sound off makes Save take two passes. The first reverses into a temp file, and the
        // second exports that file forward.
        a.swSound.setChecked(false);
        save(a);
        assertFalse(clip.getAudioOnOff());
        assertTrue(a.mExportConfig.isRemain());
        // The final output URI is not chosen until the second pass starts.
        assertNull(a.mExportConfig.getOutputUrl());

        // Mode 2 ends: the temp file is imported into a project of its own and exported forward.
        runUntil(() -> engine.getProject() != project);
        assertTrue(a.mExportConfig.isRemain());
        assertNotEquals(project, engine.getProject());
        String temp = engine.getProject().getClip(0, true).getPath();
        // The temp file is a media store item, and its row is complete, with is_pending 0, before
        // it is imported.
        assertTrue(temp.startsWith("content://media/"));
        // The temp clip keeps audio off like the source clip.
        assertFalse(engine.getProject().getClip(0, true).getAudioOnOff());
        try (Cursor c = row(Uri.parse(temp))) {
            assertTrue(c.getString(0).startsWith("NS_temp_"));
            assertEquals(0, c.getInt(2));
        }
        Uri out = a.mExportConfig.getOutputUrl();
        assertEquals(View.VISIBLE, a.progressBar.getVisibility());

        // Mode 1 ends: the project is back and the temp file is gone.
        runUntil(() -> !a.mExportConfig.isRemain());
        assertSame(project, engine.getProject());
        // The temp file's row is deleted once the second pass ends.
        assertNull(row(Uri.parse(temp)));
        assertArrayEquals(CLIP, read(out));
        try (Cursor c = row(out)) {
            assertTrue(c.getString(0).startsWith("NS_") && !c.getString(0).startsWith("NS_temp_"));
            assertEquals(0, c.getInt(2));
        }
        assertEquals(View.VISIBLE, a.exportEndLayout.getVisibility());
    }

    @Test
    public void reverseAtAnotherSpeedAlsoTakesTwoPassesKeepingTheSpeed() {
        // Speed 150 is set before opening, so the activity sees a non-normal speed with sound
        // still on.
        clip.getVideoClipEdit().setSpeedControl(150);
        ExportActivity a = open(true);
        save(a);
        assertTrue(a.mExportConfig.isRemain());
        runUntil(() -> engine.getProject() != project);
        // The speed carries over to the temp clip's project and audio stays on.
        assertEquals(150, engine.getProject().getClip(0, true).getVideoClipEdit().getSpeedControl());
        assertTrue(engine.getProject().getClip(0, true).getAudioOnOff());
    }

    @Test
    public void backAndStopDialogFollowTheState() {
        // With no project in the engine, the activity finishes during setup.
        engine.setProject(null);
        assertTrue(open(false).isFinishing());
        engine.setProject(project);

        ExportActivity a = open(false);
        a.onBackPressed();                      // IDLE: the countdown runs on
        assertFalse(a.isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        a.onBackPressed();                      // READY: the trim is undone
        assertTrue(a.isFinishing());
        // Backing out from READY restores the clip's full length, seen as a start trim of 0.
        assertEquals(0, clip.getVideoClipEdit().getStartTrimTime());

        // Re-applies the trim that the previous back press removed.
        clip.getVideoClipEdit().setTrim(1000, 3000);
        a = open(false);
        save(a);
        Uri out = a.mExportConfig.getOutputUrl();
        a.onBackPressed();                      // EXPORTING: asks first
        assertFalse(a.isFinishing());
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(ctx.getString(R.string.export_stop_message), shadowOf(d).getMessage().toString());
        // The negative button keeps the export running and the activity open.
        d.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertFalse(a.isFinishing());
        a.onBackPressed();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The engine reports the cancel at once; the unfinished output is removed.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(a.isFinishing());
        assertNull(row(out));
        // The trim is rolled back on a cancel as well.
        assertEquals(0, clip.getVideoClipEdit().getStartTrimTime());
    }

    @Test
    public void engineErrorTakesTheErrorBranch() {
        ExportActivity a = open(false);
        // Removing the source before Save makes the engine fail the export.
        src.delete();
        save(a);
        Uri out = a.mExportConfig.getOutputUrl();
        idle();
        // The error path shows a toast starting "Export error : ", removes the output row and
        // finishes without showing the end layout.
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Export error : "));
        assertNull(row(out));
        assertTrue(a.isFinishing());
        assertEquals(View.INVISIBLE, a.exportEndLayout.getVisibility());
    }
}
