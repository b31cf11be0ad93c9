/*
 * Backs a view of saved videos whose stored path contains "/Movies/nsreverse", with a thumbnail
 * and a duration for each item. Items come from MediaInfoList.resolveVideo, newest-modified first,
 * and each is wrapped with a selected flag. A single selection is tracked through lastSelected:
 * setSelectedSingle moves it by media id, removeSelected deletes the selected item from the list
 * and from the media store and then selects the first item, and getSelectedUri exposes it. refresh
 * repeats the query and rebuilds the list only when the ids or their order changed.
 */
package com.quavevik.components.adapters;

import android.app.Activity;
import android.net.Uri;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.quavevik.components.media.MediaInfoList;
import com.quavevik.components.media.nsMedia;
import com.quavevik.components.ui.SquaredImageView;
import com.quavevik.nseditreverse.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class SavedStorageAdapter extends BaseAdapter {
    private static final String LOG_TAG = "SavedStorage";
    /**
     * The one wrapper whose selected flag is true, or null; each method that changes the selection
     * keeps this reference and the flag in step.
     */
    InternalMedia lastSelected = null;

    static class InternalMedia {
        nsMedia data;
        int type;
        boolean selected;

        public InternalMedia(nsMedia data) {
            this.data = data;
            this.type = 0;
            this.selected = false;
        }
    }
    List<InternalMedia> internalMediaList = new ArrayList<>();
    Activity activity;

    public SavedStorageAdapter(Activity activity) {
        this.activity = activity;
        List<nsMedia> all = new ArrayList<>();

        MediaInfoList.getInstance(activity.getApplicationContext()).resolveVideo(all, "/Movies/nsreverse");
        for (nsMedia m: all) {
            internalMediaList.add(new InternalMedia(m));
        }
    }

    /**
     * Returns true only when it rebuilt the list; no change notification is sent here, so callers
     * must notify the view themselves.
     */
    public boolean refresh() {
        List<nsMedia> all = new ArrayList<>();

        MediaInfoList.getInstance(activity.getApplicationContext()).resolveVideo(all, "/Movies/nsreverse");
        boolean refresh = false;
        // A different count, or any id that differs at the same index (for example [7, 5] against
        // [5, 7]), counts as a change. The same ids in the same order keep the existing wrappers
        // and their selection.
        if (all.size() != internalMediaList.size()) {
            refresh = true;
        }
        if  (!refresh) {
            for (int i = 0; i < all.size(); i++) {
                if (internalMediaList.get(i).data.getId() != all.get(i).getId()) {
                    refresh = true;
                    break;
                }
            }
        }
        if (refresh) {
            internalMediaList.clear();
            // The new wrappers all start unselected, so the old reference would point at an object
            // that is no longer in the list.
            lastSelected = null;
            for (nsMedia m: all) {
                internalMediaList.add(new InternalMedia(m));
            }
        }

        return refresh;
    }

    /**
     * Linear search by media id; returns null when no item has that id.
     */
    private InternalMedia get(long id) {
        for (InternalMedia n: internalMediaList) {
            if (n.data.getId() == id) return n;
        }
        return null;
    }
    public boolean setSelectedSingle(long id) {
        Log.d(LOG_TAG, "setSelectedSingle id=" + id);
        // The previous item is cleared first, so an id that is not found leaves nothing selected
        // and returns false.
        if (lastSelected != null) {
            lastSelected.selected = false;
        }
        lastSelected =  get(id);
        if (lastSelected != null) {
            lastSelected.selected = true;
            return true;
        }
        Log.d(LOG_TAG, "setSelectedSingle false id=" + id);

        return false;
    }

    public int removeSelected() {
        if (lastSelected != null) {
            // The item leaves the list before the media-store delete runs; the delete uses the
            // item's content URI and its result is not checked.
            internalMediaList.remove(lastSelected);
            activity.getApplicationContext().getContentResolver().delete(lastSelected.data.getUri(), null, null);

            // After a delete, the first remaining item becomes selected; for example, deleting b
            // from [a, b, c] selects a.
            if (internalMediaList.size() > 0) {
                internalMediaList.get(0).selected = true;
                lastSelected = internalMediaList.get(0);
            } else {
                lastSelected = null;
            }
        }
        // Returns the remaining count, also when nothing was selected and nothing was removed.
        return internalMediaList.size();
    }
    public Uri getSelectedUri() {
        if (lastSelected != null) {
            return lastSelected.data.getUri();
        }
        return null;
    }

    @Override
    public int getCount() {
        return internalMediaList.size();
    }

    @Override
    public Object getItem(int position) {
        // Unlike MusicListAdaptor, a position out of range throws here.
        return  internalMediaList.get(position).data;
    }

    @Override
    public long getItemId(int position) {
        return internalMediaList.get(position).data.getId();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = activity.getLayoutInflater().inflate(R.layout.linear_clip_thumbnails, null, true);
        }
        SquaredImageView imageView = (SquaredImageView) convertView.findViewById(R.id.imageview_clipthumb_image);
        TextView timeView = (TextView) convertView.findViewById(R.id.textView_clipthumb_time);

        // The image view's selected state carries the highlight for the chosen item.
        imageView.setSelected(internalMediaList.get(position).selected);

        // The thumbnail is loaded synchronously on every bind, and this adapter does not cache it.
        imageView.setImageBitmap(internalMediaList.get(position).data.getThumbnail(activity.getApplicationContext()));
        timeView.setText(fmtDurationHMS(internalMediaList.get(position).data.duration()));

        return convertView;
    }

    /**
     * One hour or more gives "h:mm:ss", e.g. 3725000 gives "1:02:05". Otherwise the format is
     * "mm:ss", e.g. 65000 gives "01:05".
     */
    public static String fmtDurationHMS(long milli) {
        long hours, minutes, seconds, msec;
        if (milli >= (3600*1000)) {
            hours = milli / 3600000;
            minutes = (milli % 3600000) / 60000;
            seconds = (milli % 60000) / 1000;
            return String.format(Locale.US,"%d:%02d:%02d", hours, minutes, seconds);
        } else {
            minutes = (milli % 3600000) / 60000;
            seconds = (milli % 60000) / 1000;
            return String.format(Locale.US, "%02d:%02d", minutes, seconds);
        }
    }
}
