/*
 * Lists saved videos from SavedStorageAdapter in a grid, previews the selected one in a VideoView,
 * and offers delete, share and play buttons. The activity finishes whenever the list is or becomes
 * empty: at creation, after a refresh in onResume, or after a delete. The adapter's single
 * selection drives the rest: a grid tap or a reset to item 0 selects an entry, its URI goes into
 * the VideoView, and updateUI sets the play, share and remove buttons from the playing state and
 * that selection. Opening adds 100 to the app's flow weight and most user actions add 1.
 */
package com.quavevik.nseditreverse;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.MediaController;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.appcompat.app.AppCompatActivity;

import com.quavevik.components.adapters.SavedStorageAdapter;
import com.quavevik.components.media.nsMedia;

public class SavedStorageActivity extends AppCompatActivity implements View.OnClickListener {
    SavedStorageAdapter adapter;
    GridView gridView;
    TextView tvPath;
    VideoView videoView;
    MediaController mediaController;
    Button btRemove;
    Button btShare;
    Button btPlay;
    /**
     * Becomes true on the first onPrepared and is not cleared here; stop, pause and play act only
     * once it is set.
     */
    boolean prepared = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(R.layout.activity_saved_storage);
        gridView = (GridView)findViewById(R.id.gridview_video_gallery);
        videoView = (VideoView)findViewById(R.id.videoView_saved_storage);
        btRemove = (Button)findViewById(R.id.button_saved_delete);
        btShare = (Button)findViewById(R.id.button_saved_share);
        btPlay = (Button)findViewById(R.id.button_saved_end_play);
        mediaController = new MediaController(this);
        tvPath = (TextView)findViewById(R.id.textView_path);

        adapter = new SavedStorageAdapter(this);
        // Finishing this early skips the weight bonus and every listener, so none of the setup
        // below runs on an empty list.
        if(adapter.getCount() == 0){
            finish();
            return;
        }

        ApplicationConfig.getApplicationInstance().addFlowWeight(100);

        gridView.setAdapter(adapter);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> aListView, View view, int index, long id) {
                // The tapped row's id becomes the single selection before its media is read by
                // index, and notifyDataSetChanged redraws the grid so rows can reflect the new
                // selection.
                adapter.setSelectedSingle(id);

                nsMedia media = (nsMedia) adapter.getItem(index);
                tvPath.setText(media.getDisplayName());
                // Any playing video is stopped before the new URI is loaded; updateUI then shows
                // the play button again.
                if(videoView.isPlaying()){
                    videoView.stopPlayback();
                }
                videoView.setVideoURI(media.getUri());
                updateUI();

                adapter.notifyDataSetChanged();
                ApplicationConfig.getApplicationInstance().addFlowWeight(1);
            }
        });
        gridView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> aListView, View view, int index, long id) {
                return false;
            }
        });
        gridView.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });

        videoView.setMediaController(mediaController);
        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                prepared = true;
                // Each prepare rewinds to the start and shows the play button, leaving playback to
                // the user.
                videoView.seekTo(0);
                btPlay.setVisibility(View.VISIBLE);
                ApplicationConfig.getApplicationInstance().addFlowWeight(1);
            }
        });

        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                // At the end of playback the controller is hidden and the play button reappears
                // for replay.
                if(prepared){
                    if(mediaController.isShowing()){
                        mediaController.hide();
                    }
                    btPlay.setVisibility(View.VISIBLE);
                }
            }
        });

        btRemove.setOnClickListener(this);
        btShare.setOnClickListener(this);
        btPlay.setOnClickListener(this);

        // The first item is selected up front so a preview is loaded and share and remove are
        // available without a tap.
        adapter.setSelectedSingle(adapter.getItemId(0));
        Uri uri = adapter.getSelectedUri();
        if(uri != null) {
            videoView.setVideoURI(uri);
        }

        ImageButton btBack = (ImageButton)findViewById(R.id.button_saved_back);
        btBack.setOnClickListener(this);

        updateUI();
    }

    /**
     * Hands the video URI to any app accepting ACTION_SEND with a video type, through a chooser
     * titled Share.
     */
    public void share(Uri uri){
        Intent shareIntent = new Intent();
        shareIntent.setAction(Intent.ACTION_SEND);
        shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
        shareIntent.setType("video/*");
        startActivity(Intent.createChooser(shareIntent, "Share"));
    }

    /**
     * Play shows only while nothing is playing; share and remove show only while the adapter has a
     * selected URI.
     */
    public void updateUI(){
        if(videoView.isPlaying()){
            btPlay.setVisibility(View.INVISIBLE);
        }
        else{
            btPlay.setVisibility(View.VISIBLE);
        }
        if(adapter.getSelectedUri() != null){
            btShare.setVisibility(View.VISIBLE);
            btRemove.setVisibility(View.VISIBLE);
        }
        else{
            btShare.setVisibility(View.INVISIBLE);
            btRemove.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    protected void onStop() {
        if(prepared && videoView.isPlaying()){
            videoView.stopPlayback();
        }

        super.onStop();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Work is done only when refresh reports a change: an emptied list closes the screen,
        // otherwise the selection resets to the first item and its video is reloaded.
        if(adapter != null && adapter.refresh() == true) {
            if (adapter.getCount() == 0) {
                finish();
            } else {
                adapter.setSelectedSingle(adapter.getItemId(0));
                Uri uri = adapter.getSelectedUri();
                if (uri != null) {
                    videoView.setVideoURI(uri);
                }
                updateUI();
            }
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()){
            case R.id.button_saved_delete:{
                Uri uri = null;
                if(prepared && videoView.isPlaying()){
                    videoView.stopPlayback();
                }

                // updateUI runs right after removal using whatever selection the adapter now
                // holds, before the next URI is loaded into the view.
                adapter.removeSelected();
                adapter.notifyDataSetChanged();
                updateUI();

                if(adapter.getCount() == 0){
                    finish();
                }else {
                    uri = adapter.getSelectedUri();
                    if (uri != null) {
                        videoView.setVideoURI(uri);
                    }
                }
                ApplicationConfig.getApplicationInstance().addFlowWeight(1);
                break;
            }
            case R.id.button_saved_share:{
                // Pausing rather than stopping keeps the position, so play resumes from the same
                // point after sharing.
                if(prepared && videoView.isPlaying()){
                    videoView.pause();
                    btPlay.setVisibility(View.VISIBLE);
                }
                Uri uri = adapter.getSelectedUri();
                if(uri != null) {
                    share(uri);
                }
                ApplicationConfig.getApplicationInstance().addFlowWeight(1);
                break;
            }
            case R.id.button_saved_end_play:{
                // Play is ignored until the video has been prepared once, and does nothing while
                // already playing.
                if(prepared && !videoView.isPlaying()){
                    btPlay.setVisibility(View.INVISIBLE);
                    videoView.start();
                }
                break;
            }
            case R.id.button_saved_back:{
                finish();
                break;
            }
        }
    }
}
