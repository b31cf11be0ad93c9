/*
 * Drives the export screen for a one-clip project held by the shared engine. It reads clip 0 to
 * build an export configuration, lets the user pick direction, sound and a watermark, then runs
 * the export and plays back the result. A State field sets the order: IDLE during a five-second
 * countdown, READY once saving is allowed, EXPORTING after save(), and EXPORTED or ERROR once the
 * engine reports through onEncodingDone. updateUI redraws the layouts from that state, and the
 * back button, the system back key and the stop dialog all branch on it. rollbackProject resets
 * the clip trim and removes the watermark when leaving from READY, on the single-pass completion
 * path, and whenever updateUI sees ERROR.
 */
package com.quavevik.nseditreverse;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import com.google.android.ads.nativetemplates.TemplateView;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.formats.UnifiedNativeAd;
import com.lanlaza.nexeditorsdk.nexClip;
import com.lanlaza.nexeditorsdk.nexEngine;
import com.lanlaza.nexeditorsdk.nexEngineListener;
import com.lanlaza.nexeditorsdk.nexOverlayImage;
import com.lanlaza.nexeditorsdk.nexOverlayItem;
import com.quavevik.components.sdk.DeviceProfile;
import com.quavevik.components.sdk.ExportMethod;


/**
 * Registers itself as the engine's event listener, so encoding progress and completion arrive
 * here. It is also the click handler for the save, delete, share and play buttons.
 */
public class ExportActivity extends Activity implements nexEngineListener, View.OnClickListener {
    ImageView IVForward;
    ImageView IVBackward;
    ImageView IVSoundOn;
    ImageView IVSoundOff;
    ProgressBar progressBar;
    CheckBox cbWM;
    Button btSave;
    Button btDelete;
    Button btShare;
    Button btPlay;
    Switch swDirection;
    Switch swSound;
    TextView textViewDebug;

    LinearLayout exportSettingLayout;
    LinearLayout exportEndLayout;

    TemplateView template;

    VideoView videoView;

    private nexEngine mEngine;
    ExportMethod mExportConfig;
    /**
     * Becomes true once the VideoView has prepared the exported file; play, pause and stop calls
     * are made only after that.
     */
    boolean prepared = false;
    /**
     * Holds the id of the overlay added by setWM(true), which setWM(false) uses to remove it; it
     * is 0 after clearing.
     */
    int watermarkOverlayId;
    /**
     * IDLE moves to READY when the countdown ends, READY to EXPORTING in save(), then to EXPORTED
     * or ERROR from the runExport result or from onEncodingDone.
     */
    private enum State {IDLE, READY, EXPORTING, EXPORTED, ERROR};
    State state = State.IDLE;
    private InterstitialAd mInterstitialAd;

    // Counts down the seconds before the save button becomes usable
    private Handler mHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            // msg.what carries the seconds left rather than a message kind, so each delayed
            // message both shows and lowers the count. Starting from 5, messages 5, 4, 3, 2, 1 and
            // 0 arrive one second apart, and at 0 the button is enabled about five seconds after
            // onCreate.
            int time = msg.what;
            btSave.setText(time + " sec");
            if( time<=0 ){
                btSave.setEnabled(true);
                state = State.READY;
                btSave.setText(R.string.save);
            }else {
                time--;
                mHandler.sendEmptyMessageDelayed(time, 1000);
            }
        }
    };

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.button_export:
                // Saving only proceeds in READY, so taps during the countdown or during an export
                // do nothing.
                if( state ==State.READY ){
                    ApplicationConfig.getApplicationInstance().addFlowWeight(100);
                    save();
                }else if( state ==State.EXPORTED ){

                }
                break;
            case R.id.button_delete:
                if( prepared ) {
                    if (videoView.isPlaying()) {
                        videoView.stopPlayback();
                    }
                }
                // Removes the exported output through the content resolver before closing the
                // screen.
                Uri mUri = mExportConfig.getOutputUrl();
                getApplicationContext().getContentResolver().delete(mUri, null, null);
                ApplicationConfig.getApplicationInstance().addFlowWeight(1);
                finish();
                break;
            case R.id.button_share:
                // Playback is paused rather than stopped, and the play button is shown so the user
                // can resume it later.
                if( prepared ) {
                    if (videoView.isPlaying()) {
                        videoView.pause();
                        btPlay.setVisibility(View.VISIBLE);
                    }
                }
                share(mExportConfig.getOutputUrl());
                ApplicationConfig.getApplicationInstance().addFlowWeight(1);
                break;
            case R.id.button_export_end_play:
                if( prepared ) {
                    if( !videoView.isPlaying() ) {
                        btPlay.setVisibility(View.INVISIBLE);
                        videoView.start();
                    }
                }
                ApplicationConfig.getApplicationInstance().addFlowWeight(1);
                break;

            default:
                break;
        }
    }

    /**
     * Highlights the chosen direction by drawing its icon fully opaque (alpha 255) and dimming the
     * other to 50 of 255; a checked switch means reverse.
     */
    void setCheckDirection( boolean reverse){
        if( reverse ){
            IVBackward.getDrawable().setAlpha(255);
            IVForward.getDrawable().setAlpha(50);
        }else{
            IVBackward.getDrawable().setAlpha(50);
            IVForward.getDrawable().setAlpha(255);
        }
    }

    /**
     * Uses the same highlighting as setCheckDirection, applied to the sound-on and sound-off
     * icons.
     */
    void setCheckSound( boolean on ){
        if( on ){
            IVSoundOn.getDrawable().setAlpha(255);
            IVSoundOff.getDrawable().setAlpha(50);
        }else{
            IVSoundOn.getDrawable().setAlpha(50);
            IVSoundOff.getDrawable().setAlpha(255);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(R.layout.activity_export);

        IVForward = (ImageView)findViewById(R.id.imageView_export_forward);
        IVBackward = (ImageView)findViewById(R.id.imageView_export_reverse);
        IVSoundOn = (ImageView)findViewById(R.id.imageView_sound_on);
        IVSoundOff = (ImageView)findViewById(R.id.imageView_sound_off);
        IVBackward.getDrawable().setAlpha(50);

        mInterstitialAd = new InterstitialAd(this);
        mInterstitialAd.setAdUnitId( "ca-app-pub-0000000000000000/0000000000" );
        mInterstitialAd.loadAd(new AdRequest.Builder().build());

        swDirection = (Switch)findViewById(R.id.switch_direction);
        // These listeners only update the icon highlight; save() reads the switch values
        // themselves.
        swDirection.setOnCheckedChangeListener(new Switch.OnCheckedChangeListener(){
                                                   @Override
                                                   public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                                                        setCheckDirection(isChecked);
                                                   }});

        progressBar = (ProgressBar)findViewById(R.id.progressbar_export);
        // Progress values from onEncodingProgress are shown against a maximum of 100.
        progressBar.setMax(100);

        cbWM = (CheckBox)findViewById(R.id.checkbox_export_wm);
        btSave = (Button)findViewById(R.id.button_export);
        btDelete = (Button)findViewById(R.id.button_delete);
        btShare = (Button)findViewById(R.id.button_share);
        btPlay = (Button)findViewById(R.id.button_export_end_play);
        swSound = (Switch)findViewById(R.id.switch_sound);
        swSound.setOnCheckedChangeListener(new Switch.OnCheckedChangeListener(){
               @Override
               public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                   setCheckSound(isChecked);
               }});

        btSave.setOnClickListener(this);
        btDelete.setOnClickListener(this);
        btShare.setOnClickListener(this);
        btPlay.setOnClickListener(this);

        videoView = (VideoView)findViewById(R.id.videoView_export);
        template = (TemplateView) findViewById(R.id.my_template);

        // Playback starts by itself as soon as a URI set on the view is prepared, and prepared
        // stays true from then on.
        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                prepared = true;
                videoView.start();
            }
        });

        // When playback ends, the play button is shown again so the user can replay.
        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                if( prepared ){
                    btPlay.setVisibility(View.VISIBLE);
                }
            }
        });

        exportSettingLayout = (LinearLayout)findViewById(R.id.layout_export_setting);
        exportEndLayout = (LinearLayout)findViewById(R.id.layout_export_end);
        textViewDebug = (TextView)findViewById(R.id.textView_export_state);

        // A fresh instance is in IDLE, so setup continues below. In EXPORTED the saved output is
        // shown again, and any other state closes the screen.
        if( state==State.IDLE || state==State.READY ) {
            ApplicationConfig.getApplicationInstance().addFlowWeight(100);
        }else{
            if( state==State.EXPORTED ){
                if( mExportConfig!=null ){
                    updateUI();
                    Uri mUri = mExportConfig.getOutputUrl();
                    videoView.setVideoURI(mUri);
                }else{
                    finish();
                    return;
                }
            }else {
                finish();
                return;
            }
            return;
        }

        mEngine = ApplicationConfig.getApplicationInstance().getEngine();
        // Routes engine callbacks, including onEncodingProgress and onEncodingDone, to this
        // activity; it must be set before save() starts an export.
        mEngine.setEventHandler(this);

        // The export needs a project with at least one clip, since clip 0 supplies the size,
        // rotation and bitrate for the export configuration; otherwise the screen closes.
        if (mEngine.getProject() == null) {
            finish();
            return;
        }
        if (mEngine.getProject().getTotalClipCount(true) == 0) {
            finish();
            return;
        }

        nexClip mClip = mEngine.getProject().getClip(0, true);
        if (mClip == null) {
            finish();
            return;
        }

        // The starting direction comes from the launching intent's reverse extra, false if absent,
        // and the direction switch below reflects it.
        boolean reverse = getIntent().getBooleanExtra("reverse", false);

        mExportConfig = ExportMethod.getExportConfig( mClip.getWidth(), mClip.getHeight(), mClip.getRotateInMeta(), mClip.getVideoBitrate());
        mExportConfig.setReverse(reverse);

        // The sound switch starts from clip 0's current audio setting.
        boolean sound = mEngine.getProject().getClip(0, true).getAudioOnOff();
        swSound.setChecked(sound);
        setCheckSound(sound);

        if( mExportConfig.isReverse() ){
            swDirection.setChecked(true);
            setCheckDirection(true);
        }else{
            swDirection.setChecked(false);
            setCheckDirection(false);
        }

        // Save stays disabled until the handler countdown reaches 0; the text matches the first
        // countdown message.
        btSave.setEnabled(false);
        btSave.setText("5 sec");
        videoView.setVisibility(View.INVISIBLE);
        btPlay.setVisibility(View.INVISIBLE);

        // The native ad is shown in the template view, which is hidden once an exported video is
        // displayed.
        AdLoader adLoader = new AdLoader.Builder(getApplicationContext(), "ca-app-pub-0000000000000000/1111111111")
                .forUnifiedNativeAd(new UnifiedNativeAd.OnUnifiedNativeAdLoadedListener() {
                    @Override
                    public void onUnifiedNativeAdLoaded(UnifiedNativeAd unifiedNativeAd) {
                        template.setNativeAd(unifiedNativeAd);
                    }
                })
                .build();
        adLoader.loadAd(new AdRequest.Builder().build());


        ImageButton backBtn = findViewById(R.id.button_export_back);
        backBtn.setOnClickListener(
                new Button.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Mirrors onBackPressed: READY undoes project changes before leaving,
                        // EXPORTED and ERROR show the interstitial if loaded, and EXPORTING asks
                        // for confirmation. In IDLE, during the countdown, the tap is ignored.
                        if ( state == State.READY || state == State.EXPORTED || state == State.ERROR ){
                            if( prepared ) {
                                if (videoView.isPlaying()) {
                                    videoView.stopPlayback();
                                }
                            }
                            if( state == State.READY ) {
                                rollbackProject();
                            }else{
                                if( mInterstitialAd.isLoaded() ){
                                    mInterstitialAd.show();
                                }
                            }
                            finish();
                        }else if ( state == State.EXPORTING ){
                            dialog();
                        }
                    }
                }
        );

        updateUI();

        // Starts the countdown at 5 seconds with no delay, so the first message is handled on the
        // next pass of the main loop.
        mHandler.sendEmptyMessageDelayed(5, 0);
        resolveStateBar();
    }

    /**
     * Builds a compact debug line: codec (SW or HW), direction (<< reverse, >> forward), clip 0's
     * speed control and audio flag, then available over total external memory. An example is "S:
     * HW,>>,<speed>,true,<available>/<total>". It reads mExportConfig and mEngine, so it only
     * works after onCreate's setup.
     */
    void resolveStateBar(){
        StringBuilder sb = new StringBuilder();
        sb.append("S: ");
        if( mExportConfig.isUseSWCodec() ){
            sb.append("SW,");
        }else{
            sb.append("HW,");
        }

        if( mExportConfig.isReverse() ){
            sb.append("<<,");
        }else{
            sb.append(">>,");
        }

        nexClip clip = mEngine.getProject().getClip(0, true);
        sb.append(clip.getVideoClipEdit().getSpeedControl());
        sb.append(",").append(clip.getAudioOnOff());

        sb.append(",").append(ExportMethod.getAvailableExternalMemorySize() );
        sb.append("/").append(ExportMethod.getTotalExternalMemorySize());

        textViewDebug.setText(sb.toString());
    }

    /**
     * Opens a chooser for an ACTION_SEND of the given URI as a video stream.
     */
    public void share(Uri uri) {
        Intent shareIntent = new Intent();
        shareIntent.setAction(Intent.ACTION_SEND);
        shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
        shareIntent.setType("video/*");
        startActivity(Intent.createChooser(shareIntent, "Share"));
    }

    /**
     * Restores clip 0's trim to its full length, removes the watermark overlay, and pushes the
     * changes to the engine with updateProject.
     */
    void rollbackProject(){
        int totalTime = mEngine.getProject().getClip(0,true).getTotalTime();
        mEngine.getProject().getClip(0, true).getVideoClipEdit().setTrim(0, totalTime);
        setWM(false);
        mEngine.updateProject();

    }

    /**
     * watermarkOverlayId holds one overlay id only, so at most one watermark is tracked. The overlay is placed
     * at 160,56 at 60% opacity and spans the whole project time.
     */
    void setWM(boolean on){
        // The new item's id is kept so rollbackProject can later remove the same overlay; turning
        // the watermark off clears the id to 0.
        if( on ){
            nexOverlayImage watermarkImage = new nexOverlayImage("testOverlay", getApplicationContext(), R.drawable.wm_round);
            nexOverlayItem watermarkItem = new nexOverlayItem(watermarkImage, 160, 56, 0, mEngine.getProject().getTotalTime());
            watermarkItem.setAlpha(0.6f);
            mEngine.getProject().addOverlay(watermarkItem);
            watermarkOverlayId = watermarkItem.getId();
        }else {
            mEngine.getProject().removeOverlay(watermarkOverlayId);
            watermarkOverlayId = 0;
        }
    }

    void save() {
        // The state changes first, so back presses during the export go to the stop dialog.
        state = State.EXPORTING;

        // The switch and checkbox values are read only now, so changes made during the countdown
        // take effect.
        if( swDirection.isChecked() ){
            mExportConfig.setReverse(true);
        }else{
            mExportConfig.setReverse(false);
        }

        if( cbWM.isChecked()){
            setWM(true);
        }

        if( swSound.isChecked() ){
            mEngine.getProject().getClip(0, true).setAudioOnOff(true);
            if( mEngine.getProject().getBackgroundMusicPath() != null ){
            }
        }else{
            mEngine.getProject().getClip(0, true).setAudioOnOff(false);
        }


        // Hardware encoding is chosen when the device profile accepts the source size, frame rate
        // and speed together with the output size; otherwise the software codec is used.
        nexClip clip = mEngine.getProject().getClip(0, true);
        boolean canuse = DeviceProfile.getInstance().checkUseHWCodec( clip.getWidth(), clip.getHeight(), clip.getFramesPerSecond(), clip.getVideoClipEdit().getSpeedControl(), mExportConfig.getOutputWidth(), mExportConfig.getOutputHeight());
        Log.d("export", "useHW=" + canuse);
        if( canuse ){
            mExportConfig.setUseSWCodec(false);
        }else{
            mExportConfig.setUseSWCodec(true);
        }

        // A result of 0 is treated as started and only refreshes the debug line. -1 means already
        // exported, -2 is an effect error that also stops the engine, and other codes are general
        // failures. Every non-zero result sets ERROR, which updateUI turns into a rollback and
        // finish.
        int ret = mExportConfig.runExport(mEngine, getApplicationContext());
        if( ret==0 ) {
            resolveStateBar();
        }else if( ret==-1 ){
            //already export
            Toast.makeText(getApplicationContext(), "Already exported", Toast.LENGTH_SHORT).show();
            state = State.ERROR;
        }else if( ret==-2 ){
            Toast.makeText(getApplicationContext(), "Effect error while export", Toast.LENGTH_SHORT).show();
            mEngine.stop();
            state = State.ERROR;
        }else{
            Toast.makeText(getApplicationContext(), "Export error : " + ret, Toast.LENGTH_SHORT).show();
            state = State.ERROR;
        }
        updateUI();
    }

    /**
     * Hides everything, then shows only what the current state needs. ERROR rolls back the project
     * and closes the screen, so callers must not rely on the views after an ERROR update.
     */
    void updateUI(){
        exportSettingLayout.setVisibility(View.INVISIBLE);
        exportEndLayout.setVisibility(View.INVISIBLE);
        progressBar.setVisibility(View.GONE);
        videoView.setVisibility(View.GONE);

        if( state==State.IDLE || state==State.READY ) {
            exportSettingLayout.setVisibility(View.VISIBLE);
        }else {
            if( state==State.EXPORTING ) {
                progressBar.setVisibility(View.VISIBLE);
            }else if( state==State.ERROR ) {
                rollbackProject();
                finish();
                return;
            }else if( state==State.EXPORTED ) {
                template.setVisibility(View.INVISIBLE);
                videoView.setVisibility(View.VISIBLE);
                exportEndLayout.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void onEncodingProgress(int progress) {
        progressBar.setProgress(progress);
    }

    @Override
    public void onEncodingDone(boolean isError, int errorCode) {
        // A reverse export with passes remaining is handled in steps. A failed pass ends the
        // reverse and clears its temporary data; otherwise endExport continues. While isRemain
        // stays true after that, nothing else happens and the next onEncodingDone is awaited.
        if( mExportConfig.isReverse() && mExportConfig.isRemain() ){
            // Only an error flag with a code other than NONE counts as failure; an error flag with
            // NONE is treated as success.
            if (isError && errorCode != nexEngine.nexErrorCode.NONE.getValue()) {
                state = State.ERROR;
                Toast.makeText(getApplicationContext(), "Reverse error : " + errorCode, Toast.LENGTH_SHORT).show();
                mExportConfig.endReverseClear(getApplicationContext());
                updateUI();
            }else {
                mExportConfig.endExport(mEngine, getApplicationContext());
                if( !mExportConfig.isRemain() && mExportConfig.getOutputUrl() == null ) {
                    // The reversed temp file could not be imported, so no output was made.
                    state = State.ERROR;
                    Toast.makeText(getApplicationContext(), "Reverse error", Toast.LENGTH_SHORT).show();
                    updateUI();
                } else if( !mExportConfig.isRemain() ) {
                    state = State.EXPORTED;
                    updateUI();
                    Uri mUri = mExportConfig.getOutputUrl();
                    // The media scanner broadcast makes the new file visible to other apps.
                    // Setting the URI then triggers onPrepared, which starts playback.
                    Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, mUri);
                    sendBroadcast(intent);
                    template.setVisibility(View.INVISIBLE);
                    videoView.setVisibility(View.VISIBLE);
                    videoView.setVideoURI(mUri);
                }
            }
        }else {
            // On the single-pass path the export is ended, the debug line refreshed and the
            // project rolled back before the result is checked, so the edits are undone on both
            // success and failure.
            mExportConfig.endExport(mEngine, getApplicationContext());
            resolveStateBar();
            rollbackProject();

            if (isError && errorCode != nexEngine.nexErrorCode.NONE.getValue()) {
                state = State.ERROR;
                Uri mUri = mExportConfig.getOutputUrl();
                ContentResolver contentResolver = getApplicationContext().getContentResolver();
                // On failure the output entry is deleted before updateUI closes the screen.
                contentResolver.delete(mUri, null, null);
                Toast.makeText(getApplicationContext(), "Export error : " + errorCode, Toast.LENGTH_SHORT).show();
                updateUI();
            } else {
                state = State.EXPORTED;
                updateUI();
                Uri mUri = mExportConfig.getOutputUrl();
                Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, mUri);
                sendBroadcast(intent);
                template.setVisibility(View.INVISIBLE);
                videoView.setVisibility(View.VISIBLE);
                videoView.setVideoURI(mUri);
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Branches the same way as the back button set up in onCreate, but leaves through
        // super.onBackPressed.
        if ( state == State.READY || state == State.EXPORTED || state == State.ERROR ){
            if( prepared ) {
                if (videoView.isPlaying()) {
                    videoView.stopPlayback();
                }
            }
            if( state == State.READY ) {
                rollbackProject();
            }else{
                if( mInterstitialAd.isLoaded() ){
                    mInterstitialAd.show();
                }
            }
            super.onBackPressed();
        }else if ( state == State.EXPORTING ){
            dialog();
        }
    }

    /**
     * Confirms stopping a running export. OK checks the state again, because the export may have
     * finished while the dialog was open, and only then stops the engine and closes.
     */
    void dialog(){
        AlertDialog.Builder alert_confirm = new AlertDialog.Builder(this);
        alert_confirm.setTitle(R.string.export_stop_title).setMessage(R.string.export_stop_message);
        alert_confirm.setPositiveButton(R.string.ok,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if ( state == State.EXPORTING ){
                            mEngine.stop();
                            finish();
                        }else{
                            dialog.dismiss();
                        }
                    }
                });
        alert_confirm.setNegativeButton(R.string.cancel,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });
        alert_confirm.create().show();
    }

    //ignore callbacks here
    @Override public void onProgressThumbnailCaching(int progress, int max) {}
    @Override public void onSetTimeDone(int timeMs) {}
    @Override public void onSetTimeFail(int err) {}
    @Override public void onSetTimeIgnored() {}
    @Override public void onPlayStart() {}
    @Override public void onPlayEnd() {}
    @Override public void onPlayFail(int clipID, int errorCode) {}
    @Override public void onPreviewPeakMeter(int ch, int levelL, int levelR) {}
    @Override public void onStateChange(int oldState, int newState) {}
    @Override public void onTimeChange(int timeMs) {}
    @Override public void onFastPreviewTimeDone(int seq) {}
    @Override public void onFastPreviewStartDone(int resultCode, int seq, int expectedTime) {}
    @Override public void onFastPreviewStopDone(int resultCode) {}
    @Override public void onClipInfoDone() {}
    @Override public void onCheckDirectExport(int result) {}
    @Override public void onSeekStateChanged(boolean seeking) {}
    @Override public void onExportingThumbnail(Object bitmap) {}
    @Override public void onExportingThumbnailFail(int thumbseq) {}

}
