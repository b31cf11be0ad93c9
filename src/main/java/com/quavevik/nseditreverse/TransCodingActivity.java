/*
 * Portrait screen that reads a video URI from the "TrUri" extra, shows the clip's length and lets
 * the user transcode it, cancel or skip. Confirming starts a nexTranscode job that writes to a URI
 * from SdkConfig; progress callbacks drive the bar, and the done callback releases that URI, sets
 * a result and closes the screen. Each exit returns RESULT_OK with an integer "TrCode": 0 for
 * success (output URI in "TrUri"), 1 for failure, 2 for cancel before starting and 3 for ignore.
 * The Transcoding flag is shared by the click handler, updateUI and the listener.
 */
package com.quavevik.nseditreverse;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.lanlaza.nexeditorsdk.nexClip;
import com.lanlaza.nexeditorsdk.nexEngine;
import com.lanlaza.nexeditorsdk.nexTranscode;
import com.quavevik.components.adapters.SavedStorageAdapter;
import com.quavevik.components.sdk.SdkConfig;

public class TransCodingActivity extends AppCompatActivity {
    final private static String LOG_TAG = "TransCoding";
    Button btOk, btCancel, btIgnore;
    ProgressBar progressBar;
    TextView textView;
    private String inputUri;
    nexEngine mEngine;
    /**
     * Set true when a job starts and false in onTransCodeDone; it hides OK and Ignore and decides
     * what Cancel does.
     */
    boolean Transcoding = false;


    // Back navigation is disabled on this screen
    @Override
    public void onBackPressed() {  }


    private nexTranscode mTransCoder;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(R.layout.activity_trans_coding);
        Intent i = getIntent();
        inputUri = i.getStringExtra("TrUri");

        Log.d( LOG_TAG,"onCreate() uri="+inputUri);

        btOk = (Button)findViewById(R.id.button_trans_ok);
        btCancel = (Button)findViewById(R.id.button_trans_cancel);
        btIgnore = (Button)findViewById(R.id.button_trans_ignre);
        progressBar = (ProgressBar)findViewById(R.id.progressBar_trans);
        textView = (TextView)findViewById(R.id.textView_estimatedTime);


        // The clip is opened here only to read its total time, which fmtDurationHMS formats for
        // the label.
        nexClip cl = new nexClip( inputUri );
        int totalLen = cl.getTotalTime();

        textView.setText( SavedStorageAdapter.fmtDurationHMS(totalLen) );

        // The 100 is only a starting scale; onProgress replaces it with the total the transcoder
        // reports.
        progressBar.setMax( 100 );
        btOk.setOnClickListener( mOnClickListener );
        btCancel.setOnClickListener( mOnClickListener );
        btIgnore.setOnClickListener( mOnClickListener );
        updateUI();
    }

    /**
     * All three buttons are shown first, then OK and Ignore are hidden while a job runs, leaving
     * only Cancel.
     */
    void updateUI(){
        btOk.setVisibility(View.VISIBLE);
        btCancel.setVisibility(View.VISIBLE);
        btIgnore.setVisibility(View.VISIBLE);
        if( Transcoding ) {
            btOk.setVisibility(View.INVISIBLE);
            btIgnore.setVisibility(View.INVISIBLE);
        }
    }


    private View.OnClickListener mOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int id = v.getId();
            Intent i = new Intent();
            switch (id) {
                case R.id.button_trans_ok:
                    // Blocks a second tap from starting another job on top of the running one.
                    if( !Transcoding ){
                        Transcoding = true;
                        startTranscoding(inputUri);
                        updateUI();
                    }
                    break;
                case R.id.button_trans_cancel:
                    // While a job runs, Cancel only asks the transcoder to cancel and does not
                    // finish the activity here.
                    if( Transcoding )
                        stopTranscoding();
                    else {
                        i.putExtra("TrCode", 2);
                        setResult(RESULT_OK, i);
                        finish();
                    }
                    break;
                // Ignore is hidden during a job, so code 3 is returned only before transcoding
                // starts.
                case R.id.button_trans_ignre:
                    i.putExtra("TrCode", 3);
                    setResult(RESULT_OK, i);
                    finish();
                    break;
                default:
                    break;
            }
        }
    };


    Uri transcodingUri = null;
    public boolean startTranscoding( String uri ) {
        final nexClip inputClip = new nexClip(uri);
        mEngine = ApplicationConfig.getApplicationInstance().getEngine();
        nexTranscode.init(mEngine);
        mTransCoder = new nexTranscode(uri, false);
        mTransCoder.setTransCoderListener(new nexTranscode.OnTransCoderListener() {
            @Override
            public void onProgress(int current, int total) {
                progressBar.setMax(total);
                progressBar.setProgress(current);
            }

            @Override
            public void onTransCodeDone(nexTranscode.Error error, int errorCode) {
                // The output URI is released on both success and error, before the result is set.
                SdkConfig.endTranscodingUri(getApplicationContext(), transcodingUri);
                Transcoding = false;
                if( error ==  nexTranscode.Error.NONE) {
                    Intent i = new Intent();
                    i.putExtra("TrCode", 0);
                    i.putExtra("TrUri", transcodingUri.toString());
                    setResult(RESULT_OK, i);
                }
                else {
                    // Error occur. Delete transcoding file.
                    getApplicationContext().getContentResolver().delete(transcodingUri, null, null);
                    Intent i = new Intent();
                    i.putExtra("TrCode", 1);    //error
                    setResult(RESULT_OK, i);
                }
                finish();
            }
        });

        // The URI is assigned after the listener is registered but before run, because the done
        // callback reads this field.
        transcodingUri = SdkConfig.getTranscodingUri(getApplicationContext());
        Transcoding = true;
        int w = inputClip.getWidth();
        int h = inputClip.getHeight();
        inputClip.getDisplayWidth();
        inputClip.getDisplayHeight();
        inputClip.getRotateInMeta();

        // Scale so that the shorter side becomes 720
        int OUTPUT_WIDTH = 0;
        int OUTPUT_HEIGHT = 0;
        if( w > h  ) {
            OUTPUT_HEIGHT = 720;
            OUTPUT_WIDTH = (int) ((float) w * 720 / (float) h);
        }
        else{
            OUTPUT_WIDTH = 720;
            OUTPUT_HEIGHT = (int) ((float) h * 720 / (float) w);
        }

        nexTranscode.Option option = new nexTranscode.Option(
                transcodingUri.toString(),
                OUTPUT_WIDTH,
                OUTPUT_HEIGHT,
                2 * 1024 * 1024,
                44100,
                true,
                nexTranscode.Rotate.BYPASS,
                nexTranscode.Rotate.CW_0);

        // run starts the job, and the method returns true at once; the outcome arrives through the
        // listener.
        mTransCoder.run(option);
        return true;
    }

    /**
     * Does nothing when no job is running.
     */
    public void stopTranscoding(){
        if( Transcoding ) {
            mTransCoder.cancel();
        }
    }


}
