/*
 * Checks how AspectRatioImageView sizes itself around a 200x100 drawable, a 2:1 ratio, under
 * EXACTLY, AT_MOST and UNSPECIFIED specs. It also checks the cap an ancestor found by parentId
 * puts on the available space. Each view comes from one attribute set and is measured through
 * measure, which returns "WxH".
 */
package com.obnelin.songs.ikhits;

import static android.view.View.MeasureSpec.AT_MOST;
import static android.view.View.MeasureSpec.EXACTLY;
import static android.view.View.MeasureSpec.UNSPECIFIED;
import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {
    private static AspectRatioImageView view(String mode) {
        AspectRatioImageView view = new AspectRatioImageView(RuntimeEnvironment.getApplication(),
                Robolectric.buildAttributeSet().addAttribute(R.attr.aspectMode, mode)
                        .addAttribute(R.attr.parentId, "@id/recycler").addAttribute(R.attr.widthRatio, "0.5")
                        .addAttribute(R.attr.heightRatio, "0.25").build());
        // setSize gives the drawable intrinsic bounds of 200x100, which is where the 2:1 ratio in
        // every expectation comes from.
        GradientDrawable drawable = new GradientDrawable();
        drawable.setSize(200, 100);
        view.setImageDrawable(drawable);
        return view;
    }

    private static String measure(View view, int width, int widthMode, int height, int heightMode) {
        view.measure(View.MeasureSpec.makeMeasureSpec(width, widthMode),
                View.MeasureSpec.makeMeasureSpec(height, heightMode));
        return view.getMeasuredWidth() + "x" + view.getMeasuredHeight();
    }

    /** One side from the other by the drawable's aspect ratio, or both fitted. */
    @Test
    public void sizesFromAspectRatio() {
        // An exact width of 300 gives a height of 300 / 2 = 150, well under the 1000 limit.
        assertEquals("300x150", measure(view("heightFromWidth"), 300, EXACTLY, 1000, AT_MOST));
        // An exact height of 50 gives a width of 50 * 2 = 100.
        assertEquals("100x50", measure(view("widthFromHeight"), 1000, AT_MOST, 50, EXACTLY));
        AspectRatioImageView both = view("heightFromWidth|widthFromHeight");
        // With both flags and 300x300 at most, the width limit binds: 300 wide, 150 high.
        assertEquals("300x150", measure(both, 300, AT_MOST, 300, AT_MOST));
        // Here the height limit of 100 binds, giving a width of 200.
        assertEquals("200x100", measure(both, 1000, AT_MOST, 100, AT_MOST));
        // a scrolling parent leaves the height unspecified
        assertEquals("300x150", measure(both, 300, EXACTLY, 0, UNSPECIFIED));
    }

    /** The ancestor named by parentId caps the space by widthRatio and heightRatio, less padding; none found, no cap. */
    @Test
    public void cappedByAncestor() {
        FrameLayout ancestor = new FrameLayout(RuntimeEnvironment.getApplication());
        ancestor.setId(R.id.recycler);
        // The ancestor is never measured; its 400x200 comes only from these layout params.
        ancestor.setLayoutParams(new ViewGroup.LayoutParams(400, 200));
        FrameLayout parent = new FrameLayout(RuntimeEnvironment.getApplication());
        ancestor.addView(parent);
        AspectRatioImageView view = view("heightFromWidth|widthFromHeight");
        view.setPadding(10, 10, 10, 10);
        parent.addView(view);
        // The cap is 400 * 0.5 by 200 * 0.25 = 200x50, or 180x30 inside 10 px of padding per side.
        // Fitting 2:1 into 180x30 gives 60x30, so the view measures 80x50 with padding.
        assertEquals("80x50", measure(view, 1000, AT_MOST, 1000, AT_MOST));

        // no ancestor with that id: the walk ends at the window's root and nothing is capped
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AspectRatioImageView loose = view("heightFromWidth|widthFromHeight");
        // Setting the view as content places it in a window, so the parent walk has a real root to
        // stop at.
        activity.setContentView(loose);
        assertEquals("300x150", measure(loose, 300, AT_MOST, 300, AT_MOST));
    }
}
