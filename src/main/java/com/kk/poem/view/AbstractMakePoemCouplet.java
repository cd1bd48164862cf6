/*
 * A caller sets the picture info and the preview flag, then calls createBitmap. createBitmap draws
 * a background from a cache shared by the whole process and hands the title and text to
 * drawCouplet or drawPoem, depending on layout. Both paths let TextBlock.fit choose a size and the
 * lines, then TextBlock.draw paints them with the single paint of this instance. Subclasses assign
 * the protected layout, background and colour fields in their constructors, before any drawing.
 * clearCache recycles every cached background, so the next createBitmap decodes its background
 * again.
 */
package com.kk.poem.view;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.text.TextUtils;

import com.kk.poem.bean.PoemPictureInfo;
import com.kk.poem.util.AssetHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A picture template of the poem maker: it lays the chosen title and text (PoemPictureInfo) out on
 * the template's background and draws them into a 720 x 1080 bitmap (half size as a preview),
 * which the maker shows, saves and shares. The text is drawn at the template's font size and
 * shrinks, down to a floor, until it fits its area; what still doesn't fit is cut off.
 * <p>
 * Three layouts: rows (title over the lines, centred), columns (classical vertical text read from
 * right to left, title first) and the couplet this class draws by default (the title across a top
 * strip, the first half of the text down the right strip, the second half down the left one).
 * Subclasses pick the layout, background and colours.
 */
public abstract class AbstractMakePoemCouplet {

    /**
     * Values of the layout field. Any value other than LAYOUT_COUPLET goes to drawPoem, and only
     * LAYOUT_COLUMNS makes that vertical.
     */
    protected static final int LAYOUT_ROWS = 0;
    protected static final int LAYOUT_COLUMNS = 1;
    protected static final int LAYOUT_COUPLET = 2;

    /**
     * All layout coordinates are in this 720 x 1080 space. createBitmap scales the canvas for a
     * preview, so the drawing code never sees the preview size.
     */
    static final int WIDTH = 720;
    static final int HEIGHT = 1080;
    /** Font sizes in the template files are for a 360 wide picture. */
    private static final float FONT_SCALE = WIDTH / 360f;
    /**
     * fit clamps to exactly this size. A text that still doesn't fit at 16 is cut rather than
     * shrunk further.
     */
    private static final float MIN_TEXT_SIZE = 16;

    /** Backgrounds scaled to full size, by drawable name; kept until clearCache. */
    private static final Map<String, Bitmap> backgroundCache = new HashMap<String, Bitmap>();

    /**
     * Default template: the couplet layout with ARGB text and strip colours. Subclass constructors
     * overwrite these fields.
     */
    protected int layout = LAYOUT_COUPLET;
    /** The template's background art, a drawable found by name. */
    protected String backgroundName = "view_template_couplet";
    protected int textColor = 0xFFF6D77B;
    /** Colour of the couplet's paper strips; the couplet's text is drawn in textColor on them. */
    protected int stripColor = 0xFFC8322F;

    private final Resources resources;
    private final AssetHelper assetHelper;
    /**
     * One paint is shared by every draw: serif and centred. TextBlock.draw sets its size each
     * time, and drawPoem turns fake bold on for the title only.
     */
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private PoemPictureInfo pictureInfo;
    private boolean preview;

    public AbstractMakePoemCouplet(Resources resources, AssetHelper assetHelper) {
        this.resources = resources;
        this.assetHelper = assetHelper;
        paint.setTypeface(Typeface.SERIF);
        paint.setTextAlign(Paint.Align.CENTER);
    }

    public void setPictureInfo(PoemPictureInfo pictureInfo) {
        this.pictureInfo = pictureInfo;
    }

    /**
     * A preview is drawn at half size, for the template strip.
     */
    public void setPreview(boolean preview) {
        this.preview = preview;
    }

    /**
     * Frees the cached backgrounds (when the maker's screens are left).
     */
    public static void clearCache() {
        // Holding the map's lock keeps getBackground from handing out a bitmap while it is being
        // recycled.
        synchronized (backgroundCache) {
            for (Bitmap bitmap : backgroundCache.values()) {
                bitmap.recycle();
            }
            backgroundCache.clear();
        }
    }

    private Bitmap getBackground() {
        synchronized (backgroundCache) {
            Bitmap background = backgroundCache.get(backgroundName);
            // A bitmap that was recycled while still in the map is decoded again instead of being
            // drawn.
            if (background == null || background.isRecycled()) {
                // The cache key is backgroundName alone, so templates that use the same name share
                // one scaled bitmap.
                Bitmap art = BitmapFactory.decodeResource(resources, assetHelper.getDrawableId(backgroundName));
                background = Bitmap.createScaledBitmap(art, WIDTH, HEIGHT, true);
                backgroundCache.put(backgroundName, background);
            }
            return background;
        }
    }

    /**
     * Draws the picture; null when there is no picture info.
     */
    public Bitmap createBitmap() {
        if (pictureInfo == null) {
            return null;
        }
        // A preview is a 360 x 540 bitmap. The canvas scale below lets the full-size coordinates
        // draw into it unchanged.
        float scale = preview ? 0.5f : 1f;
        Bitmap bitmap = Bitmap.createBitmap((int) (WIDTH * scale), (int) (HEIGHT * scale), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.scale(scale, scale);
        canvas.drawBitmap(getBackground(), 0, 0, null);

        // A missing title or content object gives null text and size 0. The layout methods skip
        // empty text, so that size is never used.
        String title = pictureInfo.getTitle() == null ? null : pictureInfo.getTitle().getTitle();
        float titleSize = pictureInfo.getTitle() == null ? 0
                : pictureInfo.getTitle().getFontInfo().getFontSize() * FONT_SCALE;
        String content = pictureInfo.getContent() == null ? null : pictureInfo.getContent().getContent();
        float contentSize = pictureInfo.getContent() == null ? 0
                : pictureInfo.getContent().getFontInfo().getFontSize() * FONT_SCALE;
        if (layout == LAYOUT_COUPLET) {
            drawCouplet(canvas, title, titleSize, content, contentSize);
        } else {
            drawPoem(canvas, title, titleSize, content, contentSize, layout == LAYOUT_COLUMNS);
        }
        return bitmap;
    }

    private void drawPoem(Canvas canvas, String title, float titleSize, String content, float contentSize,
                          boolean columns) {
        // The text area is 90..630 across and about 154..926 down, that is 540 x 771 px.
        RectF area = new RectF(WIDTH / 8f, HEIGHT / 7f, WIDTH * 7 / 8f, HEIGHT * 6 / 7f);
        paint.setColor(textColor);
        if (!TextUtils.isEmpty(title)) {
            paint.setFakeBoldText(true);
            // Newlines are removed and wrap is off, so the title is one row or column that can
            // only shrink. For columns, the length along the line is the area's height and the
            // depth across is its width.
            TextBlock titleBlock = TextBlock.fit(title.replace("\n", ""), titleSize,
                    columns ? area.height() : area.width(), columns ? area.width() : area.height(), columns, false);
            titleBlock.draw(canvas, paint, area);
            // The text starts one title line (plus a gap) further on.
            float used = titleBlock.getCrossSize() + titleSize / 2;
            if (columns) {
                area.right -= used;
            } else {
                area.top += used;
            }
            paint.setFakeBoldText(false);
        }
        if (!TextUtils.isEmpty(content)) {
            // The content wraps. Lines that still don't fit at the 16 px floor are cut.
            TextBlock.fit(content, contentSize, columns ? area.height() : area.width(),
                    columns ? area.width() : area.height(), columns, true).draw(canvas, paint, area);
        }
    }

    private void drawCouplet(Canvas canvas, String title, float titleSize, String content, float contentSize) {
        // The strips get their own plain paint, so the shared text paint keeps its colour and
        // size.
        Paint stripPaint = new Paint();
        stripPaint.setColor(stripColor);
        // Side strips are 100 px wide, 580..680 and 40..140 across, and both run from 210 to 1030
        // down.
        RectF right = new RectF(WIDTH - 140, 210, WIDTH - 40, HEIGHT - 50);
        RectF left = new RectF(40, 210, 140, HEIGHT - 50);
        paint.setColor(textColor);
        if (!TextUtils.isEmpty(title)) {
            // The top strip spans 180..540 across and 50..170 down. The title gets 10 px of margin
            // on each side, and its row is centred vertically by its cross size.
            RectF top = new RectF(WIDTH / 4f, 50, WIDTH * 3 / 4f, 170);
            canvas.drawRect(top, stripPaint);
            TextBlock block = TextBlock.fit(title.replace("\n", ""), titleSize, top.width() - 20,
                    top.height() - 20, false, false);
            block.draw(canvas, paint, centred(top, top.width(), block.getCrossSize()));
        }
        if (TextUtils.isEmpty(content)) {
            return;
        }
        // The side strips are painted only when there is content.
        canvas.drawRect(right, stripPaint);
        canvas.drawRect(left, stripPaint);
        // The first half of the lines (or of the characters of a single line) is the right strip.
        List<String> lines = new ArrayList<String>();
        // Blank lines are dropped and the rest trimmed before the text is split into halves.
        for (String line : content.split("\n")) {
            if (line.trim().length() > 0) {
                lines.add(line.trim());
            }
        }
        String first;
        String second;
        if (lines.size() == 1) {
            String line = lines.get(0);
            // Example: one line of 7 characters gives (7 + 1) / 2 = 4, so the right strip gets 4
            // characters and the left gets 3.
            first = line.substring(0, (line.length() + 1) / 2);
            second = line.substring((line.length() + 1) / 2);
        } else {
            int half = (lines.size() + 1) / 2;
            first = TextUtils.join("", lines.subList(0, half));
            second = TextUtils.join("", lines.subList(half, lines.size()));
        }
        drawStripText(canvas, first, contentSize, right);
        drawStripText(canvas, second, contentSize, left);
    }

    /** One column of the couplet, centred on its strip. */
    private void drawStripText(Canvas canvas, String text, float size, RectF strip) {
        // The column gets 800 px along and 80 px across, and without wrap it only shrinks.
        // Example: 7 characters at 40 px need 7 × 46 = 322 ≤ 800 along and 40 ≤ 80 across, so they
        // fit at 40.
        TextBlock block = TextBlock.fit(text, size, strip.height() - 20, strip.width() - 20, true, false);
        // The box is exactly the column's width, so draw puts the column on the strip's centre
        // line, starting 10 px below the strip's top.
        block.draw(canvas, paint, centred(strip, block.getCrossSize(), strip.height() - 20));
    }

    /**
     * The result is not limited to outer: a larger width or height reaches past its edges.
     */
    private static RectF centred(RectF outer, float width, float height) {
        return new RectF(outer.centerX() - width / 2, outer.centerY() - height / 2,
                outer.centerX() + width / 2, outer.centerY() + height / 2);
    }

    /**
     * Text laid out in a box, as rows from the top or as columns from the right: the lines (or
     * columns) and the size they are drawn at.
     */
    static final class TextBlock {
        /** Line pitch of rows and columns, and a character's step down a column, by text size. */
        private static final float ROW_PITCH = 1.5f;
        private static final float COLUMN_PITCH = 1.6f;
        private static final float COLUMN_STEP = 1.15f;

        final float textSize;
        final List<String> lines;
        final boolean vertical;

        private TextBlock(float textSize, List<String> lines, boolean vertical) {
            this.textSize = textSize;
            this.lines = lines;
            this.vertical = vertical;
        }

        /**
         * Lays the text out: each of its lines is wrapped at length (along the line: the width for
         * rows, the height for columns), the size shrinks by a tenth at a time until the lines fit
         * into depth (across the lines), or down to the floor, where the lines beyond depth are
         * cut. Without wrap a line never breaks and only shrinks until it fits length.
         */
        static TextBlock fit(String text, float size, float length, float depth, boolean vertical, boolean wrap) {
            // pitch is the spacing from one line to the next as a multiple of size, and the last
            // line adds no gap after it.
            float pitch = vertical ? COLUMN_PITCH : ROW_PITCH;
            List<String> lines;
            while (true) {
                lines = wrap(text, size, length, vertical, wrap);
                // This is the same as getCrossSize() ≤ depth. Example: rows at 40 px in a depth of
                // 771.4 take n × 60 − 20, so 13 lines (760) fit and 14 lines (820) don't.
                boolean fits = lines.size() * size * pitch <= depth + size * (pitch - 1);
                if (!wrap) {
                    // Only the first line is measured. Titles and strip texts contain no newline
                    // by the time they reach here.
                    fits &= measure(lines.get(0), size, vertical) <= length;
                }
                if (fits || size <= MIN_TEXT_SIZE) {
                    break;
                }
                // Example: 40 → 36 → 32.4 → 29.16 → 26.24 → 23.62 → 21.26 → 19.13 → 17.22 → 16
                // (clamped). Every pass wraps the text again, because smaller characters fit more
                // per line.
                size = Math.max(MIN_TEXT_SIZE, size * 0.9f);
            }
            // room is the number of lines that fit at the final size, and at least one. Example:
            // (771.4 + 20) / 60 gives 13, and any lines past 13 are dropped.
            int room = Math.max(1, (int) ((depth + size * (pitch - 1)) / (size * pitch)));
            if (lines.size() > room) {
                lines = new ArrayList<String>(lines.subList(0, room));
            }
            return new TextBlock(size, lines, vertical);
        }

        /** A character's length along the line: full width for Chinese, half for Latin. */
        private static float advance(char c, float size, boolean vertical) {
            // Across a row, code points below U+2E80 count half the size and all others the full
            // size. Down a column, every character steps 1.15 times the size. Example: "床前明月光，" at
            // 40 px is 240 px across.
            return vertical ? size * COLUMN_STEP : c < 0x2E80 ? size / 2 : size;
        }

        static float measure(String line, float size, boolean vertical) {
            float total = 0;
            for (int i = 0; i < line.length(); i++) {
                total += advance(line.charAt(i), size, vertical);
            }
            return total;
        }

        private static List<String> wrap(String text, float size, float length, boolean vertical, boolean wrap) {
            List<String> lines = new ArrayList<String>();
            for (String source : text.split("\n")) {
                String line = source.trim();
                if (line.length() == 0) {
                    continue;
                }
                int start = 0;
                float used = 0;
                for (int i = 0; i < line.length(); i++) {
                    float step = advance(line.charAt(i), size, vertical);
                    // The i > start test keeps at least one character on each line, even when a
                    // single character is longer than length. Example: at a length of 540 and a
                    // size of 40, 13 full-width characters take 520, and the 14th would reach 560,
                    // so the line breaks after 13.
                    if (wrap && used + step > length && i > start) {
                        lines.add(line.substring(start, i));
                        start = i;
                        used = 0;
                    }
                    used += step;
                }
                lines.add(line.substring(start));
            }
            // Empty or blank text still yields one empty line, so fit's lines.get(0) always has a
            // line to measure.
            if (lines.isEmpty()) {
                lines.add("");
            }
            return lines;
        }

        /** The depth the lines take: rows' height or columns' width. */
        float getCrossSize() {
            // Example: one column at 40 px is 64 − 24 = 40 across, and three rows at 40 px are 180
            // − 20 = 160 high.
            return lines.size() * textSize * (vertical ? COLUMN_PITCH : ROW_PITCH) - textSize * ((vertical ? COLUMN_PITCH : ROW_PITCH) - 1);
        }

        /**
         * Draws rows centred in the box from its top, columns from its right edge leftwards, each
         * column from the box's top.
         */
        void draw(Canvas canvas, Paint paint, RectF box) {
            paint.setTextSize(textSize);
            // The alignment is set here so that drawing doesn't depend on what an earlier user
            // left on the paint.
            paint.setTextAlign(Paint.Align.CENTER);
            for (int i = 0; i < lines.size(); i++) {
                String line = lines.get(i);
                if (vertical) {
                    // Column 0 is centred half a size in from the right edge, and each next column
                    // sits 1.6 sizes further left. Example: with the right edge at 630 and a size
                    // of 40, the columns are centred at 610, 546 and 482.
                    float x = box.right - textSize / 2 - i * textSize * COLUMN_PITCH;
                    for (int j = 0; j < line.length(); j++) {
                        String c = String.valueOf(line.charAt(j));
                        // Character j has its baseline at top + size + j × 1.15 size. Nothing
                        // clips to the box, so fit alone keeps the text inside it.
                        canvas.drawText(c, x, box.top + textSize + j * textSize * COLUMN_STEP, paint);
                    }
                } else {
                    // The first row has its baseline one text size below the box's top, and each
                    // next row is 1.5 sizes lower, centred on the box.
                    canvas.drawText(line, box.centerX(), box.top + textSize + i * textSize * ROW_PITCH, paint);
                }
            }
        }
    }
}
