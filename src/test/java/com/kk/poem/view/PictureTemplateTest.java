/*
 * Tests the text fitting of the picture templates and the full rendering of one template under
 * Robolectric. TextBlock.fit takes the text, a starting size, a line length and an area's cross
 * size, then two flags: the first is also what measure takes, and the second is false for the
 * couplet column that must not break. The test checks the size fit settles on and its lines
 * against measure. The second test parses a picture description from JSON with Gson, draws it with
 * one couplet template and compares the bitmap sizes for the full picture and the preview.
 */
package com.kk.poem.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.graphics.Bitmap;

import com.google.gson.Gson;
import com.kk.poem.bean.PoemPictureInfo;
import com.kk.poem.util.AssetHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The picture templates lay a short and a long text out inside their areas. */
@RunWith(RobolectricTestRunner.class)
public class PictureTemplateTest {

    /**
     * Four short lines, so fit keeps size 40 and returns exactly these four lines.
     */
    private static final String SHORT = "床前明月光，\n疑是地上霜。\n举头望明月，\n低头思故乡。";

    @Test
    public void shortTextKeepsItsSizeLongTextWrapsAndShrinksIntoTheArea() {
        AbstractMakePoemCouplet.TextBlock rows = AbstractMakePoemCouplet.TextBlock.fit(SHORT, 40, 540, 700, false, true);
        assertEquals(40f, rows.textSize, 0.01f);
        assertEquals(4, rows.lines.size());

        StringBuilder poem = new StringBuilder();
        for (int i = 0; i < 10; i++) {
            poem.append("白日依山尽黄河入海流欲穷千里目更上一层楼白日依山尽黄河入海流\n");
        }
        AbstractMakePoemCouplet.TextBlock fitted = AbstractMakePoemCouplet.TextBlock.fit(poem.toString(), 40, 540, 700,
                false, true);
        // Thirty characters don't fit a 540 wide line: each line breaks in two, and the size
        // shrinks until the twenty lines fit the 700 high area.
        assertTrue(fitted.textSize < 40 && fitted.textSize > 16);
        assertEquals(20, fitted.lines.size());
        // The fitted rows' cross size stays inside the 700 passed as the area.
        assertTrue(fitted.getCrossSize() <= 700);
        for (String line : fitted.lines) {
            // Every row, measured at the final size, fits the 540 line length, so the shrinking
            // and the rewrapping agree.
            assertTrue(AbstractMakePoemCouplet.TextBlock.measure(line, fitted.textSize, false) <= 540);
        }

        // A couplet column never breaks: a long line only shrinks, down to the floor, then is cut.
        AbstractMakePoemCouplet.TextBlock column = AbstractMakePoemCouplet.TextBlock.fit(
                "一年四季春常在万紫千红花永开", 44, 800, 80, true, false);
        assertEquals(1, column.lines.size());
        assertTrue(AbstractMakePoemCouplet.TextBlock.measure(column.lines.get(0), column.textSize, true) <= 800);
    }

    @Test
    public void templateDrawsTheFilledInPictureAndAHalfSizePreview() {
        Application app = RuntimeEnvironment.getApplication();
        // Only the title and content texts and their font sizes are given; other fields of
        // PoemPictureInfo stay at Gson's defaults.
        String json = "{\"title\":{\"title\":\"春意盎然\",\"fontInfo\":{\"fontSize\":26}},"
                + "\"content\":{\"content\":\"一年四季春常在\\n万紫千红花永开\",\"fontInfo\":{\"fontSize\":22}}}";
        PoemPictureInfo info = new Gson().fromJson(json, PoemPictureInfo.class);
        AbstractMakePoemCouplet couplet = new ChunyiangranCoupletView(app.getResources(),
                new AssetHelper(app.getResources(), app));
        couplet.setPictureInfo(info);
        Bitmap full = couplet.createBitmap();
        // The full bitmap is 720 x 1080; the preview gives half the height, 540.
        assertEquals(720, full.getWidth());
        assertEquals(1080, full.getHeight());
        couplet.setPreview(true);
        assertEquals(540, couplet.createBitmap().getHeight());
        // clearCache is static, so it is called here to keep what the template cached from
        // carrying into other tests.
        AbstractMakePoemCouplet.clearCache();
    }
}
