/*
 * Exercises two flows that depend on the media store and the app's files: the home screen's
 * gallery, which lists, plays, shares and deletes saved exports, and the first-run device test,
 * which stores its result under the files directory. export() makes an entry the gallery can show.
 * It writes the video through SdkConfig and registers a duration and a frame with Robolectric's
 * metadata retriever, so thumbnails and time labels have data. home() builds MainActivity and then
 * calls idle(1000), so the work posted at start-up has run before any check.
 */
package com.quavevik.nseditreverse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.CamcorderProfile;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.VideoView;

import com.quavevik.components.media.nsMedia;
import com.quavevik.components.sdk.DeviceProfile;
import com.quavevik.components.sdk.SdkConfig;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCamcorderProfile;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.OutputStream;

/** The home screen's saved-videos button and gallery, and its first-run device test. */
@RunWith(RobolectricTestRunner.class)
public class SavedVideosAndDeviceTestTest extends AppTestBase {
    @Before
    public void grantStorage() {
        // Granted before each test, so the activities can read and write the media store without a
        // prompt.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /** A finished export as ExportMethod leaves it, lasting durationMs, with a frame to show. */
    Uri export(String name, int durationMs) throws Exception {
        // Bytes are written first and endExportVideoUri is called after, the order an export
        // follows. The content is only the name, because nothing here decodes it.
        Uri uri = SdkConfig.getExportVideoUri(app, name);
        try (OutputStream out = app.getContentResolver().openOutputStream(uri)) {
            out.write(name.getBytes());
        }
        SdkConfig.endExportVideoUri(app, uri);
        // Robolectric's retriever never reads the bytes, so the duration must be registered
        // against this URI's data source. The 65000 ms export later shows as 01:05.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(app, uri),
                MediaMetadataRetriever.METADATA_KEY_DURATION, Integer.toString(durationMs));
        // MediaMetadataRetriever.getFrameAtTime() asks Robolectric's retriever for the frame at 1 us.
        ShadowMediaMetadataRetriever.addFrame(app, uri, 1, Bitmap.createBitmap(16, 9, Bitmap.Config.ARGB_8888));
        return uri;
    }

    MainActivity home() {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The idle lets the home screen's posted start-up work finish before the caller checks it.
        idle(1000);
        return a;
    }

    @Test
    public void galleryListsExportsPlaysSharesAndDeletesTheSelectedOne() throws Exception {
        // With no export saved yet, the gallery button stays invisible.
        assertEquals(View.INVISIBLE, home().findViewById(R.id.imageView21_gallery).getVisibility());

        // other.mp4 under Movies/other is a media-store video the gallery must skip. The count of
        // 2 below shows that it lists only the app's exports.
        ContentValues other = new ContentValues();
        other.put(MediaStore.MediaColumns.DISPLAY_NAME, "other.mp4");
        other.put(MediaStore.MediaColumns.RELATIVE_PATH, "Movies/other");
        app.getContentResolver().insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, other);
        Uri first = export("NS_first.mp4", 3000);
        Uri second = export("NS_second.mp4", 65000);

        // A new home screen is built so it checks the store again after the exports exist.
        MainActivity main = home();
        assertEquals(View.VISIBLE, main.findViewById(R.id.imageView21_gallery).getVisibility());
        main.findViewById(R.id.imageView21_gallery).performClick();
        Intent open = shadowOf(main).getNextStartedActivity();
        SavedStorageActivity s = Robolectric.buildActivity(SavedStorageActivity.class, open).setup().get();
        GridView grid = s.findViewById(R.id.gridview_video_gallery);
        assertEquals(2, grid.getAdapter().getCount());
        // No grid order is assumed: i is whichever position holds the 65 s export.
        int i = ((nsMedia) grid.getAdapter().getItem(0)).getDisplayName().equals("NS_second.mp4") ? 0 : 1;
        View cell = grid.getAdapter().getView(i, null, grid);
        assertTrue(((ImageView) cell.findViewById(R.id.imageview_clipthumb_image)).getDrawable() != null);
        // 65000 ms is 65 s, shown as minutes and seconds: 1 min 5 s gives 01:05.
        assertEquals("01:05", ((TextView) cell.findViewById(R.id.textView_clipthumb_time)).getText().toString());

        // Clicking a cell selects it. The adapter then reports its URI, the path label shows its
        // name, and the video view loads it.
        grid.performItemClick(cell, i, grid.getAdapter().getItemId(i));
        assertEquals(second, s.adapter.getSelectedUri());
        assertEquals("NS_second.mp4", s.tvPath.getText().toString());
        // Passing the cell back as convertView rebinds a recycled view, which must still mark the
        // thumbnail selected.
        assertTrue(grid.getAdapter().getView(i, cell, grid).findViewById(R.id.imageview_clipthumb_image).isSelected());
        assertEquals(second.toString(), shadowOf((VideoView) s.findViewById(R.id.videoView_saved_storage)).getVideoURIString());

        VideoView video = s.findViewById(R.id.videoView_saved_storage);
        // Robolectric never prepares media on its own, so the prepared callback is fired by hand
        // before play can start.
        shadowOf(video).getOnPreparedListener().onPrepared(null);
        s.btPlay.performClick();
        assertTrue(video.isPlaying());
        s.btShare.performClick();
        // Share opens a chooser, and the intent that carries the stream is inside it.
        Intent send = shadowOf(s).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(second, send.getParcelableExtra(Intent.EXTRA_STREAM));
        // Back from the chooser, play is offered again and plays.
        assertEquals(View.VISIBLE, s.btPlay.getVisibility());
        s.btPlay.performClick();
        assertTrue(video.isPlaying());

        // Removing deletes the media-store row, drops the grid to one item and moves the selection
        // to the export that is left. The activity stays open while one export remains.
        s.btRemove.performClick();
        assertEquals(1, grid.getAdapter().getCount());
        try (Cursor c = app.getContentResolver().query(second, null, null, null, null)) {
            assertEquals(0, c.getCount());
        }
        assertEquals(first, s.adapter.getSelectedUri());
        assertFalse(s.isFinishing());
        // Removing the last export closes the gallery.
        s.btRemove.performClick();
        assertTrue(s.isFinishing());
    }

    @Test
    public void firstRunDeviceTestRunsTwoExportsOnceAndInfoShowsTheStoredFigures() {
        // Registers a 1080p camcorder profile for camera 0, with 1920x1080 video at 30 fps, for
        // the device test to read.
        ShadowCamcorderProfile.addProfile(0, CamcorderProfile.QUALITY_1080P,
                ShadowCamcorderProfile.createProfile(0, CamcorderProfile.QUALITY_1080P, 2, 2, 12000000, 30, 1920, 1080, 3, 96000, 44100, 2));
        // The test's result file must not exist until the test has run.
        File stored = new File(app.getFilesDir(), ".appendsize1");
        Robolectric.buildActivity(MainActivity.class).setup();
        // The loading dialog is showing but nothing is stored yet, so the test runs after setup
        // returns, not within it.
        Dialog loading = ShadowDialog.getLatestDialog();
        assertTrue(loading.isShowing());
        assertFalse(stored.exists());

        // Idling lets the test finish: the dialog closes, and both the result and min.mp4 are
        // written to the files directory.
        idle(1000);
        assertFalse(loading.isShowing());
        assertTrue(stored.isFile());
        assertTrue(new File(app.getFilesDir(), "min.mp4").isFile());

        // Once stored, a new home screen runs no test, and with no camera profile left its
        // figures come from the stored result alone.
        ReflectionHelpers.setStaticField(DeviceProfile.class, "inst", null);
        ShadowCamcorderProfile.reset();
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The latest dialog is still the first run's, so this start ran no test.
        assertEquals(loading, ShadowDialog.getLatestDialog());
        a.findViewById(R.id.imageView19_info).performClick();
        InfoActivity info = Robolectric.buildActivity(InfoActivity.class, shadowOf(a).getNextStartedActivity()).setup().get();
        // The stored height is 1088, not the profile's 1080, and mem is their product: 1920 × 1088
        // = 2088960.
        assertEquals("(1920 X 1088) mem:" + 1920 * 1088,
                ((TextView) info.findViewById(R.id.textView_info__Resolution)).getText().toString());
    }
}
