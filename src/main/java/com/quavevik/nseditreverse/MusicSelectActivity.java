/*
 * Shows a music list whose rows can be tapped to preview a track and confirmed through the
 * adaptor's OnSelected callback, which returns the choice in the "clip_uri" result extra. A
 * Handler ticks once a second while a preview plays, pushing the elapsed time into the adaptor row
 * at playingPosition. The single MediaPlayer is stopped on pause and released on destroy.
 */
package com.quavevik.nseditreverse;

import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import com.quavevik.components.adapters.MusicListAdaptor;
import com.quavevik.components.media.nsMedia;

public class MusicSelectActivity extends AppCompatActivity implements MusicListAdaptor.OnSelected {
    ListView musicList;
    MusicListAdaptor adaptor;
    String oldSelectedMusicUri;
    MediaPlayer mediaPlayer;
    /**
     * Index of the row most recently started for preview, -1 before any; tapping that same row
     * again only stops the preview.
     */
    int playingPosition = -1;
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Message 0 reposts itself every 1000 ms while the player is playing; once playback
            // stops it writes 0 to the row and posts nothing more, so the loop ends on its own.
            switch (msg.what) {
                case 0: {//playing timer
                    if(mediaPlayer != null) {
                        if(mediaPlayer.isPlaying()) {
                            adaptor.setPlayTime(playingPosition, mediaPlayer.getCurrentPosition());
                            sendEmptyMessageDelayed(0, 1000);
                        }
                        else {
                            adaptor.setPlayTime(playingPosition, 0);
                        }
                    }
                    break;
                }
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_music_select);

        //load intent
        oldSelectedMusicUri = getIntent().getStringExtra("clip_uri");


        musicList = (ListView) findViewById(R.id.listview_music);
        // oldSelectedMusicUri, read from the "clip_uri" extra, is given to the adaptor and must be
        // non-null because onSelected compares the chosen URI against it.
        adaptor = new MusicListAdaptor(this, this, oldSelectedMusicUri);
        musicList.setAdapter(adaptor);
        musicList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                if(mediaPlayer != null) {
                    if (mediaPlayer.isPlaying()) {
                        mediaPlayer.stop();
                        adaptor.setPlayTime(playingPosition, 0);
                    }
                }

                if(playingPosition != position) {
                    if(adaptor.getItem(position) != null) {
                        nsMedia media = (nsMedia) adaptor.getItem(position);
                        playingPosition = position;
                        // The old player is released before a new one is created so only one holds
                        // media resources.
                        if(mediaPlayer != null) {
                            mediaPlayer.release();
                        }
                        // MediaPlayer.create returns null on failure, in which case nothing starts
                        // and no tick is posted; the first tick comes after 500 ms.
                        mediaPlayer = MediaPlayer.create(getApplicationContext(), media.getUri());
                        if(mediaPlayer != null) {
                            mediaPlayer.start();
                            handler.sendEmptyMessageDelayed(0, 500);
                        }
                    }
                }
            }
        });

        Button btBack = (Button)findViewById(R.id.button_bgm_back);
        btBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setResult(RESULT_CANCELED, null);
                finish();
            }
        });


    }

    @Override
    public void onSelected(int position) {
        if(mediaPlayer != null) {
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.stop();
            }
        }

        nsMedia media = (nsMedia)adaptor.getItem(position);
        if(media != null) {
            Intent intent = new Intent();
            // Choosing the track that was already selected returns "none", which clears it; any
            // other track returns its URI string. A null item finishes with no result set, so the
            // caller sees RESULT_CANCELED.
            if(oldSelectedMusicUri.compareTo(media.getUri().toString()) == 0) {
                intent.putExtra("clip_uri", "none");
            }
            else {
                intent.putExtra("clip_uri", media.getUri().toString());
            }
            setResult(RESULT_OK, intent);
        }
        finish();
    }

    @Override
    protected void onPause() {
        super.onPause();

        if(mediaPlayer != null) {
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.stop();
            }
        }
    }

    @Override
    protected void onDestroy() {
        if(mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
        super.onDestroy();
    }
}
