/*
 * Lists the packages named by two parallel string arrays, keys and display names, matched by
 * index. Each row's button drives FontDownloadChecker. A local broadcast receiver records progress
 * and failures and refreshes the list. Each row reads its package's state from FontDownloadChecker
 * afresh every time it is drawn. startDownload and getDownloadPromptRes are static so other
 * screens can start a package with the same network checks and mobile-data question.
 */
package com.kk.poem.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.kk.poem.R;
import com.kk.poem.download.FontDownloadChecker;
import com.kk.poem.util.DeviceUtils;
import com.kk.poem.util.FontUtils;
import com.kk.poem.util.NetworkUtils;
import com.kk.poem.view.ConfirmDialog;

import java.util.HashMap;
import java.util.Map;

/**
 * The content packages (full poems, annotations, translations, appreciations, authors) for reading
 * offline. Each row shows the package's state and offers the next step: download, pause, go on, or
 * delete once installed. The rows follow the downloader's broadcasts.
 */
public class DownloadActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Package keys from download_package_keys. Index i must match names[i] from
     * download_package_names, and the row position is that index.
     */
    private String[] keys;

    private String[] names;

    /** The last progress broadcast for each package, in percent. */
    private final Map<String, Integer> progress = new HashMap<String, Integer>();

    private BaseAdapter adapter;

    /**
     * Every registered action refreshes the list. Only step broadcasts change the stored progress,
     * and only a finished broadcast with a false result shows a toast. Start, pause and delete
     * broadcasts just trigger the redraw, because the rows read their states anew.
     */
    private final BroadcastReceiver downloadReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String key = intent.getStringExtra("param_download_resname");
            // Actions are matched by suffix; their full names carry the prefix that onCreate adds
            // to the filter.
            if (intent.getAction().endsWith("download_step")) {
                progress.put(key, intent.getIntExtra("param_download_step", 0));
            } else if (intent.getAction().endsWith("download_finished")
                    && !intent.getBooleanExtra("param_download_result", false)) {
                Toast.makeText(context, R.string.download_failed, Toast.LENGTH_SHORT).show();
            }
            adapter.notifyDataSetChanged();
        }
    };

    /**
     * Starts the download of a package unless it runs already; with no network it only says so.
     * Callers ask the user first.
     */
    public static void startDownload(String packageName, Activity activity) {
        // With no network nothing starts. Otherwise a package that is already downloading is left
        // alone, and DeviceUtils.canDownload must agree before FontDownloadChecker starts it.
        if (!NetworkUtils.isNetworkAvailable(activity)) {
            Toast.makeText(activity, R.string.without_network_to_download, Toast.LENGTH_SHORT).show();
        } else if (!FontDownloadChecker.isDownloading(packageName)
                && DeviceUtils.canDownload(activity, packageName)) {
            FontDownloadChecker.startDownload(activity, packageName, false);
        }
    }

    /**
     * The question asked before a package is downloaded over mobile data.
     */
    public static int getDownloadPromptRes(String packageName) {
        // Any key not listed here, such as the full poem package, gets the full-package question.
        switch (packageName) {
            case "poem_zhujie":
                return R.string.mobiledata_download_zhujie_package;
            case "poem_yiwen":
                return R.string.mobiledata_download_yiwen_package;
            case "poem_shangxi":
                return R.string.mobiledata_download_shangxi_package;
            case "poem_zuozhe":
                return R.string.mobiledata_download_zuozhe_package;
            default:
                return R.string.mobiledata_download_poem_full_package_continue;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_titled_list);
        // Both arrays are read before the adapter is created, because getCount uses keys.length.
        keys = getResources().getStringArray(R.array.download_package_keys);
        names = getResources().getStringArray(R.array.download_package_names);
        findViewById(R.id.image_back).setOnClickListener(this);
        TextView titleText = (TextView) findViewById(R.id.title_only_bar_name);
        titleText.setText(R.string.download_title);
        FontUtils.applyFont(this, titleText);

        adapter = new PackageAdapter();
        ((ListView) findViewById(R.id.list_content)).setAdapter(adapter);

        // Five actions, each with the same prefix. The receiver is registered locally, so only
        // broadcasts from this process arrive.
        IntentFilter filter = new IntentFilter();
        for (String action : new String[]{"download_start", "download_step", "download_paused",
                "download_finished", "delete_finished"}) {
            filter.addAction("com.kk.poem.action.broadcast_" + action);
        }
        LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(downloadReceiver, filter);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in onCreate. Without it, the receiver would keep the
        // finished activity and its adapter alive and keep redrawing them.
        LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(downloadReceiver);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.image_back) {
            finish();
            return;
        }
        // Only row buttons reach this point; their tag holds the row position set in getView.
        final int position = (Integer) v.getTag();
        final String key = keys[position];
        // The checks run in the same order as getView's labels, so each action matches the button
        // text. Downloading pauses, installed asks before deleting, and anything else, paused or
        // not, starts or resumes the download, asking first on mobile data.
        if (FontDownloadChecker.isDownloading(key)) {
            FontDownloadChecker.pauseDownload(key);
        } else if (FontDownloadChecker.isInstalled(key)) {
            confirm(getString(R.string.download_delete_confirm, names[position]), new Runnable() {
                @Override
                public void run() {
                    // Checked again when the user confirms, because a delete may have started
                    // while the dialog was open.
                    if (!FontDownloadChecker.isDeleting(key)) {
                        FontDownloadChecker.delete(DownloadActivity.this, key);
                    }
                }
            });
        } else if (NetworkUtils.isMobileNetwork(this)) {
            confirm(getString(getDownloadPromptRes(key)), new Runnable() {
                @Override
                public void run() {
                    startDownload(key, DownloadActivity.this);
                }
            });
        } else {
            startDownload(key, this);
        }
        // Redraws at once so the button label follows the new state. For confirmed actions,
        // confirm redraws again after the user agrees.
        adapter.notifyDataSetChanged();
    }

    /**
     * The action runs only from the confirm button; closing the dialog any other way does nothing.
     */
    private void confirm(String message, final Runnable action) {
        ConfirmDialog dialog = new ConfirmDialog(this);
        dialog.setMessage(message);
        dialog.setConfirmListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                action.run();
                adapter.notifyDataSetChanged();
            }
        });
        dialog.show();
    }

    private class PackageAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return keys.length;
        }

        @Override
        public Object getItem(int position) {
            return keys[position];
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Rows are recycled, and every text and the tag are set below, so no state carries
            // over from the row that was reused.
            if (convertView == null) {
                convertView = getLayoutInflater().inflate(R.layout.item_download_package, parent, false);
            }
            TextView nameText = (TextView) convertView.findViewById(R.id.download_package_name);
            TextView stateText = (TextView) convertView.findViewById(R.id.download_package_state);
            Button actionButton = (Button) convertView.findViewById(R.id.download_package_action);
            String key = keys[position];
            nameText.setText(names[position]);
            if (FontDownloadChecker.isDownloading(key)) {
                // Progress is null until the first step broadcast arrives and is shown as 0 then.
                // After a step of 40, the row shows the running text with 40.
                Integer percent = progress.get(key);
                stateText.setText(getString(R.string.download_state_running, percent == null ? 0 : percent));
                actionButton.setText(R.string.download_action_pause);
            } else if (FontDownloadChecker.isInstalled(key)) {
                stateText.setText(R.string.download_state_done);
                actionButton.setText(R.string.download_action_delete);
            } else if (FontDownloadChecker.isPaused(key)) {
                stateText.setText(R.string.download_state_paused);
                actionButton.setText(R.string.download_action_resume);
            } else {
                stateText.setText(R.string.download_state_none);
                actionButton.setText(R.string.download_action_start);
            }
            // The tag and the shared listener are set on every bind, so a recycled button always
            // points at its current position.
            actionButton.setTag(position);
            actionButton.setOnClickListener(DownloadActivity.this);
            FontUtils.applyFont(DownloadActivity.this, nameText, stateText, actionButton);
            return convertView;
        }
    }
}
