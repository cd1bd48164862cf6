/*
 * Fills the inherited poem list from the download records: loadPoems walks every record and looks
 * up its poem by id. refresh() runs after the view is created, again whenever a local broadcast
 * announces a finished download, and after each delete. The receiver is registered in
 * onViewCreated and removed in onDestroyView, both through the application context held in
 * appContext, so the two calls must stay paired. A delete removes the record first, then the file,
 * then reloads the list.
 */
package com.kk.poem.view;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.AdapterView;

import com.kk.poem.R;
import com.kk.poem.data.entity.poem.PoemItem;
import com.kk.poem.download.AudioDownloadSettings;
import com.kk.poem.provider.AudioDownloadDao;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The recitations downloaded to this device, newest first. A long press deletes one, and a
 * finished download shows up at once.
 */
public class DownloadedAudioFragment extends PoemItemListFragment {

    private Context appContext;

    private final BroadcastReceiver downloadReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            refresh();
        }
    };

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Must be set before the receiver registration and the first refresh() below, since both
        // use it, and onDestroyView needs the same context to unregister.
        appContext = getActivity().getApplicationContext();
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                PoemItem poem = (PoemItem) parent.getItemAtPosition(position);
                if (poem != null) {
                    confirmDelete(poem);
                }
                // Returns true even when the item is null, so the long press is always consumed
                // and no click follows it.
                return true;
            }
        });
        LocalBroadcastManager.getInstance(appContext).registerReceiver(
                downloadReceiver, new IntentFilter("com.kk.poem.action.broadcast_download_voice_finished"));
        refresh();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Uses the same application context as the registration, so onViewCreated must have run
        // and set appContext.
        LocalBroadcastManager.getInstance(appContext).unregisterReceiver(downloadReceiver);
    }

    @Override
    protected List<PoemItem> loadPoems() {
        List<PoemItem> result = new ArrayList<PoemItem>();
        // Poems follow the order in which the records are returned. A record whose poem is not
        // found adds nothing, and a record repeated in the list would show its poem twice.
        for (AudioDownloadDao.DownloadRecord record : AudioDownloadDao.loadDownloads(appContext)) {
            result.addAll(queryPoems("_id = ?", String.valueOf(record.poemId)));
        }
        return result;
    }

    @Override
    protected String getEmptyText() {
        return getString(R.string.audio_downloaded_empty);
    }

    private void confirmDelete(final PoemItem poem) {
        ConfirmDialog dialog = new ConfirmDialog(getActivity());
        dialog.setMessage(getString(R.string.audio_delete_confirm, poem.title));
        dialog.setConfirmListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The record goes first and the file second; the file's delete result is ignored,
                // so a missing file still leaves the record removed and the list refreshed.
                AudioDownloadDao.removeDownload(appContext, poem.id);
                new File(AudioDownloadSettings.getDownloadedPath(poem.id)).delete();
                refresh();
            }
        });
        dialog.show();
    }
}
