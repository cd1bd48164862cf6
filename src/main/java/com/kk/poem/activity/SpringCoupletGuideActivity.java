/*
 * Shows a spring festival couplet poster as a guide screen. The button opens the template maker.
 * Otherwise the screen moves to the main activity after 4.5 s or on Back, and the isFinishing
 * checks keep these paths from both navigating. PosterLoadTask picks a random couplet from the
 * JSON list loaded in onCreate, falls back to fixed text if that entry is incomplete, fills a
 * template read from assets and parsed with Gson, and renders it with ChunyiangranCoupletView.
 * Touch input is swallowed until the task's onPostExecute sends MSG_ENABLE_TOUCH through
 * GuideHandler.
 */
package com.kk.poem.activity;

import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.kk.poem.R;
import com.kk.poem.bean.PoemPictureInfo;
import com.kk.poem.util.AssetHelper;
import com.kk.poem.util.CoupletLoader;
import com.kk.poem.util.CoupletLoader.CoupletEntry;
import com.kk.poem.util.FontUtils;
import com.kk.poem.view.AbstractMakePoemCouplet;
import com.kk.poem.view.ChunyiangranCoupletView;

import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class SpringCoupletGuideActivity extends BaseActivity implements
        View.OnClickListener {
    private static final String TAG = "CoupletGuideActivity";

    // Asset目录下的模板文件名称
    private static final String TEMPLATE_PATH = "template/template_chunyiangran.json";

    // Asset目录下的对联内容文件名称
    private static final String COUPLET_JSON_NAME = "couplet_guide_spring_festival.json";
    private static final int MSG_ENABLE_TOUCH = 200;

    private Resources resources;
    private AssetHelper renderer;
    private Bitmap posterBitmap;
    private ImageView poemImage;
    private View guideButton;
    /**
     * Replaced by the list from CoupletLoader in onCreate; PosterLoadTask reads it in the
     * background.
     */
    private List<CoupletEntry> couplets = new ArrayList<CoupletEntry>(5);
    private GuideHandler guideHandler;
    /**
     * False until the poster task finishes, whether or not a bitmap was produced.
     */
    private boolean touchEnabled = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.ac_spring_couplet);

        getWindow().addFlags(
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        guideHandler = new GuideHandler(this);
        resources = getResources();
        renderer = new AssetHelper(getResources(), getApplicationContext());

        poemImage = findViewById(R.id.couplet_poem_img);
        guideButton = findViewById(R.id.couplet_guide_btn);
        guideButton.setOnClickListener(this);

        Runnable r = new Runnable() {
            public void run() {
                if (!isFinishing()) {
                    openMainActivity();
                }
            }
        };
        // Auto-advances after 4500 ms unless the button or Back has already finished the activity.
        guideButton.postDelayed(r, 4500);

        // local font
        TextView txtNormal = findViewById(R.id.couplet_text);
        txtNormal.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        txtNormal.getPaint().setAntiAlias(true);
        FontUtils.applyFont(getApplicationContext(), txtNormal);

        // The couplet list must be loaded before the poster task starts, because the task picks
        // from it.
        loadCoupletList();

        loadPoster();
    }

    public boolean dispatchTouchEvent(MotionEvent event) {
        if (!touchEnabled) {
            // Returning true consumes the event, so no view gets touches until the poster task has
            // finished.
            return true;
        }
        return super.dispatchTouchEvent(event);
    }

    private void loadCoupletList() {
        couplets = CoupletLoader.load(getApplicationContext(), COUPLET_JSON_NAME);
    }

    private void loadPoster() {
        new PosterLoadTask().execute();
    }

    private String readAssetText(String name) {
        // Returns null if the asset cannot be opened or read, and parsePictureInfo likewise
        // returns null when Gson fails.
        String text = null;
        InputStream is;
        try {
            is = getResources().getAssets().open(name);

            if (is != null) {
                int size = is.available();
                // Read the entire asset into a local byte buffer.
                byte[] buffer = new byte[size];
                int total = 0;
                int count = 0;
                while ((count = is.read(buffer, 0, size)) != -1) {
                    total += count;
                }
                is.close();
                text = new String(buffer, 0, total);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return text;
    }

    private PoemPictureInfo parsePictureInfo(String json) {
        PoemPictureInfo picInfo = null;
        try {
            Gson gson = new Gson();
            picInfo = gson.fromJson(json, PoemPictureInfo.class);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return picInfo;
    }

    @Override
    public void onClick(View v) {
        if (v.equals(guideButton)) {
            if (!isFinishing()) {
                openMakeTemplate();
            }
        }
    }

    private void openMakeTemplate() {
        AbstractMakePoemCouplet.clearCache();
        Intent intent = new Intent(this, MakePoemTemplateActivity.class);
        // FLAG_ACTIVITY_CLEAR_TOP together with finish() leaves this guide off the back stack.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }

    private void openMainActivity() {
        AbstractMakePoemCouplet.clearCache();
        Intent intent = new Intent(this, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The rendered poster is recycled here, since this activity owns it once onPostExecute has
        // stored it.
        if (posterBitmap != null) {
            if (!posterBitmap.isRecycled()) {
                posterBitmap.recycle();
            }
            posterBitmap = null;
        }
    }

    @Override
    public void onBackPressed() {
        if (!isFinishing()) {
            openMainActivity();
        }
    }

    /**
     * Holds the activity weakly, so a pending message does not keep a destroyed activity in
     * memory.
     */
    private static class GuideHandler extends Handler {
        private WeakReference<SpringCoupletGuideActivity> activityRef;

        public GuideHandler(SpringCoupletGuideActivity activity) {
            activityRef = new WeakReference<SpringCoupletGuideActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            SpringCoupletGuideActivity activity = activityRef.get();
            if (activity == null) {
                // The activity has been GCed
                return;
            }

            switch (msg.what) {
                case MSG_ENABLE_TOUCH:
                    activity.touchEnabled = true;
                    break;

                default:
                    break;
            }
        }
    }

    /**
     * 后台生成春联海报图片
     */
    private class PosterLoadTask extends AsyncTask<Void, Void, Bitmap> {
        @Override
        protected Bitmap doInBackground(Void... params) {
            CoupletEntry couplet = null;
            boolean isCoupletValid = false;

            if (!couplets.isEmpty()) {
                int random = couplets.size();
                // nextInt(size) gives an index from 0 to size - 1; for a list of 5 that is 0 to 4.
                int index = (new Random()).nextInt(random);
                if (index >= 0 && index < couplets.size()) {
                    couplet = couplets.get(index);
                    if (!TextUtils.isEmpty(couplet.title)
                            && !TextUtils.isEmpty(couplet.upperLine)
                            && !TextUtils.isEmpty(couplet.lowerLine)) {
                        isCoupletValid = true;
                    }
                }
            }

            // An empty list or an entry with an empty title, upper line or lower line falls back
            // to the fixed couplet.
            if (!isCoupletValid) {
                couplet = new CoupletEntry();
                couplet.title = "古诗词典";
                couplet.upperLine = "词咏春秋日月书诗社";
                couplet.lowerLine = "墨香古今四季品香茶";
            }

            String templateStr = readAssetText(TEMPLATE_PATH);
            PoemPictureInfo pictureInfo = parsePictureInfo(templateStr);

            pictureInfo.getTitle().setTitle(couplet.title);
            pictureInfo.getContent().setContent(couplet.upperLine + "\n" + couplet.lowerLine);

            AbstractMakePoemCouplet coupletView = new ChunyiangranCoupletView(resources, renderer);
            coupletView.setPictureInfo(pictureInfo);

            return coupletView.createBitmap();
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            // Touch is enabled even when no bitmap was produced, so the button still works.
            guideHandler.sendEmptyMessage(MSG_ENABLE_TOUCH);
            if (bitmap != null && !bitmap.isRecycled()) {
                posterBitmap = bitmap;
                poemImage.setImageBitmap(bitmap);
            }
        }
    }
}
