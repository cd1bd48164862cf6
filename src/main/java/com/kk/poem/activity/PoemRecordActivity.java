/*
 * Shows a poem's name, author and text from the intent and starts or stops an Mp3Recorder with one
 * button. startRecording asks for the microphone permission when needed and runs again after a
 * grant; it then opens a new timestamped file and starts a clock that ticks once a second.
 * stopRecording ends the recording, stops the clock, saves a row through PoemProvider and hands
 * that row to RecordUploadDialog. Whether recorder is null is the only recording state.
 */
package com.kk.poem.activity;

import android.Manifest;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.kk.poem.R;
import com.kk.poem.bean.LocalRecordInfo;
import com.kk.poem.media.Mp3Recorder;
import com.kk.poem.provider.PoemProvider;
import com.kk.poem.util.FontUtils;
import com.kk.poem.util.StoragePaths;
import com.kk.poem.view.RecordUploadDialog;

import java.io.File;

/**
 * Records a recitation of a poem (_id) while showing its text (pick_background_param_poem_*). A
 * finished recording is kept as an MP3 file in local_record, and the upload dialog offers to
 * publish it.
 */
public class PoemRecordActivity extends BaseFragmentActivity implements View.OnClickListener {

    private int poemId;

    private Button recordButton;

    private TextView timeText;

    /**
     * Non-null exactly while a recording runs; onClick uses this to choose between start and stop.
     */
    private Mp3Recorder recorder;

    /**
     * Path of the latest recording's file, kept so stopRecording can store it in the row.
     */
    private String recordPath;

    private long startTime;

    private final Handler handler = new Handler();

    /**
     * Shows the elapsed time as minutes and seconds and reposts itself every second until
     * removeCallbacks drops it. For example, 75000 ms after the start gives 1 and 15 for the
     * record_time format.
     */
    private final Runnable clockTick = new Runnable() {
        @Override
        public void run() {
            long seconds = (System.currentTimeMillis() - startTime) / 1000;
            timeText.setText(getString(R.string.record_time, seconds / 60, seconds % 60));
            handler.postDelayed(this, 1000);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_poem_record);
        Intent intent = getIntent();
        // A missing extra gives 0, which is what is then saved as poem_id.
        poemId = intent.getIntExtra("_id", 0);
        findViewById(R.id.image_back).setOnClickListener(this);
        TextView titleText = (TextView) findViewById(R.id.title_only_bar_name);
        titleText.setText(R.string.record_title);
        TextView nameText = (TextView) findViewById(R.id.record_poem_mingcheng);
        nameText.setText(intent.getStringExtra("pick_background_param_poem_mingcheng"));
        TextView authorText = (TextView) findViewById(R.id.record_poem_author);
        authorText.setText(intent.getStringExtra("pick_background_param_poem_author"));
        TextView contentText = (TextView) findViewById(R.id.record_poem_content);
        contentText.setText(intent.getStringExtra("pick_background_param_poem_content"));
        timeText = (TextView) findViewById(R.id.record_time_text);
        recordButton = (Button) findViewById(R.id.record_button);
        recordButton.setOnClickListener(this);
        FontUtils.applyFont(this, titleText, nameText, authorText, contentText, timeText, recordButton);
    }

    @Override
    public void onClick(View v) {
        if (v == recordButton) {
            if (recorder == null) {
                startRecording();
            } else {
                stopRecording();
            }
        } else {
            finish();
        }
    }

    private void startRecording() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO)
                != PackageManager.PERMISSION_GRANTED) {
            // Returns at once; recording starts only after onRequestPermissionsResult reports a
            // grant and calls this method again.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.RECORD_AUDIO}, 1);
            return;
        }
        // A recitation that is playing stops first.
        sendBroadcast(new Intent("com.kk.poem.action.broadcast_close_record"));
        File dir = new File(StoragePaths.rootPath, "record");
        // Needed for the first recording, when the record folder may not exist yet.
        dir.mkdirs();
        // Named by the current time in milliseconds, so each recording gets a file of its own.
        recordPath = new File(dir, System.currentTimeMillis() + ".mp3").getPath();
        recorder = new Mp3Recorder(recordPath);
        if (!recorder.start()) {
            // Clearing the recorder makes the next tap a start again, not a stop of a recorder
            // that never ran.
            recorder = null;
            Toast.makeText(this, R.string.record_failed, Toast.LENGTH_SHORT).show();
            return;
        }
        startTime = System.currentTimeMillis();
        // Runs once right away so the time shows 0 and 0 at once; from then on it reposts itself.
        clockTick.run();
        recordButton.setText(R.string.record_stop);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Any result other than a granted first entry, including an empty array from a cancelled
        // request, shows the failure toast.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            startRecording();
        } else {
            Toast.makeText(this, R.string.record_failed, Toast.LENGTH_SHORT).show();
        }
    }

    private void stopRecording() {
        boolean written = recorder.stop();
        // Cleared before the checks, so the next tap starts a new recording even when this one
        // failed.
        recorder = null;
        handler.removeCallbacks(clockTick);
        recordButton.setText(R.string.record_start);
        // When nothing was written, no row is saved and no dialog opens.
        if (!written) {
            Toast.makeText(this, R.string.record_failed, Toast.LENGTH_SHORT).show();
            return;
        }

        LocalRecordInfo info = new LocalRecordInfo();
        info.poemId = poemId;
        info.localFile = recordPath;
        info.rename = getString(R.string.record_share_mine_desc_text);
        // The time of saving in milliseconds, stored as text.
        info.recordTime = String.valueOf(System.currentTimeMillis());
        ContentValues values = new ContentValues();
        values.put("poem_id", info.poemId);
        values.put("file", info.localFile);
        values.put("name", info.rename);
        values.put("record_time", info.recordTime);
        // The returned Uri ends with the new row id; when the insert returns null, mId keeps its
        // default of 0.
        Uri uri = getContentResolver().insert(PoemProvider.LOCAL_RECORD_URI, values);
        if (uri != null) {
            info.mId = (int) ContentUris.parseId(uri);
        }
        RecordUploadDialog dialog = new RecordUploadDialog(this);
        dialog.setRecordInfo(info);
        dialog.show();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Leaving while a recording runs stops the recorder and the clock, and no row is saved for
        // that recording.
        if (recorder != null) {
            recorder.stop();
            handler.removeCallbacks(clockTick);
        }
    }
}
