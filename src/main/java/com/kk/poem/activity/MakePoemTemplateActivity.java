/*
 * Lets the user pick one of ten poem picture templates from a horizontal thumbnail strip, shows
 * the chosen one full-screen, and passes it on to content editor and share screens. onCreate
 * builds one TemplateItem per template, and LoadTask then reads each template's JSON and thumbnail
 * off the main thread. When loading ends, touch is enabled and a preview render of the first
 * template starts through TemplateHandler. Each preview RenderTask posts MSG_APPLY_BACKGROUND,
 * which leads to a full render whose bitmap and JSON become the current template. Results from the
 * editor come back through ApplyTask, which copies the edited title and content into every
 * template and re-renders the edited one.
 */
package com.kk.poem.activity;

import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TextView;

import com.kk.poem.R;
import com.kk.poem.bean.Condition;
import com.kk.poem.bean.PoemPictureInfo;
import com.kk.poem.log.ErrorLogger;
import com.kk.poem.util.ActivityTracker;
import com.kk.poem.util.AssetHelper;
import com.kk.poem.util.DeviceUtils;
import com.kk.poem.util.FontUtils;
import com.kk.poem.util.NetworkUtils2;
import com.kk.poem.view.AbstractMakePoemCouplet;
import com.kk.poem.view.HorizontalListView;
import com.kk.poem.view.ChunyiangranCoupletView;
import com.kk.poem.view.FuqichunjieCoupletView;
import com.kk.poem.view.JinhouxianruiCoupletView;
import com.kk.poem.view.LifeTemplateView;
import com.kk.poem.view.LoveTemplateView;
import com.kk.poem.view.DailyTemplateView;
import com.kk.poem.view.PosterTemplate104;
import com.kk.poem.view.PosterTemplate101;
import com.kk.poem.view.PosterTemplate112;
import com.kk.poem.view.PosterTemplate113;

import java.lang.ref.WeakReference;
import java.util.LinkedList;
import java.util.List;

/**
 * currentType and currentJson are what the editor and share screens receive; currentJson is
 * written in a full render's background step and currentType in that render's onPostExecute.
 */
public class MakePoemTemplateActivity extends BaseActivity implements View.OnClickListener {

    /** logger */
    private static final String LOG_TAG = "MakePoemTemplate";

    /** template types */
    public static final int LOVE_TYPE = 100;
    public static final int SEPARATE_TYPE = 101;
    public static final int LIFE_TYPE = 102;
    public static final int DAILY_TYPE = 103;
    public static final int SEASON_TYPE = 104;

    /**
     * Types 110 to 114 are the couplet templates: startContentEditor sends them to
     * MakeCoupletContentActivity instead of MakePoemContentActivity.
     */
    public static final int SPRING_TYPE = 110;
    public static final int MONKEY_TYPE = 111;
    public static final int SCHOLAR_TYPE = 112;
    public static final int BLESSING_TYPE = 113;
    public static final int FESTIVAL_TYPE = 114;


    /** msg of enable touch */
    private static final int MSG_ENABLE_TOUCH = 200;

    /** json path */
    private static final String LOVE_TEMPLATE_PATH = "template/template_love.json";
    private static final String SEPARATE_TEMPLATE_PATH = "template/template_separate.json";
    private static final String LIFE_TEMPLATE_PATH = "template/template_life.json";
    private static final String REALITY_TEMPLATE_PATH = "template/template_reality.json";
    private static final String SEASON_TEMPLATE_PATH = "template/template_season.json";

    private static final String CHUNYIANGRAN_TEMPLATE_PATH = "template/template_chunyiangran.json";
    private static final String JINHOUXIANRUI_TEMPLATE_PATH = "template/template_jinhouxianrui.json";
    private static final String XUEZHILIZHI_TEMPLATE_PATH = "template/template_xuezilizhi.json";
    private static final String ZHUFUMANMAN_TEMPLATE_PATH = "template/template_zhufumanman.json";
    private static final String FUQICHUNJIE_TEMPLATE_PATH = "template/template_fuqichunjie.json";

    /** handler messages */
    public static final int MSG_APPLY_BACKGROUND = 100;
    /**
     * These values equal LOVE_TYPE and SEPARATE_TYPE, but they are only used as Message.what for
     * TemplateHandler, whose switch tells 100, 101 and MSG_ENABLE_TOUCH (200) apart.
     */
    public static final int MSG_REFRESH_PREVIEW = 101;

    /** button close */
    private ImageButton closeButton;
    
    /** button unfold */
    private ImageButton unfoldButton;
    
    /** button confirm */
    private TextView confirmButton;

    /** animation template background */
    private View templateBackground;
    
    /** template background */
    private View backgroundLayout;
    
    /** template list */
    private HorizontalListView templateList;
    
    /** progress bar */
    private ProgressBar loadingProgress;
    
    /** current type */
    private int currentType;
    
    /** current json */
    private String currentJson;
    
    /** selected background */
    private WeakReference<Bitmap> selectedBitmapRef;
    
    /** preview background */
    private WeakReference<Bitmap> previewBitmapRef;
    
    /** resource helper */
    private AssetHelper resourceHelper;
    
    /** resources */
    private Resources resources;
    
    /** allowed touch events */
    private boolean touchEnabled = false;

    /** structure of all templates, please add type position wisely */
    private int[] templateTypeIds = {LOVE_TYPE, SEPARATE_TYPE, LIFE_TYPE, DAILY_TYPE, SEASON_TYPE, SPRING_TYPE, MONKEY_TYPE, SCHOLAR_TYPE, BLESSING_TYPE, FESTIVAL_TYPE};

    /** structure of all json, please add template path wisely */
    private String[] templatePaths = {LOVE_TEMPLATE_PATH, SEPARATE_TEMPLATE_PATH, LIFE_TEMPLATE_PATH, REALITY_TEMPLATE_PATH, SEASON_TEMPLATE_PATH, CHUNYIANGRAN_TEMPLATE_PATH, JINHOUXIANRUI_TEMPLATE_PATH, XUEZHILIZHI_TEMPLATE_PATH, ZHUFUMANMAN_TEMPLATE_PATH, FUQICHUNJIE_TEMPLATE_PATH};

    /** structure of all thumbnails, please add template thumb wisely */
    private int[] thumbnailResIds = {R.drawable.make_poem_love_thumb,
        R.drawable.make_poem_separate_thumb, R.drawable.make_poem_life_thumb,
        R.drawable.make_poem_reality_thumb,
        R.drawable.make_poem_season_thumb,
        R.drawable.make_poem_chunyiangran_thumb,
        R.drawable.make_poem_jinhouxianrui_thumb,
        R.drawable.make_poem_xuezhilizhi_thumb,
        R.drawable.make_poem_zhufumanman_thumb,
        R.drawable.make_poem_fuqichunjie_thumb};

    /** list of templates information */
    private List<TemplateItem> templateItems = new LinkedList<TemplateItem>();

    /** adapter to display the list of templates */
    private TemplateAdapter templateAdapter;
    
    /** handler for template messages */
    private TemplateHandler templateHandler;
    
    /* (non-Javadoc)
     * @see com.kk.poem.activity.BaseActivity#onCreate(android.os.Bundle)
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.make_poem_template);
        
        // Keeps the display awake while this window is showing.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        
        resources = getResources();
        // The same Resources and AssetHelper are handed to every template view that RenderTask
        // builds.
        resourceHelper = new AssetHelper(getResources(), getApplicationContext());
        // Created before LoadTask starts, because LoadTask's onPostExecute posts its messages to
        // this handler.
        templateHandler = new TemplateHandler(this);
        
        closeButton = (ImageButton)findViewById(R.id.close_button_id);
        confirmButton = (TextView)findViewById(R.id.confirm_button_id);
        unfoldButton = (ImageButton)findViewById(R.id.unfold_button_id);
        templateBackground = findViewById(R.id.template_lsw_bg);
        backgroundLayout = findViewById(R.id.bg_layout);
        loadingProgress = (ProgressBar)findViewById(R.id.loading_progress);
        
        closeButton.setOnClickListener(this);
        confirmButton.setOnClickListener(this);
        unfoldButton.setOnClickListener(this);
        
        templateList = (HorizontalListView)findViewById(R.id.template_lsw);
        templateAdapter = new TemplateAdapter();
        // The adapter reads templateItems directly; thumbnails stay null until LoadTask decodes
        // them and its onPostExecute calls notifyDataSetChanged.
        templateList.setAdapter(templateAdapter);
        
        // Tapping the large preview opens the content editor for the current template.
        backgroundLayout.setOnClickListener(this);
        
        templateList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The loop later in onCreate adds one item per entry of templatePaths, so this
                // passes once onCreate has run; touches are swallowed anyway until LoadTask has
                // filled the JSON.
                if (templateItems.size() >= templatePaths.length) {
                    // The strip is highlighted at once, before any render finishes.
                    templateAdapter.setSelectedPosition(position);
                    templateAdapter.notifyDataSetChanged();
                    TemplateItem item = (TemplateItem)parent.getItemAtPosition(position);
                    if (item != null) {
                        // Not previewed yet: a preview render runs first, and its onPostExecute
                        // marks the item rendered and, 500 ms later through MSG_APPLY_BACKGROUND,
                        // starts the full render.
                        if (!item.rendered) {
                            new RenderTask(item.typeId, true, templateItems).execute(item.json);
                        } else {
                            boolean renderSelected = true;
                            // Already the current template with a live selected bitmap: the
                            // background already shows it, so nothing is rendered again.
                            if (currentType == item.typeId) {
                                Bitmap bgBitmap = null;
                                if (selectedBitmapRef != null && selectedBitmapRef.get() != null) {
                                    bgBitmap = selectedBitmapRef.get();
                                }
                                if (isBitmapValid(bgBitmap)) {
                                    renderSelected = false;
                                }
                            }
                            
                            if (renderSelected) {
                                // Already previewed once, so the preview step is skipped and a
                                // full render makes this template current.
                                new RenderTask(item.typeId, false, templateItems).execute(item.json);
                            }
                        }
                    }
                }
            }
            
        });
        
        FontUtils.applyFont(this, confirmButton);
        
        // Entry i of templatePaths, templateTypeIds and thumbnailResIds describes one template, so
        // the three arrays must keep the same order and length; index 0 must stay LOVE_TYPE
        // because LoadTask selects position 0 as LOVE_TYPE.
        for (int i = 0; i < templatePaths.length; i++) {
            TemplateItem item = new TemplateItem();
            item.templatePath = templatePaths[i];
            item.typeId = templateTypeIds[i];
            item.thumbResId = thumbnailResIds[i];
            templateItems.add(item);
        }
        
        // Touch stays disabled until this task posts MSG_ENABLE_TOUCH at the end of loading.
        new LoadTask().execute();
        ActivityTracker.track(this);
    }
    
    /* (non-Javadoc)
     * @see com.kk.poem.activity.BaseActivity#onResume()
     */
    @Override
    protected void onResume() {
        super.onResume();
        // Logs a view event on every resume, not only on first creation.
        ErrorLogger.logEvent(getApplicationContext(), "make_poem_main");
    }
    
    /**
     * refresh template for preview.
     */
    private void refreshPreview(){
        // Renders in preview mode from currentJson rather than from the item's stored json.
        new RenderTask(currentType, true, templateItems).execute(currentJson);
    }
    
    /**
     * when loading template, disable touch events.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Until TemplateHandler handles MSG_ENABLE_TOUCH, every touch is consumed here and never
        // reaches a view, so nothing is clickable while templates load.
        if (!touchEnabled) {
            return true;
        }
        return super.dispatchTouchEvent(ev);
    }
    
    /*
     * (non-Javadoc)
     * @see android.view.View.OnClickListener#onClick(android.view.View)
     */
    @Override
    public void onClick(View v) {
        
        if (v.equals(closeButton)) {
            finish();
        } else if (v.equals(confirmButton)) {
            // Shares the type and JSON of the last finished full render.
            shareTemplate(currentType, currentJson);
            ErrorLogger.logEvent(getApplicationContext(), "make_poem_share_click");
        } else if (v.equals(unfoldButton)) {
            // Toggles the strip: when visible it slides out to the bottom and the unfold icon is
            // shown; otherwise it slides in and the fold icon is shown.
            if (templateBackground.isShown()) {
                Animation animation = AnimationUtils.loadAnimation(this, R.anim.out_to_bottom);
                // setAnimation followed by startNow plays the slide right away, together with the
                // visibility change.
                templateBackground.setAnimation(animation);
                templateBackground.setVisibility(View.GONE);
                animation.startNow();
                unfoldButton.setBackgroundResource(R.drawable.button_unfold_selector);
            } else {
                Animation animation = AnimationUtils.loadAnimation(this, R.anim.in_from_bottom);
                templateBackground.setAnimation(animation);
                templateBackground.setVisibility(View.VISIBLE);
                animation.startNow();
                unfoldButton.setBackgroundResource(R.drawable.button_fold_selector);
            }
        } else if (v.equals(backgroundLayout)) {
            startContentEditor(currentType, currentJson);
        }
        
    }
    
    /*
     * (non-Javadoc)
     * @see android.app.Activity#onActivityResult(int, int, android.content.Intent)
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only RESULT_OK is handled, and requestCode is not checked, so any child result carrying
        // the two extras is applied.
        switch(resultCode){
        case RESULT_OK:
            final String json = data.getStringExtra("make_poem_param_result_json");
            final int type = data.getIntExtra("make_poem_param_result_type", -1);
            // -1 is the default when the type extra is missing; both a type and non-empty JSON are
            // required.
            if(type != -1 && !TextUtils.isEmpty(json)){
                // ApplyTask copies the edited title and content into every template, then fully
                // renders this type.
                new ApplyTask(type).execute(json);
            }
            break;
        }
    }

    /**
     * return if the device runs honeycomb or later.
     * 
     * @return
     */
    private boolean isHoneycombOrLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
    }
    
    /**
     * parse json to template info.
     * 
     * @param json
     * @return
     */
    private PoemPictureInfo parseInfo(String json) {
        // Gson errors are caught and printed, so malformed JSON yields null.
        PoemPictureInfo info = null;
        try {
            info = new com.google.gson.Gson().fromJson(json, PoemPictureInfo.class);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // With a font path containing font_ksj.ttf, the title and content sizes grow by 6 once,
        // e.g. title 20 becomes 26 and content 16 becomes 22; info whose largerFontSize flag is
        // already set is left as is.
        if (info != null && !info.isLargerFontSize() 
                && NetworkUtils2.getFontPath(getApplicationContext()).contains("font_ksj.ttf")) {
            // Title and content are checked separately, so a template lacking one section still
            // enlarges the other.
            if (info.getTitle() != null) {
                int oriSize = info.getTitle().getFontInfo().getFontSize();
                info.getTitle().getFontInfo().setFontSize(oriSize + 6);
            }
            
            if (info.getContent() != null) {
                int oriSize = info.getContent().getFontInfo().getFontSize();
                info.getContent().getFontInfo().setFontSize(oriSize + 6);
            }
            info.setLargerFontSize(true);
        }
        return info;
    }
    
    /**
     * convert template info to json.
     * 
     * @param info
     * @return
     */
    private String toJson(PoemPictureInfo info) {
        // Returns null if serialization throws.
        String json = null;
        try {
            json = new com.google.gson.Gson().toJson(info);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return json;
    }
    
    /**
     * apply template background to selected item.
     * 
     * @param type
     */
    private void applyTemplateBackground(int type) {
        // Runs 500 ms after a preview render; if this type is already current with a live bitmap,
        // that bitmap replaces the preview, otherwise a full render starts from the item's stored
        // json.
        boolean renderSelected = true;
        if (currentType == type) {
            Bitmap bgBitmap = null;
            if (selectedBitmapRef != null && selectedBitmapRef.get() != null) {
                bgBitmap = selectedBitmapRef.get();
            }
            if (isBitmapValid(bgBitmap)) {
                // Puts the full bitmap back over the preview image that the preview render just
                // set.
                backgroundLayout.setBackgroundDrawable(new BitmapDrawable(bgBitmap));
                renderSelected = false;
            }
        }
        if (renderSelected) {
            // Only the first item with this type is rendered; an unknown type starts nothing.
            for (TemplateItem item : templateItems) {
                if (item.typeId == type) {
                    new RenderTask(type, false, templateItems).execute(item.json);
                    break;
                }
            }
        }
    }
    
    /**
     * to start content activity to add poem to template.
     */
    private void startContentEditor(int templateType, String json) {
        Intent intent = new Intent(this, MakePoemContentActivity.class);
        
        // Couplet types use a different editor screen; all other types use
        // MakePoemContentActivity.
        if(templateType == SPRING_TYPE||
           templateType == MONKEY_TYPE||
           templateType == SCHOLAR_TYPE||
           templateType == BLESSING_TYPE||
           templateType == FESTIVAL_TYPE) {
            intent = new Intent(this, MakeCoupletContentActivity.class);
        }

        Condition condition = new Condition();
        // Default category label; LOVE_TYPE and any type not listed below keep it.
        condition.mFenlei = "爱情";
        if (templateType == LIFE_TYPE) {
            condition.mFenlei = "人生";
        } else if (templateType == SEPARATE_TYPE) {
            condition.mFenlei = "离别";
        } else if (templateType == DAILY_TYPE){
            condition.mFenlei = "生活";
        } else if (templateType == SEASON_TYPE) {
            condition.mFenlei = "四季";
        } else if (templateType == SPRING_TYPE) {
            condition.mFenlei = "春意盎然";
        } else if (templateType == MONKEY_TYPE) {
            condition.mFenlei = "金猴献瑞";
        } else if (templateType == SCHOLAR_TYPE) {
            condition.mFenlei = "学子励志";
        } else if (templateType == BLESSING_TYPE) {
            condition.mFenlei = "祝福满满";
        } else if (templateType == FESTIVAL_TYPE) {
            condition.mFenlei = "福气春节";
        
        }

        Bundle bundle = new Bundle();
        bundle.putInt("make_poem_param_type", templateType);
        bundle.putString("make_poem_param_json", json);
        bundle.putParcelable("condition", condition);
        intent.putExtras(bundle);
        // Request code is LOVE_TYPE (100); onActivityResult does not look at it.
        startActivityForResult(intent, LOVE_TYPE);
    }
    
    /**
     * to start share activity to select pictures.
     * 
     * @param type
     * @param json
     */
    private void shareTemplate(int type, String json) {
        // Plain startActivity: the share screen returns nothing to this activity.
        Intent intent = new Intent(this, MakePoemShareActivity.class);
        intent.putExtra("make_poem_param_type", type);
        intent.putExtra("make_poem_param_json", json);
        startActivity(intent);
    }
    
    /**
     * return if a bitmap is available to use.
     * 
     * @param b
     * @return
     */
    private boolean isBitmapValid(Bitmap b) {
        // A recycled bitmap can no longer be drawn, so it counts as unusable just like null.
        return b != null && !b.isRecycled();
    }
    
    /**
     * recycle the bitmaps.
     */
    private void recycleBitmaps() {
        // The weak references may already be cleared if nothing else holds the bitmaps, hence the
        // get() checks before recycling.
        Bitmap regularBmp = null;
        if (selectedBitmapRef != null && selectedBitmapRef.get() != null) {
            regularBmp = selectedBitmapRef.get();
        }
        if (isBitmapValid(regularBmp)) {
            regularBmp.recycle();
        }
        
        Bitmap bmp = null;
        if (previewBitmapRef != null && previewBitmapRef.get() != null) {
            bmp = previewBitmapRef.get();
        }
        if (isBitmapValid(bmp)) {
            bmp.recycle();
        }
        
        // Thumbnails are only recycled here, in onDestroy, once the strip will not draw them
        // again.
        for (TemplateItem item : templateItems) {
            if (isBitmapValid(item.thumbnail)) {
                item.thumbnail.recycle();
            }
        }
    }

    /*
     * (non-Javadoc)
     * @see android.app.Activity#onDestroy()
     */
    @Override
    protected void onDestroy() {
        // Bitmaps are recycled before the base class's teardown runs.
        recycleBitmaps();
        super.onDestroy();
    }

    /**
     * async task to load templates.
     */
    private class LoadTask extends AsyncTask<Void, Integer, Void> {

        /** (non-Javadoc)
         * @see android.os.AsyncTask#doInBackground(Params[])
         */
        @Override
        protected Void doInBackground(Void... params) {
            // RGB_565 stores 2 bytes per pixel instead of the 4 of ARGB_8888, and inScaled false
            // decodes thumbnails at their raw pixel size with no density scaling.
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = false;
            options.inScaled = false;
            options.inPreferredConfig = Bitmap.Config.RGB_565;
            // pictureInfo receives parseInfo's font enlargement, while json keeps the raw file
            // text, so every later render re-parses from unenlarged text.
            for (TemplateItem item : templateItems) {
                String json = DeviceUtils.readAssetText(MakePoemTemplateActivity.this, item.templatePath);
                item.pictureInfo = parseInfo(json);
                item.json = json;
                item.thumbnail = BitmapFactory.decodeResource(resources, item.thumbResId, options);
            }
            return null;
        }

        /*
         * (non-Javadoc)
         * @see android.os.AsyncTask#onPostExecute(java.lang.Object)
         */
        @Override
        protected void onPostExecute(Void result) {
            // Runs on the main thread only after every item has its JSON and thumbnail.
            loadingProgress.setVisibility(View.GONE);
            // touchEnabled changes when the handler processes this message, after this method
            // returns.
            templateHandler.sendEmptyMessage(MSG_ENABLE_TOUCH);
            // Selects the first item, which must be LOVE_TYPE for currentType and currentJson to
            // match.
            currentType = LOVE_TYPE;
            currentJson = templateItems.get(0).json;
            if (templateAdapter != null) {
                templateAdapter.setSelectedPosition(0);
            }
            if (templateAdapter != null) {
                templateAdapter.notifyDataSetChanged();
            }
            // MSG_REFRESH_PREVIEW runs refreshPreview, which starts the preview render of the
            // LOVE_TYPE template.
            templateHandler.sendEmptyMessage(MSG_REFRESH_PREVIEW);
            super.onPostExecute(result);
        }
        
    }
    
    /**
     * async task to render templates.
     */
    private class RenderTask extends AsyncTask<String, Integer, Bitmap> {
        
        /** target type id */
        private int typeId;
        
        /** refresh preview */
        private boolean previewMode;
        
        /** list of templates */
        private List<TemplateItem> items;
        
        /**
         * The task iterates its own copy of the list, but the items are shared, so writes to
         * pictureInfo are seen by the activity.
         */
        public RenderTask(int type, boolean preview, List<TemplateItem> list) {
            typeId = type;
            previewMode = preview;
            items = new LinkedList<TemplateItem>();
            for (TemplateItem item : list) {
                items.add(item);
            }
        }
        
        /*
         * (non-Javadoc)
         * @see android.os.AsyncTask#onPreExecute()
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Full renders show the progress bar and previews do not; onPostExecute hides it in
            // both cases.
            if (!previewMode) {
                loadingProgress.setVisibility(View.VISIBLE);
            }
        }

        /*
         * (non-Javadoc)
         * @see android.os.AsyncTask#doInBackground(Params[])
         */
        @Override
        protected Bitmap doInBackground(String... params) {
            // Renders the passed JSON rather than item.json, so refreshPreview can render
            // currentJson.
            String json = params[0];
            for (TemplateItem item : items) {
                if (item.typeId != typeId) {
                    continue;
                }
                
                // Parsed fresh on each render, so parseInfo's font rule is applied to this text
                // again.
                PoemPictureInfo info = parseInfo(json);
                AbstractMakePoemCouplet templateView = null; 

                // Each type maps to one view class; a type with no case leaves templateView null
                // and the result null.
                switch(typeId) {
                    case LOVE_TYPE:
                        templateView = new LoveTemplateView(resources, resourceHelper);
                        break;
                    case SEPARATE_TYPE:
                        templateView = new PosterTemplate101(resources, resourceHelper);
                        break;
                    case LIFE_TYPE:
                        templateView = new LifeTemplateView(resources, resourceHelper);
                        break;
                    case DAILY_TYPE:
                        templateView = new DailyTemplateView(resources, resourceHelper);
                        break;
                    case SEASON_TYPE:
                        templateView = new PosterTemplate104(resources, resourceHelper);
                        break;

                    case SPRING_TYPE:
                        templateView = new ChunyiangranCoupletView(resources, resourceHelper);
                        break;
                    case MONKEY_TYPE:
                        templateView = new JinhouxianruiCoupletView(resources, resourceHelper);
                        break;
                    case SCHOLAR_TYPE:
                        templateView = new PosterTemplate112(resources, resourceHelper);
                        break;
                    case BLESSING_TYPE:
                        templateView = new PosterTemplate113(resources, resourceHelper);
                        break;
                    case FESTIVAL_TYPE:
                        templateView = new FuqichunjieCoupletView(resources, resourceHelper);
                        break;
                }

                if (templateView != null) {
                    // Overwrites the info that LoadTask or ApplyTask stored on this item.
                    item.pictureInfo = info;
                    templateView.setPictureInfo(info);
                    if (previewMode) {
                        // The preview flag must be set before createBitmap for the preview look to
                        // apply.
                        templateView.setPreview(true);
                        return templateView.createBitmap();
                    } else {
                        // currentJson is written from the background thread here; currentType is
                        // only updated later in onPostExecute.
                        currentJson = json;
                        return templateView.createBitmap();
                    }
                    
                }
                // Only the first item matching typeId is processed; no match or no view returns
                // null.
                break;
            }
            return null;
        }
        
        /*
         * (non-Javadoc)
         * @see android.os.AsyncTask#onPostExecute(java.lang.Object)
         */
        @Override
        protected void onPostExecute(Bitmap result) {
            super.onPostExecute(result);
            loadingProgress.setVisibility(View.GONE);
            if (previewMode) {
                Bitmap previewBmp = null;
                // The previous preview is fetched before the reference is replaced, so it can be
                // recycled after the swap.
                if (previewBitmapRef != null && previewBitmapRef.get() != null) {
                    previewBmp = previewBitmapRef.get();
                }
                // The BitmapDrawable on backgroundLayout holds the bitmap strongly; the weak
                // reference only lets the activity find it again.
                if (isBitmapValid(result)) {
                    previewBitmapRef = new WeakReference<Bitmap>(result);
                    backgroundLayout.setBackgroundDrawable(new BitmapDrawable(result));
                }
                // The old preview is recycled only before Honeycomb; on later releases it is left
                // to garbage collection.
                if (isBitmapValid(previewBmp) && !isHoneycombOrLater()) {
                    previewBmp.recycle();
                }
                // Marking the item rendered makes later clicks on it skip the preview step.
                for (TemplateItem item : templateItems) {
                    if (item.typeId == typeId) {
                        item.rendered = true;
                        break;
                    }
                }
                // arg1 carries the type; after 500 ms applyTemplateBackground either restores the
                // selected bitmap or starts the full render, so the preview shows first.
                Message msg = templateHandler.obtainMessage(MSG_APPLY_BACKGROUND, typeId, 0);
                templateHandler.sendMessageDelayed(msg, 500);
            } else {
                // A finished full render makes its type current, matching the currentJson written
                // in doInBackground.
                currentType = typeId;
                Bitmap selected = null;
                if (selectedBitmapRef != null && selectedBitmapRef.get() != null) {
                    selected = selectedBitmapRef.get();
                }
                if (isBitmapValid(result)) {
                    selectedBitmapRef = new WeakReference<Bitmap>(result);
                    backgroundLayout.setBackgroundDrawable(new BitmapDrawable(result));
                }
                // Same rule as for previews: the old selected bitmap is recycled only before
                // Honeycomb.
                if (isBitmapValid(selected) && !isHoneycombOrLater()) {
                    selected.recycle();
                }
            }
            // Redraws the strip so the selection highlight matches the rendered state.
            if (templateAdapter != null) {
                templateAdapter.notifyDataSetChanged();
            }
        }
        
    }
    
    /**
     * async task to apply content to all templates.
     */
    private class ApplyTask extends AsyncTask<String, Integer, Void> {

        /** current selected */
        private int typeId;
        
        public ApplyTask(int type) {
            typeId = type;
        }

        /** (non-Javadoc)
         * @see android.os.AsyncTask#doInBackground(Params[])
         */
        @Override
        protected Void doInBackground(String... params) {
            String json = params[0];
            PoemPictureInfo info = parseInfo(json);
            // Only the title text and content text are taken from the edited JSON; layout and
            // fonts stay per template.
            String title = info.getTitle().getTitle();
            String content = info.getContent().getContent();
            
            // Every template gets the same title and content, so switching templates keeps the
            // user's poem.
            for (TemplateItem item : templateItems) {
                item.pictureInfo.getTitle().setTitle(title);
                item.pictureInfo.getContent().setContent(content);
                // The toJson and parseInfo round trip gives each item new json and a fresh info;
                // parseInfo's font rule runs again, governed by the largerFontSize flag in that
                // JSON.
                String newJson = toJson(item.pictureInfo);
                PoemPictureInfo newInfo = parseInfo(newJson);
                item.json = newJson;
                item.pictureInfo = newInfo;
            }
            return null;
        }

        /*
         * (non-Javadoc)
         * @see android.os.AsyncTask#onPostExecute(java.lang.Object)
         */
        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // Only the edited type is re-rendered now; the others use their new json when next
            // selected, since their rendered flag sends clicks straight to a full render.
            for (TemplateItem item : templateItems) {
                if (item.typeId == typeId) {
                    // Full render: the progress bar shows and the result becomes the selected
                    // background.
                    new RenderTask(item.typeId, false, templateItems).execute(item.json);
                    break;
                }
            }
        }
        
    }
    
    /**
     * adapter classes to display templates.
     */
    private class TemplateAdapter extends BaseAdapter {

        /** selected position */
        private int selectedPosition = -1;
        
        /* (non-Javadoc)
         * @see android.widget.Adapter#getItem(int)
         */
        @Override
        public Object getItem(int position) {
            return getTemplateItem(position);
        }

        /**
         * set the selected position.
         * 
         * @param position
         */
        public void setSelectedPosition(int position) {
            // Stays -1 (no highlight) until LoadTask or a click sets a position.
            selectedPosition = position;
        }

        /* (non-Javadoc)
         * @see android.widget.Adapter#getCount()
         */
        @Override
        public int getCount() {
            return templateItems.size();
        }
        
        /**
         * get the target template item by position.
         * 
         * @param position
         * @return
         */
        public TemplateItem getTemplateItem(int position) {
            return templateItems.get(position);
        }

        /* (non-Javadoc)
         * @see android.widget.Adapter#getItemId(int)
         */
        @Override
        public long getItemId(int position) {
            // Positions double as ids; the list never reorders.
            return position;
        }

        /* (non-Javadoc)
         * @see android.widget.Adapter#getView(int, android.view.View, android.view.ViewGroup)
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Standard view holder: inflated views keep their child lookups in a tag for reuse.
            TemplateViewHolder holder;
            if (convertView == null) {
                convertView = getLayoutInflater().inflate(R.layout.make_poem_template_item, null);
                holder = new TemplateViewHolder();
                holder.itemLayout = convertView.findViewById(R.id.template_img_layout);
                holder.thumbImage = (ImageView)convertView.findViewById(R.id.template_img);
                holder.edgeImage = (ImageView)convertView.findViewById(R.id.template_img_edge);
                convertView.setTag(holder);
            } else {
                holder = (TemplateViewHolder)convertView.getTag();
            }
            // The selected thumbnail is 60×100 dp with the edge overlay shown; the others are
            // 47×83 dp with it hidden.
            if (position == selectedPosition) {
                // Cast to RelativeLayout.LayoutParams; new params are made when the view has none
                // yet.
                LayoutParams layoutParams = (LayoutParams)holder.itemLayout.getLayoutParams();
                if (layoutParams == null) {
                    layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
                }
                layoutParams.width = (int)DeviceUtils.dpToPx(getApplicationContext(), 60.0F);
                layoutParams.height = (int)DeviceUtils.dpToPx(getApplicationContext(), 100.0F);
                holder.itemLayout.setLayoutParams(layoutParams);
                holder.edgeImage.setVisibility(View.VISIBLE);
            } else {
                LayoutParams layoutParams = (LayoutParams)holder.itemLayout.getLayoutParams();
                if (layoutParams == null) {
                    layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
                }
                layoutParams.width = (int)DeviceUtils.dpToPx(getApplicationContext(), 47.0F);
                layoutParams.height = (int)DeviceUtils.dpToPx(getApplicationContext(), 83.0F);
                holder.itemLayout.setLayoutParams(layoutParams);
                holder.edgeImage.setVisibility(View.GONE);
            }
            // Null until LoadTask has decoded the thumbnail, which leaves the image empty.
            holder.thumbImage.setImageBitmap(getTemplateItem(position).thumbnail);
            return convertView;
        }
        
    }
    
    /**
     * template view holder class.
     */
    private class TemplateViewHolder {
        
        /** item layout */
        private View itemLayout;

        /** thumbnail image */
        private ImageView thumbImage;
        
        /** edge image */
        private ImageView edgeImage;

    }
    
    /**
     * class to hold template information.
     */
    private class TemplateItem {

        /** template info */
        public PoemPictureInfo pictureInfo;

        /** json path */
        public String templatePath;
        
        /** template json */
        public String json;
        
        /** template type id */
        public int typeId;
        
        /** template thumbnail */
        public Bitmap thumbnail;
        
        /** template rendered */
        public boolean rendered;
        
        /** template thumbnail res id */
        private int thumbResId;
        
    }
    
    /**
     * handler class for template messages.
     */
    private static class TemplateHandler extends Handler {

        /** weak reference */
        private WeakReference<MakePoemTemplateActivity> activityRef;

        /**
         * constructor.
         * 
         * @param activity
         */
        public TemplateHandler(MakePoemTemplateActivity activity) {
            // A weak reference, so delayed messages such as MSG_APPLY_BACKGROUND do not keep a
            // finished activity in memory.
            activityRef = new WeakReference<MakePoemTemplateActivity>(activity);
        }
        
        /* (non-Javadoc)
         * @see android.os.Handler#handleMessage(android.os.Message)
         */
        @Override
        public void handleMessage(Message msg) {
            // Once the activity has been collected, the message is dropped.
            MakePoemTemplateActivity activity = activityRef.get();
            if (activity != null) {
                switch (msg.what) {
                case MSG_APPLY_BACKGROUND:
                    activity.applyTemplateBackground(msg.arg1);
                    break;
                case MSG_REFRESH_PREVIEW:
                    activity.refreshPreview();
                    break;
                case MSG_ENABLE_TOUCH:
                    // The only place touchEnabled becomes true; dispatchTouchEvent passes touches
                    // on from here.
                    activity.touchEnabled = true;
                    break;
                }
            }
        }
    }
    
}
