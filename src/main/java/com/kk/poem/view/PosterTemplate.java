/*
 * Builds a poster bitmap. loadTemplate parses the styles, setType and setContent choose the style
 * and text, and createBitmap lays out and draws. Sizes are fixed before drawing: the title is
 * fitted first, and that decides how much height is left for the content. One Paint is reused for
 * every part, so colour, bold, size and alignment are set before each draw.
 */
package com.kk.poem.view;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.kk.poem.R;
import com.kk.poem.util.AssetHelper;

/**
 * The picture an article is shared as: its title, text and author on a 720 wide page that grows
 * with the text (up to three screens; then the text shrinks, and what still doesn't fit is cut),
 * signed with the app's name. The font sizes come from the article template file
 * (template_article.json, a list of styles), the style from setType.
 */
public class PosterTemplate {

    private static final int WIDTH = 720;
    private static final int MAX_HEIGHT = 3 * 1080;
    private static final int MARGIN = 60;
    /**
     * Scales template sizes to the page: 720 / 360 = 2, so a size of 16 becomes 32 px.
     */
    private static final float FONT_SCALE = WIDTH / 360f;
    private static final int BACKGROUND = 0xFFF5F1E8;
    private static final int TITLE_COLOR = 0xFFB03A2E;
    private static final int TEXT_COLOR = 0xFF3D3D3D;

    /** One style of the template file: the font size of each part. */
    private static class Style {
        Part title;
        Part content;
        Part author;
    }

    private static class Part {
        FontInfo fontInfo;
    }

    private static class FontInfo {
        int fontSize;
    }

    private final Resources resources;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Style[] styles;
    private int type;
    private String title;
    private String content;
    private String author;

    public PosterTemplate(AssetHelper assetHelper, Resources resources) {
        this.resources = resources;
        paint.setTypeface(Typeface.SERIF);
    }

    /**
     * Reads the styles from the template file's JSON.
     */
    public void loadTemplate(String json) {
        styles = new Gson().fromJson(json, Style[].class);
    }

    /**
     * Picks the style by its index in the template file.
     */
    public void setType(int type) {
        this.type = type;
    }

    public void setContent(String title, String content, String author) {
        this.title = title;
        this.content = content;
        this.author = author;
    }

    /**
     * Draws the page; null without a template or with an unknown style.
     */
    public Bitmap createBitmap() {
        // createBitmap needs loadTemplate first; type defaults to 0, the first style.
        if (styles == null || type < 0 || type >= styles.length) {
            return null;
        }
        Style style = styles[type];
        // Text width inside both margins: 720 - 120 = 600 px.
        float width = WIDTH - 2 * MARGIN;
        float titleSize = style.title.fontInfo.fontSize * FONT_SCALE;
        float contentSize = style.content.fontInfo.fontSize * FONT_SCALE;
        float authorSize = style.author.fontInfo.fontSize * FONT_SCALE;

        AbstractMakePoemCouplet.TextBlock titleBlock = TextUtils.isEmpty(title) ? null
                : AbstractMakePoemCouplet.TextBlock.fit(title, titleSize, width, MAX_HEIGHT, false, true);
        // Height used by everything but the content. For example: margins 120, author size 28
        // giving 84, title block 64 plus size 32 giving 96. That totals 300 and leaves 3240 - 300
        // = 2940 for the content.
        float fixed = 2 * MARGIN + 3 * authorSize + (titleBlock == null ? 0 : titleBlock.getCrossSize() + titleSize);
        AbstractMakePoemCouplet.TextBlock contentBlock = TextUtils.isEmpty(content) ? null
                : AbstractMakePoemCouplet.TextBlock.fit(content, contentSize, width, MAX_HEIGHT - fixed, false, true);
        // The content block adds its height plus one author-size gap; the cast drops the fraction.
        int height = (int) (fixed + (contentBlock == null ? 0 : contentBlock.getCrossSize() + authorSize));

        Bitmap bitmap = Bitmap.createBitmap(WIDTH, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(BACKGROUND);
        float top = MARGIN;
        if (titleBlock != null) {
            paint.setColor(TITLE_COLOR);
            paint.setFakeBoldText(true);
            titleBlock.draw(canvas, paint, new RectF(MARGIN, top, WIDTH - MARGIN, height));
            paint.setFakeBoldText(false);
            // top moves down by the title block's height plus one title size as a gap.
            top += titleBlock.getCrossSize() + titleSize;
        }
        paint.setColor(TEXT_COLOR);
        if (contentBlock != null) {
            contentBlock.draw(canvas, paint, new RectF(MARGIN, top, WIDTH - MARGIN, height));
            top += contentBlock.getCrossSize() + authorSize;
        }
        // Size and right alignment stay set for both the author line and the app name, so both end
        // at the right margin.
        paint.setTextSize(authorSize);
        paint.setTextAlign(Paint.Align.RIGHT);
        if (!TextUtils.isEmpty(author)) {
            // Baseline one author size below top.
            canvas.drawText("—— " + author, WIDTH - MARGIN, top + authorSize, paint);
        }
        paint.setColor(TITLE_COLOR);
        // Baseline one margin above the bottom, in the title colour.
        canvas.drawText(resources.getString(R.string.app_name), WIDTH - MARGIN, height - MARGIN, paint);
        return bitmap;
    }
}
