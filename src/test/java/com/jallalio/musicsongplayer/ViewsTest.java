/*
 * Robolectric tests that build a TintableImageView and a SlidingPanel from attribute sets and
 * check the state they end up in. The tint test follows one view's color filter from its attribute
 * through two setTint calls; the panel test reads the private duration field by reflection.
 */
package com.jallalio.musicsongplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.util.AttributeSet;
import java.lang.reflect.Field;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ViewsTest {
    /**
     * JUnit makes a new instance for each test, so each test gets its own set-up activity as the
     * views' context.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    @Test
    public void tintableImageViewTintsWithItsAttributeAndWithSetTint() {
        AttributeSet attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.tintColorList, "#ff0000").build();
        TintableImageView view = new TintableImageView(activity, attrs);
        // Only the color attribute is given, so the expected filter uses SRC_IN, and "#ff0000"
        // equals Color.RED.
        assertEquals(new PorterDuffColorFilter(Color.RED, PorterDuff.Mode.SRC_IN), view.getColorFilter());

        view.setTint(ColorStateList.valueOf(Color.BLUE), PorterDuff.Mode.MULTIPLY);
        assertEquals(new PorterDuffColorFilter(Color.BLUE, PorterDuff.Mode.MULTIPLY), view.getColorFilter());

        // A null list clears the filter even though a mode is passed.
        view.setTint(null, PorterDuff.Mode.SRC_IN);
        assertNull(view.getColorFilter());
    }

    @Test
    public void slidingPanelKeepsItsDurationOrDefaultsTo300() throws Exception {
        AttributeSet attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.panelDuration, "120").build();
        assertEquals(120, duration(new SlidingPanel(activity, attrs)));
        // An empty attribute set must give the default of 300.
        assertEquals(300, duration(new SlidingPanel(activity, Robolectric.buildAttributeSet().build())));
    }

    /**
     * Renaming the duration field makes getDeclaredField throw NoSuchFieldException and fails this
     * test.
     */
    private static int duration(SlidingPanel panel) throws Exception {
        Field field = SlidingPanel.class.getDeclaredField("duration");
        field.setAccessible(true);
        return field.getInt(panel);
    }
}
