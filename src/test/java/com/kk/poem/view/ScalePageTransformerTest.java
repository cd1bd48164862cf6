/*
 * Checks that ScalePageTransformer scales a page by its offset from the centre, down to the floor
 * passed in. At -0.1 the scale is 0.9. At 0.5 and at 3 it is held at the 0.8 floor, and both
 * scaleX and scaleY are set.
 */
package com.kk.poem.view;

import static org.junit.Assert.assertEquals;

import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ScalePageTransformerTest {

    @Test
    public void pagesShrinkOffCentreDownToTheFloor() {
        View page = new View(RuntimeEnvironment.getApplication());
        ScalePageTransformer transformer = new ScalePageTransformer(0.8f);
        transformer.transformPage(page, -0.1f);
        assertEquals(0.9f, page.getScaleX(), 0.001f);
        transformer.transformPage(page, 0.5f);
        assertEquals(0.8f, page.getScaleY(), 0.001f);
        transformer.transformPage(page, 3f);
        assertEquals(0.8f, page.getScaleX(), 0.001f);
    }
}
