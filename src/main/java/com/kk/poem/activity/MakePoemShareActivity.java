/*
 * Renders a poem poster for a given template type and JSON, saves it as a JPEG and shares it to a
 * chosen social platform. onCreate reads the type and JSON extras, binds the views and starts
 * BitmapTask. Its background step, renderPoster, picks the template view for the type, draws it
 * and writes the file, recording the path and the parsed info in fields. Back on the main thread,
 * onPostExecute shows the preview, keeps the bitmap and asks the media scanner to index the file.
 * Each share button checks the network and the saved file, then hands the bitmap and path to a
 * ShareUploader created on first use, whose listener drives the progress bar.
 */
package com.kk.poem.activity;

import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.kk.poem.R;
import com.kk.poem.bean.PoemPictureInfo;
import com.kk.poem.praise.ShareListener;
import com.kk.poem.praise.ShareUploader;
import com.kk.poem.util.ActivityTracker;
import com.kk.poem.util.AssetHelper;
import com.kk.poem.util.BitmapSaver;
import com.kk.poem.util.FontUtils;
import com.kk.poem.util.NetworkUtils;
import com.kk.poem.util.ShareHelper;
import com.kk.poem.util.ShareHelper.SharePlatform;
import com.kk.poem.util.StoragePaths;
import com.kk.poem.view.AbstractMakePoemCouplet;
import com.kk.poem.view.ChunyiangranCoupletView;
import com.kk.poem.view.DailyTemplateView;
import com.kk.poem.view.FuqichunjieCoupletView;
import com.kk.poem.view.JinhouxianruiCoupletView;
import com.kk.poem.view.LifeTemplateView;
import com.kk.poem.view.LoveTemplateView;
import com.kk.poem.view.PosterTemplate101;
import com.kk.poem.view.PosterTemplate104;
import com.kk.poem.view.PosterTemplate112;
import com.kk.poem.view.PosterTemplate113;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

public class MakePoemShareActivity extends BaseActivity implements OnClickListener {
  private static final String logTag = MakePoemShareActivity.class
                                         .getSimpleName();
  /**
   * Share title and text that replace the poem's own for the five festive types checked in
   * resolveTitle and resolveContent.
   */
  private String blessingTitle="送祝福";
  private String blessingContent="春节到，祝福到，古诗词典真奇妙，贴副对联送亲友，祝您年年幸福到";
  private ImageView previewImage;
  private TextView  previewText, saveText, weixinCircleText, weixinText,
      sinaText, qqText, qqZoneText;
  private ProgressBar loadingProgress;
  private Bitmap shareBitmap;
  private AssetHelper posterAssets;
  private Resources resources;
  private int paramType = -1;
  private String paramJson;
  /**
   * Set by renderPoster on the background thread when a bitmap is produced; sharing will not start
   * while it is empty or the file is absent.
   */
  private String savedImagePath;
  private PoemPictureInfo poemInfo;
  /**
   * Created on the first share and then reused, so the title and content fixed at that moment
   * apply to every later share.
   */
  private ShareUploader shareManager;
  private SharePlatform shareChannel;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.make_poem_share);
    this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    
    paramType = getIntent().getIntExtra("make_poem_param_type", -1);
    paramJson = getIntent().getStringExtra("make_poem_param_json");
    if(paramType == -1 || TextUtils.isEmpty(paramJson)){
      // 参数不对
      finish();
    }

    resources = getResources();
    posterAssets = new AssetHelper(getResources(), getApplicationContext());

    // find views
    bindViews();

    FontUtils.applyFont(this, previewText, weixinCircleText, weixinText,
        sinaText, qqText, qqZoneText);

    // Rendering and saving run off the main thread; the preview, the status text and shareBitmap
    // are filled in by onPostExecute.
    new BitmapTask(paramType).execute(paramJson);

    ActivityTracker.track(this);
  }

  private void bindViews() {
    findViewById(R.id.close_button_id).setOnClickListener(this);
    previewImage = (ImageView) findViewById(R.id.share_preview_img);
    saveText = (TextView) findViewById(R.id.share_bitmap_save_text);
    previewText = (TextView) findViewById(R.id.share_preview_text);
    loadingProgress = (ProgressBar) findViewById(R.id.loading_progress);
    
    weixinCircleText = (TextView) findViewById(R.id.share_preview_text_weixin_circle);
    weixinText = (TextView) findViewById(R.id.share_preview_text_weixin);
    sinaText = (TextView) findViewById(R.id.share_preview_text_sina);
    qqText = (TextView) findViewById(R.id.share_preview_text_qq);
    qqZoneText = (TextView) findViewById(R.id.share_preview_text_qqzone);
    
    weixinCircleText.setOnClickListener(shareClickListener);
    weixinText.setOnClickListener(shareClickListener);
    sinaText.setOnClickListener(shareClickListener);
    qqText.setOnClickListener(shareClickListener);
    qqZoneText.setOnClickListener(shareClickListener);
    
    FontUtils.applyFont(getApplicationContext(), saveText, previewText,
        weixinCircleText, weixinText, sinaText, qqText, qqZoneText);
  }

  OnClickListener shareClickListener = new OnClickListener() {

    @Override
    public void onClick(View v) {
      int vId = v.getId();
      
      // Without a network every share button only shows a toast.
      if (!NetworkUtils.isNetworkAvailable(MakePoemShareActivity.this.getApplicationContext())) {
        showToast(R.string.network_disabled);
      } else {
        // Default platform, kept when the clicked view's id matches none of the cases.
        shareChannel=SharePlatform.WEIXIN_CIRCLE;
        switch (vId) {
          case R.id.share_preview_text_weixin_circle:
            shareChannel=SharePlatform.WEIXIN_CIRCLE;
            break;
          case R.id.share_preview_text_weixin:
            shareChannel=SharePlatform.WEIXIN;
            break;
          case R.id.share_preview_text_sina:
            shareChannel=SharePlatform.SINA;
            break;
          case R.id.share_preview_text_qq:
            shareChannel=SharePlatform.QQ;
            break;
          case R.id.share_preview_text_qqzone:
            shareChannel=SharePlatform.QZONE;
            break;

          default:
            break;
        }
        // Sharing needs the saved file; the path is empty before BitmapTask finishes or when no
        // bitmap was rendered.
        if (TextUtils.isEmpty(savedImagePath)) {
          Toast.makeText(MakePoemShareActivity.this, R.string.make_poem_share_file_not_found,
              Toast.LENGTH_SHORT).show();
          return;
        }
        File imgF = new File(savedImagePath);
        if (!imgF.exists()) {
          Toast.makeText(MakePoemShareActivity.this, R.string.make_poem_share_file_not_found,
              Toast.LENGTH_SHORT).show();
          return;
        }
        if(shareManager==null){
          String title = resolveTitle();
          String content=resolveContent();
          shareManager = new ShareUploader(MakePoemShareActivity.this, title, content);
          shareManager.setListener(shareCallback);
        }
        // Passes both the bitmap kept by onPostExecute and the saved file path for the chosen
        // platform.
        shareManager.share(shareBitmap, savedImagePath, shareChannel);

      }
    }

  };
  
  /**
   * Shows the progress bar while a share runs and hides it when the share ends; only a failure
   * also shows a toast.
   */
  private ShareListener shareCallback = new ShareListener() {
    @Override
    public void onStart(SharePlatform platform) {
      if (loadingProgress != null) {
        loadingProgress.setVisibility(View.VISIBLE);
      }
    }
    
    @Override
    public void onSuccess(SharePlatform platform) {
      if (loadingProgress != null) {
        loadingProgress.setVisibility(View.GONE);
      }
    }

    @Override
    public void onFailure(SharePlatform platform) {
      if (loadingProgress != null) {
        loadingProgress.setVisibility(View.GONE);
      }
      Toast.makeText(MakePoemShareActivity.this, R.string.file_upload_fail,
          Toast.LENGTH_SHORT).show();
    }

    
  };
  
  /**
   * Runs on BitmapTask's worker thread and writes poemInfo and savedImagePath as side effects; an
   * unknown type leaves posterView null, so no file is written and null is returned.
   */
  protected Bitmap renderPoster(String json, int posterType) {
    PoemPictureInfo info = parseInfo(json);
    poemInfo = info;
    AbstractMakePoemCouplet posterView = null;
    switch (posterType) {
    case MakePoemTemplateActivity.LOVE_TYPE:
      posterView = new LoveTemplateView(resources, posterAssets);
      break;
    case MakePoemTemplateActivity.LIFE_TYPE:
      posterView = new LifeTemplateView(resources, posterAssets);
      break;
    case MakePoemTemplateActivity.DAILY_TYPE:
      posterView = new DailyTemplateView(resources, posterAssets);
      break;
    case MakePoemTemplateActivity.SPRING_TYPE:
      posterView = new ChunyiangranCoupletView(resources, posterAssets);
      break;
    case MakePoemTemplateActivity.MONKEY_TYPE:
      posterView = new JinhouxianruiCoupletView(resources, posterAssets);
      break;
    case MakePoemTemplateActivity.FESTIVAL_TYPE:
      posterView = new FuqichunjieCoupletView(resources, posterAssets);
      break;
    case MakePoemTemplateActivity.SEPARATE_TYPE:
      posterView = new PosterTemplate101(resources, posterAssets);
      break;
    case MakePoemTemplateActivity.SEASON_TYPE:
      posterView = new PosterTemplate104(resources, posterAssets);
      break;
    case MakePoemTemplateActivity.SCHOLAR_TYPE:
        posterView = new PosterTemplate112(resources, posterAssets);
        break;
    case MakePoemTemplateActivity.BLESSING_TYPE:
      posterView = new PosterTemplate113(resources, posterAssets);
      break;
    default:
      break;
    }

    Bitmap bitmap = null;
    if (posterView != null) {
      // The parsed info is null when the JSON did not parse, and it is passed to the template as
      // it is.
      posterView.setPictureInfo(info);
      bitmap = posterView.createBitmap();
      if (bitmap != null) {
        // Files go under the picture folder of StoragePaths.rootPath, named by the current time to
        // the second as year-month-day-hour-minute-second plus .jpg; two renders in the same
        // second get the same name.
        String parentPath = StoragePaths.rootPath + "picture/";
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss");

        Date curDate = new Date(System.currentTimeMillis());
        String str = formatter.format(curDate);
        String fileName = str + ".jpg";

        String path = parentPath + fileName;
        savedImagePath = path;
        BitmapSaver.save(bitmap, new File(path), 100);
      }
    }
    return bitmap;
  }
  
  private class BitmapTask extends AsyncTask<String, Void, Bitmap> {
    
    private int posterType;
    public BitmapTask(int posterType){
      this.posterType = posterType;
    }
    
    @Override
    protected Bitmap doInBackground(String... params) {
      // Only the first parameter is used: the JSON given to execute.
      String json = params[0];
      return renderPoster(json, posterType);
    }

    @Override
    protected void onPostExecute(Bitmap bitmap) {
      super.onPostExecute(bitmap);
      // The progress bar is hidden whether or not a bitmap was produced.
      loadingProgress.setVisibility(View.GONE);
      if (bitmap != null) {
        shareBitmap = bitmap;
        previewImage.setImageBitmap(bitmap);
        // The media scan makes the saved JPEG visible to gallery apps.
        if (!TextUtils.isEmpty(savedImagePath)) {
          File imgF = new File(savedImagePath);
          scanMediaFile(imgF);
        }
        saveText.setText(R.string.make_poem_saved);
      } else {
        saveText.setText(R.string.make_poem_fail);
      }
    }
  }

  private PoemPictureInfo parseInfo(String json){
    try {
      return new Gson().fromJson(json, PoemPictureInfo.class);
    } catch (Exception e) {
      e.printStackTrace();
    }
    return null;
  }
  
  /**
   * Broadcasts a scan request so the system media store indexes the file; a file that does not
   * exist is skipped without notice.
   */
  private void scanMediaFile(File imgF) {
    if(imgF.exists()){
      Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
      Uri uri = Uri.fromFile(imgF);
      intent.setData(uri);
      sendBroadcast(intent);
    }
  }
  
  
  private String resolveTitle(){
    // The app name remains only when poemInfo is null, that is before rendering has finished or
    // when the JSON did not parse.
    String title = getString(R.string.app_name);
    if(poemInfo != null){
      title = poemInfo.getTitle().getTitle();
      if(paramType == MakePoemTemplateActivity.SPRING_TYPE||paramType == MakePoemTemplateActivity.MONKEY_TYPE||paramType == MakePoemTemplateActivity.SCHOLAR_TYPE||paramType == MakePoemTemplateActivity.BLESSING_TYPE||paramType == MakePoemTemplateActivity.FESTIVAL_TYPE){
        title = blessingTitle;
      }
    }
    return title;
  }
  
  private String resolveContent(){
    String title = getString(R.string.share_content);
    // Unlike the title, the content does not depend on poemInfo: it is the share_content string
    // unless the type is one of the five festive types.
    if(paramType == MakePoemTemplateActivity.SPRING_TYPE||paramType == MakePoemTemplateActivity.MONKEY_TYPE||paramType == MakePoemTemplateActivity.SCHOLAR_TYPE||paramType == MakePoemTemplateActivity.BLESSING_TYPE||paramType == MakePoemTemplateActivity.FESTIVAL_TYPE){
      title = blessingContent;
    }
    return title;
  }

  @Override
  public void onClick(View v) {
    switch (v.getId()) {
    case R.id.close_button_id:
      finish();
      break;
    default:
      break;
    }
  }

  private boolean isHoneycombOrLater() {
    return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
  }

  @Override
  protected void onDestroy() {
    // The bitmap is recycled by hand only below Honeycomb; on later versions it is left to the
    // garbage collector.
    if (!isHoneycombOrLater() && shareBitmap != null && !shareBitmap.isRecycled()) {
      shareBitmap.recycle();
    }
    // A new ShareHelper is created here only to call release.
    ShareHelper shareHelper = new ShareHelper(this);
    shareHelper.release();
    super.onDestroy();
  }
}
