/*
 * Checks the measured size of AspectRatioImageView against a 200x100 drawable with 10px padding on
 * each side. It tests the fit flags first, then a width cap taken from a named ancestor. Each case
 * builds the view from attributes and may hang it under an ancestor with the id
 * android:id/content. It then measures with an exact width and a height limit.
 */
package com.calrovio.minionringtones;

import static android.view.View.MeasureSpec.AT_MOST;
import static android.view.View.MeasureSpec.EXACTLY;
import static android.view.View.MeasureSpec.makeMeasureSpec;
import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.FrameLayout;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.AttributeSetBuilder;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest
{
    private final Context context = RuntimeEnvironment.getApplication();

    /** A view built from layout attributes (fit flags, padding 10, then R.attr/value pairs) showing a 200x100 drawable. */
    private AspectRatioImageView view(String fit, Object... attrs)
    {
        AttributeSetBuilder b = Robolectric.buildAttributeSet().addAttribute(R.attr.aspectFit, fit)
                .addAttribute(android.R.attr.padding, "10px");
        // attrs alternate an attribute id and a string value; a pair in the wrong order fails the
        // casts.
        for (int i = 0; i < attrs.length; i += 2)
            b.addAttribute((Integer) attrs[i], (String) attrs[i + 1]);
        AspectRatioImageView v = new AspectRatioImageView(context, b.build());
        GradientDrawable d = new GradientDrawable();
        d.setSize(200, 100);
        v.setImageDrawable(d);
        return v;
    }

    private static String measure(View v, int width, int height)
    {
        // The width is exact and the height only an upper bound, so the height follows the fit.
        v.measure(makeMeasureSpec(width, EXACTLY), makeMeasureSpec(height, AT_MOST));
        return v.getMeasuredWidth() + "x" + v.getMeasuredHeight();
    }

    /** Hangs v two levels below a frame with id android:id/content of the given layout width. */
    private FrameLayout nest(View v, int innerWidth)
    {
        FrameLayout outer = new FrameLayout(context), inner = new FrameLayout(context);
        inner.setId(android.R.id.content);
        outer.addView(inner, new LayoutParams(innerWidth, LayoutParams.MATCH_PARENT));
        // An extra frame sits in between, so the id is searched for above the direct parent.
        inner.addView(new FrameLayout(context));
        ((FrameLayout) inner.getChildAt(0)).addView(v);
        // Returns the frame with the id, so a caller can measure it.
        return inner;
    }

    @Test
    public void layoutAttributesFitTheDrawablesProportions()
    {
        // 320 wide leaves 300 of content, which gives 150 high, plus 20 of padding: 170.
        assertEquals("320x170", measure(view("width"), 320, 1000));
        assertEquals("320x170", measure(view("width|height"), 320, 320));
        // A height limit of 120 leaves 100 of content, which gives 200 wide, plus 20: 220, even
        // against an exact width of 1000.
        assertEquals("220x120", measure(view("height"), 1000, 120));
        AspectRatioImageView v = view("width|height");
        Drawable plain = new ColorDrawable();
        v.setImageDrawable(plain);
        ImageView image = new ImageView(context);
        image.setPadding(10, 10, 10, 10);
        image.setImageDrawable(plain);
        // A drawable with no intrinsic size makes the view measure as a plain ImageView would.
        assertEquals(measure(image, 320, 320), measure(v, 320, 320));
    }

    @Test
    public void capsAtAFractionOfTheAncestor()
    {
        Object[] half = {R.attr.aspectSource, "@android:id/content", R.attr.aspectWidthRatio, "0.5"};
        AspectRatioImageView v = view("width|height", half);
        nest(v, 400);
        // The ancestor is not measured; its layout width of 400 at ratio 0.5 caps the width at
        // 200, and 180 of content gives 90, plus 20 is 110.
        assertEquals("200x110", measure(v, 320, 320));

        v = view("width|height", half);
        FrameLayout inner = nest(v, LayoutParams.MATCH_PARENT);
        // Measured at 300, a MATCH_PARENT ancestor caps the width at 150: 130 of content gives 65,
        // plus 20 is 85.
        inner.measure(makeMeasureSpec(300, EXACTLY), makeMeasureSpec(300, EXACTLY));
        assertEquals("150x85", measure(v, 320, 320));
        // The narrower of the spec and the cap wins: 120 leaves 100 of content, 50 high, 70 with
        // padding.
        assertEquals("120x70", measure(v, 120, 320));

        v = view("width|height", R.attr.aspectSource, "@android:id/content", R.attr.aspectWidthRatio, "0.01");
        nest(v, 400);
        // A cap of 4 (0.01 of 400) still leaves the uncapped 320x170.
        assertEquals("320x170", measure(v, 320, 320));

        v = view("width|height", R.attr.aspectSource, "@android:id/content");
        nest(v, 200);
        // Without a ratio no cap applies, even though the ancestor is only 200 wide.
        assertEquals("320x170", measure(v, 320, 320));

        v = view("width|height", R.attr.aspectSource, "@android:id/list", R.attr.aspectWidthRatio, "0.5");
        nest(v, 400);
        // No ancestor has android:id/list, so no cap applies.
        assertEquals("320x170", measure(v, 320, 320));
        // Shown in a window, the search for an id that no ancestor has ends at the window's root.
        Robolectric.setupActivity(Activity.class).setContentView(v.getRootView());
        assertEquals("320x170", measure(v, 320, 320));
    }
}
