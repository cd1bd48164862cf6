/*
 * The receiver is registered on the process-wide local broadcast manager for as long as the view
 * exists. It records the percent each broadcast carries, keyed by poem id, and asks the adapter to
 * rebind. bindLine then reads the download settings and that map to show each row in one of three
 * states: downloaded, downloading with a percent, or not yet downloaded with a download button. A
 * button press queues the download and rebinds the rows.
 */
package com.kk.poem.view;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.kk.poem.R;
import com.kk.poem.data.entity.poem.PoemItem;
import com.kk.poem.download.AudioDownloadSettings;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Every poem that has a recitation, with its download: the button queues it, and the row follows
 * the download's broadcasts until it is done.
 */
public class AudioListFragment extends PoemItemListFragment {

    /** The last progress broadcast for each poem, in percent. */
    private final Map<Integer, Integer> progress = new HashMap<Integer, Integer>();

    private final BroadcastReceiver downloadReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A broadcast without these extras records 0, and poem id 0 when the id is missing.
            // Every watched state, not only "step", overwrites the last value.
            progress.put(intent.getIntExtra("param_download_voice_poem_id", 0),
                    intent.getIntExtra("param_download_voice_step", 0));
            adapter.notifyDataSetChanged();
        }
    };

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        IntentFilter filter = new IntentFilter();
        // One receiver covers all five download states. Each action name is the shared prefix plus
        // the state.
        for (String state : new String[]{"waiting", "start", "step", "paused", "finished"}) {
            filter.addAction("com.kk.poem.action.broadcast_download_voice_" + state);
        }
        // The application context's manager is used here and again in onDestroyView, so
        // unregistering reaches the same manager that registered the receiver.
        LocalBroadcastManager.getInstance(getActivity().getApplicationContext())
                .registerReceiver(downloadReceiver, filter);
        // The list is refreshed only after the receiver is in place.
        refresh();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        LocalBroadcastManager.getInstance(getActivity().getApplicationContext())
                .unregisterReceiver(downloadReceiver);
    }

    @Override
    protected List<PoemItem> loadPoems() {
        // The selection passed to queryPoems picks the poems whose shipin column is 1.
        return queryPoems("shipin = 1");
    }

    @Override
    protected String getEmptyText() {
        return getString(R.string.audio_all_empty);
    }

    @Override
    protected PoemItemAdapter createAdapter() {
        return new PoemItemAdapter(poems) {
            @Override
            protected void bindLine(final PoemItem poem, TextView lineText, ImageButton button) {
                // Every bind first hides the button, so only the not-downloaded state ends up
                // showing it.
                button.setVisibility(View.GONE);
                if (AudioDownloadSettings.isAudioDownloaded(poem.id)) {
                    lineText.setText(R.string.audio_downloaded);
                } else if (AudioDownloadSettings.isAudioDownloading(poem.id)) {
                    Integer percent = progress.get(poem.id);
                    // A poem that is downloading but has had no broadcast yet shows 0%.
                    lineText.setText(getString(R.string.download_state_running, percent == null ? 0 : percent));
                } else {
                    lineText.setText(R.string.audio_download_state);
                    button.setVisibility(View.VISIBLE);
                    button.setImageResource(android.R.drawable.stat_sys_download);
                    button.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            new AudioDownloadSettings().startDownload(getActivity(), poem.id);
                            // The rows are rebound right away, so the pressed row shows whatever
                            // state the download settings now report.
                            adapter.notifyDataSetChanged();
                        }
                    });
                }
            }
        };
    }
}
