/*
 * Backs a list of device audio tracks, each row showing a name, a play time, a total time and a
 * set button. The constructor loads tracks through MediaInfoList.resolveMusic, newest-modified
 * first, wraps each in InternalMedia and marks the one whose content URI string equals
 * currentSelected. getView binds each row and tags its button with the row position. onClick reads
 * that tag back, clears the row's selected flag and reports the position to the OnSelected
 * listener. setPlayTime stores a row's play time and makes the list redraw.
 */
package com.quavevik.components.adapters;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.quavevik.components.media.MediaInfoList;
import com.quavevik.components.media.nsMedia;
import com.quavevik.nseditreverse.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class MusicListAdaptor extends BaseAdapter implements  View.OnClickListener {
    InternalMedia lastSelected = null;

    /**
     * Per-row wrapper that pairs a media item with display state the media object does not hold;
     * playTime is in milliseconds, as passed to fmtDuration.
     */
    static class InternalMedia {
        nsMedia data;
        int type;
        boolean selected;
        int  playTime;
        public InternalMedia(nsMedia data) {
            this.data = data;
            this.type = 0;
            this.selected = false;
        }
    }
    List<InternalMedia> internalMediaList = new ArrayList<>();
    Activity activity;

    @Override
    public void onClick(View v) {
        if (selectedListener != null) {
            // The position comes from the tag getView puts on the button; a view without that tag
            // yields null and is ignored.
            Integer pos = (Integer) v.getTag();
            if (pos != null) {
                // Clearing the flag does not redraw the row here; the listener gets the position,
                // and any visual change waits for a later data-set notification.
                if (internalMediaList.get(pos).selected) {
                    internalMediaList.get(pos).selected = false;
                }
                selectedListener.onSelected(pos);
            }
        }
    }

    public void setPlayTime(int pos, int playTime) {
        internalMediaList.get(pos).playTime = playTime;
        // Invalidating makes the list view rebuild its rows so the new time is shown; pos must be
        // a valid index or get throws.
        notifyDataSetInvalidated();
    }

    public interface OnSelected {
        void onSelected(int pos);
    }

    OnSelected selectedListener;
    /**
     * currentSelected must be non-null, because compareTo is called on it for each track; a match
     * needs exact string equality with the track's content URI.
     */
    public MusicListAdaptor(Activity activity, OnSelected selectedListener, String currentSelected) {
        this.activity = activity;
        this.selectedListener = selectedListener;
        List<nsMedia> all = new ArrayList<>();

        MediaInfoList.getInstance(activity.getApplicationContext()).resolveMusic(all);
        for (nsMedia m: all) {
            InternalMedia internalMedia = new InternalMedia(m);
            internalMediaList.add(internalMedia);
            if (currentSelected.compareTo(m.getUri().toString()) == 0) {
                internalMedia.selected = true;
            }
        }
    }

    @Override
    public int getCount() {
        return internalMediaList.size();
    }

    @Override
    public Object getItem(int position) {
        // A position past the end returns null instead of throwing, but a negative position still
        // throws.
        if (internalMediaList.size() > position) {
            return  internalMediaList.get(position).data;
        }
        return null;
    }

    @Override
    public long getItemId(int position) {
        if (internalMediaList.size() > position) {
            return internalMediaList.get(position).data.getId();
        } else {
            return 0;
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // Rows are recycled, and every view below is set again on each call so a reused row
            // shows no stale data.
            convertView = activity.getLayoutInflater().inflate(R.layout.music_listview, null, true);
        }
        TextView titleView = (TextView) convertView.findViewById(R.id.textView_music_name);
        TextView totalTimeView = (TextView) convertView.findViewById(R.id.textView_music_total_time);
        TextView playTimeView = (TextView) convertView.findViewById(R.id.textView_music_play_time);

        Button setButton = (Button) convertView.findViewById(R.id.button_music_set);

        titleView.setText(internalMediaList.get(position).data.getDisplayName());
        playTimeView.setText(fmtDuration(internalMediaList.get(position).playTime));
        totalTimeView.setText(fmtDuration(internalMediaList.get(position).data.duration()));

        if (internalMediaList.get(position).selected) {
            setButton.setBackgroundResource(R.drawable.ic_rev_bgm_on);
        } else {
            setButton.setBackgroundResource(R.drawable.ic_rev_bgm);
        }
        // The adapter is the single listener for all rows; the tag set next tells onClick which
        // row was pressed.
        setButton.setOnClickListener(this);
        setButton.setTag(position);

        return convertView;
    }

    /**
     * Prints minutes and seconds within the hour as mm:ss; for example 65000 ms is 1 minute and 5
     * seconds, printed as "01:05".
     */
    public static String fmtDuration(int milli) {
        int hours, minutes, seconds, msec;
        hours = milli / 3600000;
        minutes = (milli % 3600000) / 60000;
        seconds = (milli % 60000) / 1000;
        msec = (milli % 1000)/ 100;

        return String.format(Locale.US,"%02d:%02d", minutes, seconds);
    }
}
