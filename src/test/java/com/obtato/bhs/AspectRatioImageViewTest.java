/*
 * Checks the measured size of AspectRatioImageView in each aspectRatioSource mode, using a 200x100
 * drawable so that every expected size follows from a 2:1 ratio. The measure helper builds the
 * view from XML attributes and places it under a 100x100 FrameLayout that becomes the activity's
 * content view. It then measures the view with exact width and height specs, and the test compares
 * the measured size with worked values.
 */
package com.obtato.bhs;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.drawable.ShapeDrawable;
import android.util.AttributeSet;
import android.view.View.MeasureSpec;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {
    /**
     * Set up so that views given to setContentView are attached to a window, which lets the
     * ratioView id be looked up among the view's ancestors.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    /** Inflates the view from XML attributes and measures a 200x100 drawable in the given box, on screen. */
    private AspectRatioImageView measure(String source, String ratio, String ratioView, int width, int height) {
        // The same ratio goes into widthRatio and heightRatio, so each case scales the ancestor's
        // width and height alike.
        AttributeSet attrs = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.aspectRatioSource, source)
                .addAttribute(R.attr.ratioView, ratioView)
                .addAttribute(R.attr.widthRatio, ratio)
                .addAttribute(R.attr.heightRatio, ratio)
                .build();
        AspectRatioImageView view = new AspectRatioImageView(activity, attrs);
        ShapeDrawable drawable = new ShapeDrawable();
        drawable.setIntrinsicWidth(200);
        drawable.setIntrinsicHeight(100);
        view.setImageDrawable(drawable);
        // With the id android.R.id.content and a fixed 100x100 size, this frame is the ancestor
        // named by ratioView in all but the last case.
        FrameLayout ancestor = new FrameLayout(activity);
        ancestor.setId(android.R.id.content);
        ancestor.setLayoutParams(new FrameLayout.LayoutParams(100, 100));
        ancestor.addView(view);
        activity.setContentView(ancestor, ancestor.getLayoutParams());
        // EXACTLY specs give the view the full box; the measured size shows how the view shrinks
        // or grows inside it.
        view.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
        return view;
    }

    private static void assertSize(int width, int height, AspectRatioImageView view) {
        assertEquals(width, view.getMeasuredWidth());
        assertEquals(height, view.getMeasuredHeight());
    }

    @Test
    public void sizesFromTheDrawableInEachMode() {
        // Width mode keeps the exact 300 and takes the height from the drawable, 300 * 100 / 200 =
        // 150. Height mode keeps 300 and doubles it for the width, giving 600. Width|height fits
        // 2:1 inside 300x300, giving 300x150.
        assertSize(300, 150, measure("width", "1", "@android:id/content", 300, 300));
        assertSize(600, 300, measure("height", "1", "@android:id/content", 300, 300));
        assertSize(300, 150, measure("width|height", "1", "@android:id/content", 300, 300));
        // Half of the 100x100 ancestor caps the box at 50x50.
        assertSize(50, 25, measure("width|height", "0.5", "@android:id/content", 300, 300));
        // An id that names no ancestor caps nothing; the walk ends at the window's root.
        assertSize(300, 150, measure("width|height", "0.5", "@android:id/list", 300, 300));
    }
}
