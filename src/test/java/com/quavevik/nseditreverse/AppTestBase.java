/*
 * Sets up a Robolectric device shared by the editor tests. Before each test it registers one back
 * camera with a high-quality recording profile, clears the DeviceProfile and MediaInfoList
 * singletons and installs a media store provider. Helpers create small files whose size, length
 * and frames come from the retriever shadow. Other helpers open EditorActivity on a list of paths,
 * reach the application's engine, advance the main looper's clock and send single-point touches.
 * SparseKeyFrames is a MediaExtractor shadow whose seeks only land on 0 or 5 seconds.
 */
package com.quavevik.nseditreverse;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;

import com.lanlaza.nexeditorsdk.nexEngine;
import com.quavevik.components.media.MediaInfoList;
import com.quavevik.components.sdk.DeviceProfile;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamcorderProfile;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;

import mediastore.MediaStoreProvider;

/** A device that records 1280x720 at 30 fps, its media store, and video files with known facts. */
abstract class AppTestBase {
    Application app;

    @Before
    public void device() {
        app = RuntimeEnvironment.getApplication();
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, back);
        ShadowCamcorderProfile.addProfile(0, CamcorderProfile.QUALITY_HIGH,
                ShadowCamcorderProfile.createProfile(0, CamcorderProfile.QUALITY_HIGH, 2, 2, 6000000, 30, 1280, 720, 3, 96000, 44100, 2));
        // Resets the cached singletons so each test reads the camera and media facts just
        // registered, not ones kept from an earlier test.
        ReflectionHelpers.setStaticField(DeviceProfile.class, "inst", null);
        ReflectionHelpers.setStaticField(MediaInfoList.class, "inst", null);
        Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
    }

    /** A file whose retriever reports this size and length, with a frame at every millisecond. */
    String video(String name, int w, int h, int ms) throws IOException {
        File f = new File(app.getFilesDir(), name);
        try (FileOutputStream out = new FileOutputStream(f)) {
            // Writes only a short header. The size, length and frames a test sees are served by
            // the retriever shadow, keyed by this path, not read from the file.
            out.write(new byte[]{0, 0, 0, 24, 'f', 't', 'y', 'p'});
        }
        DataSource ds = DataSource.toDataSource(f.getPath());
        ShadowMediaMetadataRetriever.addMetadata(ds, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "" + w);
        ShadowMediaMetadataRetriever.addMetadata(ds, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "" + h);
        ShadowMediaMetadataRetriever.addMetadata(ds, MediaMetadataRetriever.METADATA_KEY_DURATION, "" + ms);
        Bitmap frame = Bitmap.createBitmap(32, 18, Bitmap.Config.ARGB_8888);
        // Adds one frame per millisecond from 0 to ms inclusive, keyed in microseconds, all
        // sharing one 32x18 bitmap. A 4000 ms clip gets 4001 entries.
        for (int t = 0; t <= ms; t++) ShadowMediaMetadataRetriever.addFrame(ds, t * 1000L, frame);
        return f.getPath();
    }

    ActivityController<EditorActivity> editor(String... paths) {
        Intent i = new Intent(app, EditorActivity.class)
                .putStringArrayListExtra("filelist", new ArrayList<>(Arrays.asList(paths)));
        // setup() takes the activity through create, start, resume and visible, so its views exist
        // when this returns.
        return Robolectric.buildActivity(EditorActivity.class, i).setup();
    }

    nexEngine engine() {
        return ApplicationConfig.getApplicationInstance().getEngine();
    }

    static void idle(int ms) {
        // Advances the main looper's clock by ms, running every task that falls due in that span.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    static void touch(View v, int action, float x) {
        // Builds an event at x and half the view's height, with down and event times of zero and
        // no meta state. It is recycled after dispatch.
        MotionEvent e = MotionEvent.obtain(0, 0, action, x, v.getHeight() / 2f, 0);
        v.dispatchTouchEvent(e);
        e.recycle();
    }

    /** Gives the file a video track whose seek points are those of SparseKeyFrames. */
    static void sparse(String path) {
        // Adds one 960x540 AVC track with no sample bytes to the extractor shadow for this path.
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(path),
                MediaFormat.createVideoFormat("video/avc", 960, 540), new byte[0]);
    }

    /** A video track with sync samples at 0 s and 5 s only. */
    @Implements(MediaExtractor.class)
    public static class SparseKeyFrames extends ShadowMediaExtractor {
        /**
         * Stays -1 until the first seek. getSampleTime returns that value when nothing is
         * selected.
         */
        private long at = -1;

        @Implementation
        protected void seekTo(long timeUs, int mode) {
            // The mode is ignored. Times at or below zero land on 0, times up to 5,000,000 us land
            // on the 5 s sync sample, and later times give -1. For example, seekTo(2_000_000)
            // selects 5_000_000.
            at = timeUs <= 0 ? 0 : timeUs <= 5_000_000 ? 5_000_000 : -1;
        }

        @Implementation
        protected long getSampleTime() {
            return at;
        }
    }
}
