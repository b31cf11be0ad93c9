/*
 * Drives EditorActivity with a 640x360 clip of 4000 ms and checks, through the shared engine, what
 * taps and drags do. open builds the activity and lets 50 ms pass. trimEndToMiddle drags the range
 * bar's last thumb and reads where the engine was moved. The engine's current time, cache seek
 * mode and project are read after each action. This shows whether the activity rebuilt the
 * project, moved the position or switched modes.
 */
package com.quavevik.nseditreverse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.Layout;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.lanlaza.nexeditorsdk.nexClip;
import com.quavevik.components.ui.VideoTimeLineView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;

/** Trimming, the timeline, play forward and reversed, speed, sound, music, save and recreation. */
@RunWith(RobolectricTestRunner.class)
public class EditorPreviewTest extends AppTestBase {

    private EditorActivity open() throws Exception {
        EditorActivity e = editor(video("clip.mp4", 640, 360, 4000)).get();
        // Gives the main looper 50 ms so work the activity posted during setup can run before a
        // test acts.
        idle(50);
        return e;
    }

    /** Drags the range bar's end thumb to the middle: the trim end. */
    private int trimEndToMiddle(EditorActivity e) {
        View bar = e.findViewById(R.id.rangeseekbar_editor);
        // Down on the rightmost pixel grabs the end thumb and up at half the width releases it
        // there. For a 4000 ms clip, the time read back falls near 2000 ms.
        touch(bar, MotionEvent.ACTION_DOWN, bar.getWidth() - 1);
        touch(bar, MotionEvent.ACTION_UP, bar.getWidth() / 2f);
        // The engine's current time is taken as the trim end, so the drag must have seeked the
        // engine to it.
        return engine().getCurrentPlayTimeTime();
    }

    private static Bitmap[] thumbnails(VideoTimeLineView t) {
        // Reads the timeline view's private thumbnails field by reflection.
        return ReflectionHelpers.getField(t, "thumbnails");
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void controlRowFitsThePhoneAndMusicNeedsAudio() throws Exception {
        EditorActivity e = open();
        // Asserts a 320 dp wide screen so the fit checks below are made on a narrow phone.
        assertEquals(320, e.getResources().getConfiguration().screenWidthDp);
        int[] ids = {R.id.button_editor_reverse, R.id.button_editor_play, R.id.spinner_editor_speed,
                R.id.toggleButton_sound, R.id.button_editor_music_select};
        for (int id : ids) {
            View c = e.findViewById(id);
            assertTrue(c.getLeft() >= 0 && c.getWidth() > 0 && c.getRight() <= ((View) c.getParent()).getWidth());
            // For the spinner, the TextView showing its selected item is checked instead of the
            // spinner.
            TextView t = (TextView) (c instanceof Spinner ? ((Spinner) c).getSelectedView() : c);
            Layout text = t.getLayout();
            // Each label must fit on one line, with nothing cut to an ellipsis and no wider than
            // its view.
            assertTrue(text.getLineCount() == 1 && text.getEllipsisCount(0) == 0 && text.getLineWidth(0) <= t.getWidth());
        }
        // No audio was put in the media store here. The music test adds a song and finds the
        // button enabled.
        assertFalse(e.findViewById(R.id.button_editor_music_select).isEnabled());
    }

    @Test
    public void playLoopsInsideTrimAndLocksControls() throws Exception {
        EditorActivity e = open();
        int end = trimEndToMiddle(e);
        assertTrue(end > 1000 && end < 3000);

        e.findViewById(R.id.button_editor_play).performClick();
        assertEquals(View.INVISIBLE, e.findViewById(R.id.button_editor_reverse).getVisibility());
        assertFalse(e.findViewById(R.id.spinner_editor_speed).isEnabled());
        assertFalse(e.findViewById(R.id.toggleButton_sound).isEnabled());
        boolean looped = false;
        int last = end;
        // 150 ticks of 33 ms cover about 4950 ms. That is more than one pass over a trim ending
        // between 1 and 3 s, so playback must wrap at least once.
        for (int i = 0; i < 150; i++) {
            idle(33);
            int t = engine().getCurrentPlayTimeTime();
            // One 33 ms tick of slack past the trim end is allowed, since the time is only sampled
            // after each step.
            assertTrue(t <= end + 33);
            // A time lower than the previous sample means playback jumped back to the trim start.
            looped |= t < last;
            last = t;
        }
        assertTrue(looped);

        e.findViewById(R.id.button_editor_play).performClick();
        assertTrue(e.findViewById(R.id.spinner_editor_speed).isEnabled());
        assertEquals(View.VISIBLE, e.findViewById(R.id.button_editor_reverse).getVisibility());
        int stopped = engine().getCurrentPlayTimeTime();
        // Once stopped, 500 ms of looper time must not move the position.
        idle(500);
        assertEquals(stopped, engine().getCurrentPlayTimeTime());
    }

    @Test
    public void reverseStepsBackThroughCacheInsideTrim() throws Exception {
        EditorActivity e = open();
        e.findViewById(R.id.button_editor_reverse).performClick();
        idle(1);
        assertTrue(engine().isCacheSeekMode());
        assertEquals(4000, engine().getCurrentPlayTimeTime());
        // 330 ms is ten 33 ms steps, so from 4000 ms the position must be 4000 - 330 = 3670 ms.
        idle(330);
        assertEquals(4000 - 10 * 33, engine().getCurrentPlayTimeTime());
        assertEquals(View.INVISIBLE, e.findViewById(R.id.button_editor_play).getVisibility());

        // A second tap ends reverse: cache seek mode is left and the position returns to 4000 ms.
        e.findViewById(R.id.button_editor_reverse).performClick();
        idle(40);
        assertFalse(engine().isCacheSeekMode());
        assertEquals(4000, engine().getCurrentPlayTimeTime());
    }

    @Test
    public void timelineSeeksAndShowsMainThumbnailsAndCacheThumbnailsOnLongHold() throws Exception {
        EditorActivity e = open();
        VideoTimeLineView t = e.findViewById(R.id.timelineview_editor);
        // Gives the timeline one second to fill its main thumbnails before they are checked.
        idle(1000);
        assertTrue(thumbnails(t).length > 0);
        for (Bitmap b : thumbnails(t)) assertNotNull(b);

        touch(t, MotionEvent.ACTION_DOWN, t.getWidth() / 2f);
        // A touch at the middle of the timeline of a 4000 ms clip seeks to 2000 ms.
        assertEquals(2000, engine().getCurrentPlayTimeTime());
        // Holding past the long-press timeout puts the engine in cache seek mode and sets the
        // view's viewMode to 1. The thumbnails are then refilled and checked again.
        idle(ViewConfiguration.getLongPressTimeout() + 50);
        assertTrue(engine().isCacheSeekMode());
        assertEquals(1, (int) ReflectionHelpers.getField(t, "viewMode"));
        idle(1000);
        assertTrue(thumbnails(t).length > 0);
        for (Bitmap b : thumbnails(t)) assertNotNull(b);

        // Lifting the finger leaves cache seek mode and sets viewMode back to 0.
        touch(t, MotionEvent.ACTION_UP, t.getWidth() / 2f);
        assertFalse(engine().isCacheSeekMode());
        assertEquals(0, (int) ReflectionHelpers.getField(t, "viewMode"));
    }

    @Test
    public void speedAndSoundRebuildProjectKeepingPosition() throws Exception {
        EditorActivity e = open();
        View bar = e.findViewById(R.id.rangeseekbar_editor);
        // Drags the start thumb from 0 to the middle, so start is the trim start the engine was
        // seeked to.
        touch(bar, MotionEvent.ACTION_DOWN, 0);
        touch(bar, MotionEvent.ACTION_UP, bar.getWidth() / 2f);
        int start = engine().getCurrentPlayTimeTime();

        ((Spinner) e.findViewById(R.id.spinner_editor_speed)).setSelection(7);
        // With item 7, starting play rebuilds the project at 2.0x. The 4000 ms clip lasts 2000 ms
        // and the position becomes start / 2, the same frame.
        e.findViewById(R.id.button_editor_play).performClick();
        assertEquals(2000, engine().getProject().getTotalTime());
        assertEquals(start / 2, engine().getCurrentPlayTimeTime());
        // Stops playback again before the sound toggle.
        e.findViewById(R.id.button_editor_play).performClick();

        int pos = engine().getCurrentPlayTimeTime();
        // Turning sound off rebuilds the clip with audio off, but the position read just before
        // must not change.
        e.findViewById(R.id.toggleButton_sound).performClick();
        nexClip clip = engine().getProject().getClip(0, true);
        assertFalse(clip.getAudioOnOff());
        assertEquals(pos, engine().getCurrentPlayTimeTime());

        // From 2.0x to 0.5x, the same frame lies four times later.
        ((Spinner) e.findViewById(R.id.spinner_editor_speed)).setSelection(1);
        e.findViewById(R.id.button_editor_play).performClick();
        assertEquals(8000, engine().getProject().getTotalTime());
        assertEquals(pos * 4, engine().getCurrentPlayTimeTime());
    }

    @Test
    public void musicIsChosenPreviewedAndCleared() throws Exception {
        File song = new File(app.getFilesDir(), "song.mp3");
        song.createNewFile();
        ContentValues v = new ContentValues();
        v.put(MediaStore.MediaColumns.DATA, song.getPath());
        v.put(MediaStore.MediaColumns.MIME_TYPE, "audio/mpeg");
        Uri uri = app.getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, v);
        // The Robolectric player shadow needs registered media info to accept this source. 60000
        // ms is the song's length.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, uri), new ShadowMediaPlayer.MediaInfo(60000, 0));
        EditorActivity e = open();
        assertTrue(e.findViewById(R.id.button_editor_music_select).isEnabled());

        // The first pass starts with no music, so the picker gets "none" and setting the only song
        // makes it the background. The second pass hands over that song's URI, and setting it
        // again leaves no background music.
        for (String expected : new String[]{uri.toString(), null}) {
            e.findViewById(R.id.button_editor_music_select).performClick();
            Intent pick = shadowOf(e).getNextStartedActivityForResult().intent;
            assertEquals(expected == null ? uri.toString() : "none", pick.getStringExtra("clip_uri"));
            MusicSelectActivity m = Robolectric.buildActivity(MusicSelectActivity.class, pick).setup().get();
            ListView list = m.findViewById(R.id.listview_music);
            // Makes the ListView build its rows so getChildAt returns them.
            shadowOf(list).populateItems();
            assertEquals(1, list.getCount());
            list.performItemClick(list.getChildAt(0), 0, 0);
            // After 1.6 s of preview the row shows 00:01, counting whole seconds only.
            idle(1600);
            shadowOf(list).populateItems();
            assertEquals("00:01", ((TextView) list.getChildAt(0).findViewById(R.id.textView_music_play_time)).getText().toString());

            list.getChildAt(0).findViewById(R.id.button_music_set).performClick();
            assertTrue(m.isFinishing());
            // Delivers the picker's result code and intent back to the editor as its activity
            // result.
            shadowOf(e).receiveResult(pick, shadowOf(m).getResultCode(), shadowOf(m).getResultIntent());
            assertEquals(expected, engine().getProject().getBackgroundMusicPath());
        }
    }

    @Test
    public void saveOpensExportWithLastDirectionAndStateSurvivesRecreation() throws Exception {
        ActivityController<EditorActivity> c = editor(video("clip.mp4", 640, 360, 4000));
        EditorActivity e = c.get();
        int end = trimEndToMiddle(e);
        ((Spinner) e.findViewById(R.id.spinner_editor_speed)).setSelection(5);
        e.findViewById(R.id.toggleButton_sound).performClick();

        // Recreation destroys and rebuilds the activity. The speed item, sound toggle and clip
        // audio set before must come back.
        e = c.recreate().get();
        assertEquals(5, ((Spinner) e.findViewById(R.id.spinner_editor_speed)).getSelectedItemPosition());
        assertFalse(((ToggleButton) e.findViewById(R.id.toggleButton_sound)).isChecked());
        assertFalse(engine().getProject().getClip(0, true).getAudioOnOff());

        e.findViewById(R.id.button_editor_reverse).performClick();
        idle(100);
        e.findViewById(R.id.button_editor_save).performClick();
        Intent export = shadowOf(e).getNextStartedActivity();
        assertEquals(ExportActivity.class.getName(), export.getComponent().getClassName());
        assertTrue(export.getBooleanExtra("reverse", false));
        nexClip clip = engine().getProject().getClip(0, true);
        assertEquals(end, clip.getVideoClipEdit().getEndTrimTime());
        // The trim end from the drag is still on the clip, and speed item 5, chosen before
        // recreation, arrives as speed control 150.
        assertEquals(150, clip.getVideoClipEdit().getSpeedControl());

        e.findViewById(R.id.button_editor_play).performClick();
        e.findViewById(R.id.button_editor_save).performClick();
        // The lookup defaults to true, so the extra must be present and false after play switched
        // the direction back.
        assertFalse(shadowOf(e).getNextStartedActivity().getBooleanExtra("reverse", true));
    }
}
