/*
 * Loads one video into a single-clip editing project and lets the user preview it forwards or in
 * reverse, set a trim range, choose a playback speed, switch the clip's audio on or off and pick
 * background music before exporting. onCreate reads the source from a share intent or a "filelist"
 * extra and rejects unsupported clips. It then either calls initCreate directly or opens the
 * transcoding screen and calls initCreate from onActivityResult. Forward play uses the engine's
 * normal playback, with onTimeChange and onPlayEnd looping it inside the trim range; reverse play
 * collects a seek cache and steps backwards with a Handler. mStartTime, mEndTime, mPlaying and
 * mReverse are shared by the UI listeners, the engine callbacks and the reverse loop.
 */
package com.quavevik.nseditreverse;

import android.content.ClipData;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.Toast;
import android.widget.ToggleButton;

import androidx.appcompat.app.AppCompatActivity;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.lanlaza.nexeditorsdk.nexApplicationConfig;
import com.lanlaza.nexeditorsdk.nexAspectProfile;
import com.lanlaza.nexeditorsdk.nexClip;
import com.lanlaza.nexeditorsdk.nexCrop;
import com.lanlaza.nexeditorsdk.nexEngine;
import com.lanlaza.nexeditorsdk.nexEngineListener;
import com.lanlaza.nexeditorsdk.nexEngineView;
import com.lanlaza.nexeditorsdk.nexProject;
import com.quavevik.components.media.MediaInfoList;
import com.quavevik.components.sdk.ClipChecker;
import com.quavevik.components.ui.RangeSeekBar;
import com.quavevik.components.ui.VideoTimeLineView;

import java.util.ArrayList;

public class EditorActivity
        extends AppCompatActivity implements nexEngineListener {
    private static final String TAG = "EditorActivity";
    /** Engine used for preview and editing */
    private nexEngine mEngine;
    /**
     * The single clip in the project, set in initCreate; thumbnail, speed, trim and audio calls
     * all go through it.
     */
    private nexClip mClip;

    private VideoTimeLineView mTimeLine;
    private RangeSeekBar mRangeSeekBar;
    private nexEngineView engineView;
    private ImageButton btSave;
    private Button btPlay, btReverse;
    private Spinner spSpeed;

    private ToggleButton tbSound;

    /**
     * Set to true when startCollectCache completes; together with loadedMainThumbnails it makes
     * waitTimeMsToLoading return 0 instead of 500.
     */
    private boolean loadedDetailThumbnails = false;
    private boolean loadedMainThumbnails = false;
    /**
     * Cleared in initCreate for projects under 3000 ms. This makes seeks use plain seek and turns
     * off long-hold cache collection and detail thumbnails.
     */
    private boolean isAvailableDetailThumbnail = true;
    /**
     * True while forward or reverse playback runs; the reverse loop checks it on each tick, so
     * clearing it is how reverse play stops.
     */
    private boolean mPlaying = false;
    /**
     * Set once the engine view reports it is available, so onResume and the first seek only run
     * against a ready surface.
     */
    private  boolean isAvailableView;

    /**
     * Trim range in clip milliseconds. An mEndTime of 0 means unset, and initCreate replaces it
     * with the clip's total time.
     */
    private int mStartTime = 0;
    private int mEndTime = 0;
    /**
     * Direction of the playback currently running; playNStop only updates it when starting, and it
     * is only read while mPlaying is true.
     */
    private boolean mReverse = true;
    /**
     * Which of the two play buttons was pressed last; the save button passes it to the export
     * screen as "reverse".
     */
    private boolean mLastCheckedReverse = false;
    private String mClipPath;

    /**
     * Records that the transcoding step has already been handled. mTransCodingUri holds the
     * transcoded output, or is empty when the original is used. Both are saved, so re-creation
     * does not transcode again.
     */
    private boolean mTransCoding = false;
    private String mTransCodingUri = "";

    /**
     * Spinner position, not a percentage; 3 selects 1.0x.
     */
    private int selectedSpeedPosition = 3;
    private boolean sound = true;

    private static final String KEY_SPEED = "keySpeed";
    private static final String KEY_START_TIME = "keyStartTime";
    private static final String KEY_END_TIME = "keyENDTime";
    private static final String KEY_SOUND = "keySound";
    private static final String KEY_TRANS = "keyTRANS";
    private static final String KEY_TRANS_URI = "keyTransUri";

    /**
     * Visibility of the control panel, flipped by tapping the preview.
     */
    boolean bShowUi = true;

    /**
     * Source paths; only the first entry is ever edited.
     */
    private ArrayList<String> m_listfilepath;
    /**
     * Speed percentages, in the same order as the labels in SPEED_LABELS.
     */
    private static final Integer[] SPEED_PERCENTAGES = new Integer[]{
            25, 50, 75, 100, 125, 150, 175, 200};

    private static final String[] SPEED_LABELS = new String[]{
            "0.25x", "0.5x", "0.75x", "1.0x", "1.25x", "1.5x", "1.75x", "2.0x"};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_editor);

        //restore previous state
        if (savedInstanceState != null) {
            // Restores what onSaveInstanceState wrote. A restored non-zero mEndTime keeps the
            // user's trim end instead of the full clip length.
            selectedSpeedPosition =savedInstanceState.getInt(KEY_SPEED);
            mStartTime =savedInstanceState.getInt(KEY_START_TIME);
            mEndTime =savedInstanceState.getInt(KEY_END_TIME);
            sound =savedInstanceState.getBoolean(KEY_SOUND);

            mTransCoding =savedInstanceState.getBoolean(KEY_TRANS);
            mTransCodingUri =savedInstanceState.getString(KEY_TRANS_URI);
            Log.d(TAG, "selcetedSpeed="+ selectedSpeedPosition +", mStartTime="+ mStartTime +", mEndTime="+ mEndTime);
        }

        ApplicationConfig.getApplicationInstance().addFlowWeight(100);

        mTimeLine = (VideoTimeLineView)findViewById(R.id.timelineview_editor);
        mRangeSeekBar = (RangeSeekBar)findViewById(R.id.rangeseekbar_editor);
        engineView = (nexEngineView)findViewById(R.id.nexengineview_editor);
        btSave = (ImageButton) findViewById(R.id.button_editor_save);
        btPlay = (Button)findViewById(R.id.button_editor_play);
        btReverse = (Button)findViewById(R.id.button_editor_reverse);
        spSpeed = (Spinner)findViewById(R.id.spinner_editor_speed);
        tbSound = (ToggleButton) findViewById(R.id.toggleButton_sound);


        m_listfilepath = new ArrayList<>();
        Intent intent = getIntent();
        String action = intent.getAction();
        // A share intent contributes only its first ClipData item. Otherwise the list comes from
        // the "filelist" extra, which may be null.
        if(Intent.ACTION_SEND.equals(action)) {
            ClipData clipData = intent.getClipData();
            if (clipData != null && clipData.getItemCount() > 0) {
                Uri iUri = clipData.getItemAt(0).getUri();
                m_listfilepath.add(iUri.toString());
            }
        }else m_listfilepath = intent.getStringArrayListExtra("filelist");

        // Both a null list and an empty list end the screen with the not-found message before any
        // engine setup.
        if (m_listfilepath == null) {
            Toast.makeText(getApplicationContext(), R.string.msg_not_found, Toast.LENGTH_LONG).show();
            finish();
            return;
        } else {
            if (m_listfilepath.size() == 0){
                Toast.makeText(getApplicationContext(), R.string.msg_not_found, Toast.LENGTH_LONG).show();
                finish();
                return;
            }
        }

        // transcoding was ignored for this source: skip the clip checks
        boolean skipClipChecks = false;
        // This branch only runs after a restore following a transcoding round. A URI of at most
        // one character, such as the empty string stored when the original was kept, means the
        // source is used as is and the checks are skipped. A longer URI is the transcoded file.
        if (mTransCoding) {
            if (mTransCodingUri.length() <= 1) {
                mClipPath = m_listfilepath.get(0);
                skipClipChecks = true;
            } else
                mClipPath = mTransCodingUri;
        } else
            mClipPath = m_listfilepath.get(0);

        nexClip clip = null;
        boolean needTransCoding = false;

        if (skipClipChecks) {
            clip = new nexClip(mClipPath, false);
        }
        else {
            // getSupportedClip returns null for a source it cannot open, which ends the screen.
            clip = nexClip.getSupportedClip(mClipPath, false);
            if (clip == null) {
                Toast.makeText(getApplicationContext(), R.string.msg_not_supported, Toast.LENGTH_LONG).show();
                finish();
                return;
            }
            // 4: video clip
            if (clip.getClipType() != 4) {
                Toast.makeText(getApplicationContext(), R.string.msg_not_supported, Toast.LENGTH_LONG).show();
                finish();
                return;
            }

            // States 1, 2 and 3 each show their own message and finish; state 4 asks for
            // transcoding. Any other state goes straight to initCreate.
            int state = ClipChecker.getReturn(ClipChecker.check(clip));

            if(state == 1) {
                Toast.makeText(getApplicationContext(), R.string.msg_not_supported, Toast.LENGTH_LONG).show();
                finish();
                return;
            } else if(state == 2) {
                Toast.makeText(getApplicationContext(), R.string.msg_high_content, Toast.LENGTH_LONG).show();
                finish();
                return;
            } else if(state == 3) {
                Toast.makeText(getApplicationContext(), R.string.msg_fail_duration, Toast.LENGTH_LONG).show();
                finish();
                return;
            } else if(state == 4) {
                needTransCoding = true;
            }
        }


        // With transcoding, initCreate is deferred until onActivityResult receives request code
        // 100, so mEngine stays null until then.
        if (needTransCoding) {
            Intent tintent = new Intent(getBaseContext(), TransCodingActivity.class);
            tintent.putExtra("TrUri", mClipPath);
            startActivityForResult(tintent, 100);
        } else initCreate(clip);

        ImageButton button_editor_back = (ImageButton)findViewById(R.id.button_editor_back);
        button_editor_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        // Sends the current background music path, or "none", to the music screen; request code
        // 200 handles the answer. This relies on initCreate having already set mEngine.
        Button button_editor_music_select = (Button)findViewById(R.id.button_editor_music_select);
        button_editor_music_select.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getBaseContext(), MusicSelectActivity.class);
                String bgmPath = mEngine.getProject().getBackgroundMusicPath();
                if (bgmPath != null) {
                    intent.putExtra("clip_uri", bgmPath);
                } else {
                    intent.putExtra("clip_uri", "none");
                }
                startActivityForResult(intent, 200);
            }
        });
        // Music selection is disabled when the device has no audio.
        if (MediaInfoList.getInstance(getApplicationContext()).getAudioCount() <= 0) {
            button_editor_music_select.setEnabled(false);
        }
    }

    /**
     * Builds the one-clip project, binds it to the shared engine and the preview view, and wires
     * up every editing listener. It repeats the type check because clips built after transcoding
     * skip getSupportedClip.
     */
    void initCreate(nexClip clip) {
        // 4: video clip
        if (clip.getClipType() != 4) {
            Toast.makeText(getApplicationContext(), R.string.msg_not_supported, Toast.LENGTH_LONG).show();
            finish();
            return;
        }

        nexProject project = new nexProject();

        // For example, a 10000 ms clip with no restored trim gets the range 0 to 10000.
        if (mEndTime == 0)
            mEndTime = clip.getTotalTime();

        mClip = clip;
        // Thumbnails load asynchronously; onGetMainThumbnail returns null until this listener sets
        // loadedMainThumbnails.
        mClip.loadVideoClipThumbnails(new nexClip.OnLoadVideoClipThumbnailListener() {
            @Override
            public void onLoadThumbnailResult(int result) {
                FirebaseCrashlytics.getInstance().setCustomKey("getThumb", "onLoadThumbnailResult="+ result +",type="+ mClip.getClipType());
                loadedMainThumbnails = true;
            }
        });

        // For 90 or 270 degree metadata the width and height are swapped so the aspect profile
        // matches the upright picture; a 1920x1080 clip rotated 90 becomes 1080x1920.
        int rotate = clip.getRotateInMeta();
        int w = clip.getWidth();
        int h = clip.getHeight();
        if(rotate==90 || rotate==270) {
            int tmp = w;
            w = h;
            h = tmp;
            nexApplicationConfig.setAspectProfile(new nexAspectProfile(w, h));
            Log.d(TAG, "Port Mode=" + w + " X " + h);
        } else {
            nexApplicationConfig.setAspectProfile(new nexAspectProfile(w, h));
            Log.d(TAG, "Land Mode=" + w + " X " + h);
        }


        // The engine is shared through the application config, and updateScreenMode runs after the
        // aspect profile has been set so it picks up the new profile.
        mEngine = ApplicationConfig.getApplicationInstance().getEngine();

        mEngine.updateScreenMode();

        // 프로젝트에 클립을 추가한다.
        project.add(clip);
        // Applies the metadata rotation to the clip; onGetMainThumbnail later reads it back
        // through getRotateDegree.
        clip.setRotateDegree(clip.getRotateInMeta());
        /** clip의 rotate 정보를 세팅해 주고
         */
        /** clip의 이미지 Crop 정보를 세팅해 주고
         */
        clip.getCrop().randomizeStartEndPosition(false, nexCrop.CropMode.FIT);
        /** clip의 볼륨 정보를 세팅해 주고
         */
        mClip.setAudioOnOff(sound);

        // The project, view and event handler are attached before updateProject, so the engine has
        // all three when it loads the project.
        mEngine.setProject(project);
        /** nexEngineView 연결하고
         */
        mEngine.setView(engineView);
        // Set the event handler for the engine
        mEngine.setEventHandler(this);
        /** 엔진에 적용한다.
         */
        mEngine.updateProject();

        // Besides disabling detail thumbnails, this makes every seek below a plain seek and turns
        // long-hold cache collection into a no-op.
        if (project.getTotalTime() < 3000) {
            // 3초 미만 클립은 상세 섬네일을 쓰지 않는다
            isAvailableDetailThumbnail = false;
        }


        // Set the range values
        mRangeSeekBar.setRangeValues(0, mClip.getTotalTime(), 1000);

        //처음엔 선택한 원래대로 선택 해 놓는다.
        if (project.getTotalClipCount(true) == 1) {
            // With a single clip the restored trim is shown; otherwise the selection is taken from
            // the project times of the clip at index 1.
            mRangeSeekBar.setSelectedMinValue(mStartTime);
            mRangeSeekBar.setSelectedMaxValue(mEndTime);
        } else {
            mRangeSeekBar.setSelectedMinValue(project.getClip(1, true).getProjectStartTime());
            mRangeSeekBar.setSelectedMaxValue(project.getClip(1, true).getProjectEndTime());
        }

        mRangeSeekBar.setEnabled(true);
        mRangeSeekBar.setNotifyWhileDragging(true);
        mRangeSeekBar.setOnRangeSeekBarChangeListener(new RangeSeekBar.OnRangeSeekBarChangeListener() {
            @Override
            public void onRangeSeekBarValuesChanged(RangeSeekBar bar, boolean moveStart, Object minValue, Object maxValue) {
                int minTime = (int) minValue;
                int maxTime = (int) maxValue;

                // Previews whichever thumb is being dragged, so moving the start shows the first
                // kept frame and moving the end shows the last.
                int seekTime = moveStart ? minTime : maxTime;
                // While dragging with detail thumbnails available, seekIDRorI is used; the exact
                // seek happens in onRangeSeekBarStop.
                if (isAvailableDetailThumbnail) mEngine.seekIDRorI(seekTime);
                else mEngine.seek(seekTime);
                mTimeLine.setCurrentPlayTime(seekTime);
                mTimeLine.setStartTrimTime(minTime);
                mTimeLine.setEndTrimTime(maxTime);

                mStartTime = minTime;
                mEndTime = maxTime;
            }

            @Override
            public void onRangeSeekBarStop(RangeSeekBar bar, boolean moveStart, Object minValue, Object maxValue) {
                int minTime = (int) minValue;
                int maxTime = (int) maxValue;

                int seekTime = moveStart ? minTime : maxTime;
                mTimeLine.setCurrentPlayTime(seekTime);
                mTimeLine.setStartTrimTime(minTime);
                mTimeLine.setEndTrimTime(maxTime);

                mStartTime = minTime;
                mEndTime = maxTime;
                // On release, an exact seek lands the preview on the final thumb position.
                mEngine.seek(seekTime);
                ApplicationConfig.getApplicationInstance().addFlowWeight(1);
            }
        });


        mTimeLine.setTotalPlayTime(mEngine.getProject().getTotalTime());
        mTimeLine.setCurrentPlayTime(mStartTime);
        mTimeLine.setStartTrimTime(mStartTime);
        mTimeLine.setEndTrimTime(mEndTime);
        mTimeLine.setVideoTimeLineViewChangeListener(new VideoTimeLineView.VideoTimeLineViewChangeListener() {
            @Override
            public void onProgressChanged(int progressValue, float progressValueRatio, int progressValueTime, boolean fromUser) {
                // Only user-driven changes seek the engine; updates pushed by playback through
                // setCurrentPlayTime don't feed back into seeks.
                if (fromUser) {
                    if (isAvailableDetailThumbnail) {
                        // seek to IDR or I
                        if (mEngine.isCacheSeekMode())
                            mEngine.seekFromCache(progressValueTime);
                        else
                            mEngine.seekIDRorI(progressValueTime);
                    } else {
                        mEngine.seek(progressValueTime);
                    }
                    mRangeSeekBar.setIndicateMarkValue(progressValueTime);
                }
            }
            @Override
            public void onStartTrackingTouch(int progressValue, float progressValueRatio, int progressValueTime) {
            }
            @Override
            public void onStopTrackingTouch(int progressValue, float progressValueRatio, int progressValueTime) {
                // On release in cache mode, collection stops at the released time and the timeline
                // returns to view mode 0. Outside cache mode, an exact seek is done and touch
                // moves are accepted again.
                if (isAvailableDetailThumbnail) {
                    if (mEngine.isCacheSeekMode()) {
                        loadedDetailThumbnails = false;
                        mEngine.stopCollectCache(progressValueTime);
                        mTimeLine.setViewMode(0);
                    } else {
                        // seek
                        mEngine.seek(progressValueTime);
                        mTimeLine.setIgnoreTouchMoveEvent(false);
                    }
                }
            }
            @Override
            public void onLongHoldTouch(int progressValue, float progressValueRatio, int progressValueTime) {
                // A long hold starts collecting the seek cache at the held time and ignores touch
                // moves until it completes. On result 0 in cache mode, the timeline switches to
                // view mode 1, which is when onGetDetailThumbnail returns cached frames.
                if (isAvailableDetailThumbnail) {
                    loadedDetailThumbnails = false;
                    mTimeLine.setIgnoreTouchMoveEvent(true);
                    mEngine.startCollectCache(progressValueTime, new nexEngine.OnCompletionListener() {
                        @Override
                        public void onComplete(int result) {
                            Log.d(TAG, "startCollectCache onComplete="+result);
                            loadedDetailThumbnails = true;
                            mTimeLine.setIgnoreTouchMoveEvent(false);
                            if (result == 0) {
                                if (mEngine.isCacheSeekMode())
                                    mTimeLine.setViewMode(1);
                            }
                            ApplicationConfig.getApplicationInstance().addFlowWeight(1);
                        }
                    });
                }
            }
        });

        mTimeLine.setVideoTimeLineViewCallbacks(new VideoTimeLineView.VideoTimeLineViewCallbacks() {
            @Override
            public int waitTimeMsToLoading() {
                // Returns 0 once the thumbnail set for the current mode is ready; otherwise the
                // timeline is told to wait 500 ms.
                if (mEngine.isCacheSeekMode()) {
                    if (loadedDetailThumbnails)
                        return 0;
                } else {
                    if (loadedMainThumbnails)
                        return 0;
                }
                return 500;
            }

            @Override
            public Bitmap onGetMainThumbnail(int timeMs) {
                if (mEngine == null || mEngine.isCacheSeekMode())
                    return null;

                if (loadedMainThumbnails==false)
                    return null;

                // Maps project time to a clip index and a clip-local position; with this
                // single-clip project a valid index is 0.
                int idx = mEngine.getProject().getClipPosition(timeMs);
                if (idx < 0)
                    return null;


                int rotateDegree = 0;
                nexClip clip = mEngine.getProject().getClip(idx, true);
                rotateDegree = clip.getRotateDegree();

                int position = mEngine.getProject().getProjectTime2ClipTimePosition(idx, timeMs);
                return mClip.getVideoClipTimeLineThumbnail(rotateDegree, position, false, false);
            }

            @Override
            public Bitmap onGetDetailThumbnail(int time) {
                // Detail thumbnails come only from the engine's seek cache, rotated like the clip.
                if (isAvailableDetailThumbnail) {
                    if (mEngine != null && mEngine.isCacheSeekMode()) {
                        int rotateDegree = mClip.getRotateDegree();
                        return mEngine.getThumbnailCache(time, rotateDegree);
                    }
                }
                return null;
            }

        });
        /**
         *   set listener for nexEngineView
         */
        engineView.setListener(new nexEngineView.NexViewListener() {
            @Override
            public void onEngineViewAvailable(int w, int h)
            {
                // The first availability shows the trim start. The flag stops repeat callbacks
                // from seeking again until the view is destroyed.
                if (!isAvailableView) {
                    isAvailableView = true;
                    mEngine.seek(mStartTime);
                }
            }
            @Override
            public void onEngineViewSizeChanged(int w, int h) {

            }

            @Override
            public void onEngineViewDestroyed() {
                isAvailableView = false;
            }
        });
        engineView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                toggleShowUi();
            }
        });
        btSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Playback stops first, then speed and trim are written into the clip, so the
                // export screen receives the edited project.
                stop();
                exportProject();
                Intent intent = new Intent(getBaseContext(), ExportActivity.class);
                intent.putExtra("reverse", mLastCheckedReverse);
                startActivity(intent);
            }
        });
        btPlay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The direction is recorded before playNStop, so a later save exports in the
                // direction last chosen, even if this press stopped playback.
                mLastCheckedReverse = false;
                playNStop(false);
                updateUI();
                ApplicationConfig.getApplicationInstance().addFlowWeight(1);
            }
        });
        btReverse.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mLastCheckedReverse = true;
                playNStop(true);
                updateUI();
                ApplicationConfig.getApplicationInstance().addFlowWeight(1);
            }
        });

        // The adapter shows SPEED_LABELS, so each spinner position indexes SPEED_PERCENTAGES in
        // getSpeed.
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this.getApplicationContext(),
                R.layout.spinner_speed_item, SPEED_LABELS);
        spSpeed.setAdapter(adapter);
        spSpeed.setSelection(selectedSpeedPosition);

        tbSound.setChecked(sound);
        tbSound.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ApplicationConfig.getApplicationInstance().addFlowWeight(1);
                // In both branches the play time is read before updateProject and then sought back
                // to, so changing audio keeps the preview at the same frame.
                if (tbSound.isChecked()) {
                    tbSound.setBackground(getDrawable(R.drawable.ic_sound_on_3224));
                    int curtime = mEngine.getCurrentPlayTimeTime();
                    mClip.setAudioOnOff(true);
                    mEngine.updateProject();
                    mEngine.seek(curtime);
                } else {
                    tbSound.setBackground(getDrawable(R.drawable.ic_speak_off));
                    int curtime = mEngine.getCurrentPlayTimeTime();
                    mClip.setAudioOnOff(false);
                    mEngine.updateProject();
                    mEngine.seek(curtime);
                }
            }
        });
    }

    /**
     * Hides the control panel with INVISIBLE rather than GONE, so the layout keeps its space.
     */
    void toggleShowUi() {
        if (bShowUi) {
            bShowUi = false;
            findViewById(R.id.linearlayout_control).setVisibility(View.INVISIBLE);
        } else {
            bShowUi = true;
            findViewById(R.id.linearlayout_control).setVisibility(View.VISIBLE);
        }
    }

    /**
     * First resets both buttons to their idle look. While playing, it hides the button for the
     * other direction, shows pause on the active one and disables the trim, timeline, speed and
     * sound controls so they can't change mid-play.
     */
    void updateUI() {
        btPlay.setVisibility(View.VISIBLE);
        btReverse.setVisibility(View.VISIBLE);
        mTimeLine.setEnabled(true);
        mRangeSeekBar.setEnabled(true);
        btPlay.setBackgroundResource(R.drawable.ic_play);
        btReverse.setBackgroundResource(R.drawable.ic_reverse_play);
        spSpeed.setEnabled(true);
        tbSound.setEnabled(true);
        if (mPlaying) {
            if (mReverse) {
                btPlay.setVisibility(View.INVISIBLE);
                btReverse.setBackgroundResource(R.drawable.ic_pause);
            } else {
                btReverse.setVisibility(View.INVISIBLE);
                btPlay.setBackgroundResource(R.drawable.ic_pause);
            }
            mTimeLine.setEnabled(false);
            mRangeSeekBar.setEnabled(false);
            spSpeed.setEnabled(false);
            tbSound.setEnabled(false);
        }
    }

    int getSpeed() {
        int item = spSpeed.getSelectedItemPosition();
        // A spinner position indexes SPEED_PERCENTAGES, which runs parallel to SPEED_LABELS. Position 3 gives
        // 100, which is 1.0x.
        return SPEED_PERCENTAGES[item];
    }
    /**
     * Runs before forward play and only acts when the spinner speed differs from the clip's speed.
     * The current position is rescaled by old over new speed, so 4000 ms at 100 becomes a seek to
     * 2000 ms at 200.
     */
    void resolveProject() {
        int old_speed = mClip.getVideoClipEdit().getSpeedControl();
        int speed = getSpeed();
        if (old_speed != speed) {
            int curtime = mEngine.getCurrentPlayTimeTime();
            mClip.getVideoClipEdit().setSpeedControl(speed);
            mEngine.updateProject();
            mEngine.seek((int)(curtime * (float) old_speed / speed));
        }
    }
    /**
     * Runs before reverse play so that the cache and the trim times are in unscaled clip time.
     * Resetting to speed 100 and clearing the trim to the full clip both happen only when the
     * speed is not already 100.
     */
    void rollbackProject() {
        int old_speed = mClip.getVideoClipEdit().getSpeedControl();
        int speed = 100; // normal speed
        if (old_speed != speed) {
            mClip.getVideoClipEdit().setSpeedControl(speed);
            int totalTime = mClip.getTotalTime();
            mClip.getVideoClipEdit().setTrim(0, totalTime);
            mEngine.updateProject();
            mEngine.seek(mStartTime);
        }
    }
    /**
     * Writes the chosen speed and trim into the clip and refreshes the engine; the save button
     * calls this before opening the export screen.
     */
    void exportProject() {
        int speed = getSpeed();
        mClip.getVideoClipEdit().setSpeedControl(speed);
        mClip.getVideoClipEdit().setTrim(mStartTime, mEndTime);
        mEngine.updateProject();
    }

    /**
     * While playing, any press stops the running direction regardless of the argument; otherwise
     * it starts the requested direction and records it in mReverse.
     */
    void playNStop(boolean reverse) {
        if (mPlaying) {
            if (mReverse)
                reverseStop();
            else {
                mEngine.stop();
                mPlaying = false;
            }
        } else {
            if (reverse) {
                rollbackProject();
                reversePlay();
            } else {
                resolveProject();
                mEngine.resume();
                mPlaying = true;
            }
            mReverse = reverse;
        }
    }
    /**
     * Used by save and onPause; the UI is only refreshed when something was actually playing.
     */
    void stop() {
        if (mPlaying) {
            if (mReverse)
                reverseStop();
            else {
                mEngine.stop();
                mPlaying = false;
            }
            updateUI();
        }
    }

    /**
     * Blocks repeated rewind calls from onTimeChange while the asynchronous engine stop is still
     * pending.
     */
    boolean isRewind = false;
    /** True from startCollectCache in reversePlay until its completion, which starts the loop. */
    private boolean reverseCollecting = false;
    /**
     * Outside cache mode, collects the cache from the current time. On result 0 each tick steps
     * back speed*33/100 ms, so 2.0x gives 66 ms and 0.5x gives 16 ms (16.5 truncated); any other
     * result clears mPlaying.
     */
    void reversePlay() {
        if (!mPlaying) {
            mPlaying = true;
            if (!mEngine.isCacheSeekMode()) {
                int curtime = mEngine.getCurrentPlayTimeTime();
                reverseCollecting = true;
                mEngine.startCollectCache(curtime, new nexEngine.OnCompletionListener() {
                    @Override
                    public void onComplete(int result) {
                        reverseCollecting = false;
                        if(result == 0) {
                            int speed = getSpeed();
                            reverseStepMs = (int)(speed * 33f / 100f);
                            mHandler.sendEmptyMessageDelayed(0, 0);
                        } else
                            mPlaying = false;
                    }
                });
            } else if (!reverseCollecting && !mHandler.hasMessages(0)) {
                // Still in cache-seek mode with no reverse loop, running or about to start, to
                // pick up the flag.
                mPlaying = false;
                Log.d(TAG, "reversePlay fail!");
            }
        }
    }

    /**
     * Only clears the flag; the Handler's next tick sees it and stops cache collection.
     */
    void reverseStop() {
        if (mPlaying) {
            mPlaying = false;
        }
    }


    /**
     * Default step, replaced each time reverse collection succeeds.
     */
    private int reverseStepMs = 33;
    // Steps playback backwards through the seek cache, wrapping to the trim end.
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Each tick steps back and wraps to the trim end when it passes the start. With a
            // start of 1000, a tick at 1020 and a 33 ms step gives 987, so it jumps to mEndTime.
            if (mPlaying) {
                int seekTime = mEngine.getCurrentPlayTimeTime();
                seekTime -= reverseStepMs;
                if (seekTime < 0 || seekTime < mStartTime)
                    seekTime = mEndTime;

                mEngine.seekFromCache(seekTime);

                mRangeSeekBar.setIndicateMarkValue(seekTime);
                mTimeLine.setCurrentPlayTime(seekTime);

                // Reposts itself every 33 ms, so the chosen speed only changes the step size, not
                // the tick rate.
                mHandler.sendEmptyMessageDelayed(0, 33);
            } else {
                // Once stopped, the loop ends without reposting and collection stops at mEndTime.
                if (mEngine.isCacheSeekMode())
                    mEngine.stopCollectCache(mEndTime);
            }
        }
    };
    
    /**
     * Called from onTimeChange when forward play passes the trim end. After the asynchronous stop,
     * it seeks to the trim start in project time and resumes; at speed 150 a start of 3000 ms
     * becomes 2000.
     */
    void rewind() {
        if (mPlaying && !isRewind) {
            isRewind = true;
            mEngine.stop(new nexEngine.OnCompletionListener() {
                @Override
                public void onComplete(int result) {
                    int seekTime = mStartTime;
                    if (mClip.getVideoClipEdit().getSpeedControl() != 100)
                        seekTime = (int)(mStartTime * 100f / mClip.getVideoClipEdit().getSpeedControl());
                    mEngine.seek(seekTime);
                    mEngine.resume();
                    isRewind = false;
                }
            });
        }
    }
    
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The spinner position is saved, not the percentage, to match how onCreate restores
        // selectedSpeedPosition.
        outState.putInt(KEY_SPEED, spSpeed.getSelectedItemPosition());
        outState.putInt(KEY_START_TIME, mStartTime);
        outState.putInt(KEY_END_TIME, mEndTime);
        outState.putBoolean(KEY_SOUND, tbSound.isChecked());
        outState.putBoolean(KEY_TRANS, mTransCoding);
        // A null URI is saved as empty, which onCreate treats as "use the original source".
        if (mTransCodingUri == null)
            outState.putString(KEY_TRANS_URI, "");
        else
            outState.putString(KEY_TRANS_URI, mTransCodingUri);
    }

    @Override
    protected void onResume() {
        // The engine is shared, so the handler is re-registered on each resume; mEngine is still
        // null while transcoding is pending.
        if (mEngine != null)
            mEngine.setEventHandler(this);
        if(isAvailableView)
            mEngine.seek(mStartTime);

        super.onResume();
    }

    @Override
    protected void onPause() {
        // Stopping here also ends the reverse loop, because it clears mPlaying.
        stop();
        super.onPause();
    }

    /**
     * Engine callbacks that this screen doesn't act on are left empty.
     */
    @Override
    public void onCheckDirectExport(int result) {

    }

    @Override
    public void onClipInfoDone() {

    }

    @Override
    public void onEncodingProgress(int percent) {

    }

    @Override
    public void onEncodingDone(boolean isError, int errorCode) { Log.d(TAG, "onEncodingDone="+isError+", err="+errorCode); }

    @Override
    public void onExportingThumbnail(Object thumbnail) {

    }

    @Override
    public void onExportingThumbnailFail(int thumbseq) {

    }

    @Override
    public void onFastPreviewStartDone(int resultCode, int seq, int expectedTime) {

    }

    @Override
    public void onFastPreviewStopDone(int resultCode) {

    }

    @Override
    public void onFastPreviewTimeDone(int seq) {

    }

    @Override
    public void onPlayEnd() {
        //when reach end
        Log.d(TAG, "onPlayEnd="+mPlaying);
        // Loops forward play: the seek uses the trim start converted to project time, while the
        // timeline and range bar are given the clip-time start.
        if (mPlaying) {
            mEngine.stop();
            int seekTime = mStartTime;
            if (mClip.getVideoClipEdit().getSpeedControl() != 100)
                seekTime = (int)(mStartTime * 100f / mClip.getVideoClipEdit().getSpeedControl());
            mTimeLine.setCurrentPlayTime(mStartTime);
            mRangeSeekBar.setIndicateMarkValue(mStartTime);
            mEngine.seek(seekTime);
            mEngine.resume();
        }
    }

    @Override
    protected void onDestroy() {
        ApplicationConfig.getApplicationInstance().releaseAPP();
        super.onDestroy();
    }

    @Override
    public void onPlayFail(int reason, int err) {

    }

    @Override
    public void onPlayStart() {

    }

    @Override
    public void onPreviewPeakMeter(int ch, int levelL, int levelR) {

    }

    @Override
    public void onProgressThumbnailCaching(int progress, int max) {

    }

    @Override
    public void onSeekStateChanged(boolean isSeeking) {

    }

    @Override
    public void onSetTimeDone(int time) {

    }

    @Override
    public void onSetTimeFail(int err) {

    }

    @Override
    public void onSetTimeIgnored() {

    }

    @Override
    public void onStateChange(int oldState, int newState) {

    }

    @Override
    public void onTimeChange(int time) {
        //rewind once playback passes the trim end
        int timePosition = mEngine.getProject().getProjectTime2ClipTimePosition(0, time);
        mTimeLine.setCurrentPlayTime(timePosition);
        mRangeSeekBar.setIndicateMarkValue(timePosition);
        if (timePosition >= mEndTime)
            rewind();
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.d(TAG, String.format("onActivityResult(%d %d)", requestCode, resultCode));
        // Transcoding result: a missing TrCode counts as 2 and finishes. Status 0 edits the
        // transcoded file; status 3 keeps the original and stores an empty URI so a re-creation
        // skips the checks. Any other status or a cancel finishes.
        if (requestCode == 100) {
            if (resultCode == RESULT_OK) {
                int status = data.getIntExtra("TrCode", 2);
                Log.d(TAG, "transcode result code=" + status);

                if (status == 0) {
                    mTransCodingUri = data.getStringExtra("TrUri");
                    nexClip clip = new nexClip(mTransCodingUri, false);
                    mTransCoding = true;
                    initCreate(clip);
                    engineView.requestLayout();
                } else if (status == 3) {
                    mTransCoding = true;
                    mTransCodingUri = "";
                    nexClip clip = new nexClip(mClipPath, false);
                    initCreate(clip);
                    engineView.requestLayout();
                } else
                    finish();
            } else
                finish();
        } else if (requestCode == 200) {
            if(resultCode == RESULT_OK) {
                String bgmPath = data.getStringExtra("clip_uri");
                Log.d(TAG, "set BGM="+bgmPath);
                if (bgmPath.compareTo("none") == 0)
                    mEngine.getProject().setBackgroundMusicPath(null);
                else {
                    mEngine.getProject().setBackgroundMusicPath(bgmPath);
                }
                mEngine.updateProject();

            }
        }
    }
}
