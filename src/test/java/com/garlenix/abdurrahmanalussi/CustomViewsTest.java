/*
 * Builds each custom view in a PodcastPreferences activity from hand-made attribute sets and
 * checks its behaviour. The checks cover tint filters, scrim painting over inset bands, panel
 * duration and fade, the focus that ScrollingTextView keeps, the adapter dropped on detach, and
 * divider offsets and drawing. NATIVE graphics mode makes Canvas drawing write real pixels into
 * Bitmaps, which the scrim and divider tests read back. DividedAdapter supplies rows of a fixed
 * size whose holders all report isDivided as true.
 */
package com.garlenix.abdurrahmanalussi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;

import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CustomViewsTest
{
    private Activity activity;

    @Before
    public void setUp()
    {
        // The activity only supplies a themed context and a window for the views.
        activity = Robolectric.buildActivity(PodcastPreferences.class).setup().get();
    }

    private static AttributeSet attribute(int attr, String value)
    {
        // Values are strings resolved the way layout XML is, so "@color/accent" becomes a colour
        // reference and "450" an integer.
        return Robolectric.buildAttributeSet().addAttribute(attr, value).build();
    }

    private static Object field(Object target, String name) throws Exception
    {
        // getDeclaredField looks only at the runtime class's own fields, not inherited ones, and
        // setAccessible opens private fields. A wrong name throws NoSuchFieldException.
        Field field = target.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(target);
    }

    @Test
    public void tintableImageViewTintsFromItsAttributeAndThroughSetTint()
    {
        TintableImageView view = new TintableImageView(activity, attribute(R.attr.tintColor, "@color/accent"));
        int accent = activity.getResources().getColor(R.color.accent);
        // PorterDuffColorFilter equality compares colour and mode, so this checks that the
        // attribute's colour was applied with SRC_IN.
        assertEquals(new PorterDuffColorFilter(accent, PorterDuff.Mode.SRC_IN), view.getColorFilter());

        TintableImageView.setTint(view, 0, ColorStateList.valueOf(Color.BLUE));
        assertEquals(new PorterDuffColorFilter(Color.BLUE, PorterDuff.Mode.SRC_IN), view.getColorFilter());
        // A null colour list clears the filter, and a null view is rejected with
        // IllegalArgumentException.
        TintableImageView.setTint(view, 0, null);
        assertNull(view.getColorFilter());
        assertThrows(IllegalArgumentException.class, () -> TintableImageView.setTint(null, 0, null));
    }

    @Test
    public void scrimInsetsLayoutsPaintTheirScrimOverTheInsetBandsAndConsumeTheInsets()
    {
        AttributeSet scrim = attribute(R.attr.insetForeground, "#ffff0000");
        ViewGroup[] layouts = {new ScrimInsetsFrameLayout(activity, scrim),
                new ScrimInsetsLinearLayout(activity, scrim), new ScrimInsetsRelativeLayout(activity, scrim)};
        for (ViewGroup layout : layouts)
        {
            layout.layout(0, 0, 100, 100);
            // Rect(5, 10, 0, 20) means left 5, top 10, right 0 and bottom 20 on a 100 by 100
            // layout. So (50, 5) lies in the top band, (50, 85) in the bottom band from 80 to 100
            // and (2, 50) in the left band. The centre (50, 50) must stay transparent.
            Rect insets = new Rect(5, 10, 0, 20);
            // Each layout is cast to its own class to call fitSystemWindows, which must report the
            // insets as consumed.
            boolean consumed = layout instanceof ScrimInsetsFrameLayout
                    ? ((ScrimInsetsFrameLayout) layout).fitSystemWindows(insets)
                    : layout instanceof ScrimInsetsLinearLayout
                    ? ((ScrimInsetsLinearLayout) layout).fitSystemWindows(insets)
                    : ((ScrimInsetsRelativeLayout) layout).fitSystemWindows(insets);
            assertTrue(consumed);
            assertTrue(!layout.willNotDraw());

            Bitmap bitmap = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
            layout.draw(new Canvas(bitmap));
            assertEquals(Color.RED, bitmap.getPixel(50, 5));
            assertEquals(Color.RED, bitmap.getPixel(50, 85));
            assertEquals(Color.RED, bitmap.getPixel(2, 50));
            assertEquals(0, bitmap.getPixel(50, 50));
        }
    }

    @Test
    public void slidingPanelReadsItsDurationAndLoadsTheFade() throws Exception
    {
        SlidingPanel panel = new SlidingPanel(activity, attribute(R.attr.fadeDuration, "450"));
        // The value is compared as a boxed Integer, so the field must be an int. With no
        // attribute, the duration defaults to 300.
        assertEquals(450, field(panel, "duration"));
        assertTrue(field(panel, "fadeAnimation") instanceof AlphaAnimation);
        assertEquals(300, field(new SlidingPanel(activity, Robolectric.buildAttributeSet().build()), "duration"));

        // Calling the listener's end callback directly, without running the fade, must hide the
        // panel.
        panel.animationListener.onAnimationEnd(null);
        assertEquals(View.GONE, panel.getVisibility());
    }

    @Test
    public void scrollingTextViewStaysFocusedAfterAFocusLoss()
    {
        ScrollingTextView view = new ScrollingTextView(activity);
        activity.setContentView(view);
        // Focus is taken and cleared, and then the window loses focus; the view must still report
        // that it is focused.
        view.requestFocus();
        view.clearFocus();
        view.onWindowFocusChanged(false);
        assertTrue(view.isFocused());
    }

    @Test
    public void detachingRecyclerViewDropsItsAdapterWhenDetached()
    {
        DetachingRecyclerView list = new DetachingRecyclerView(activity);
        activity.setContentView(list);
        list.setLayoutManager(new LinearLayoutManager(activity));
        list.setAdapter(new DividedAdapter(3));
        ((ViewGroup) list.getParent()).removeView(list);
        assertNull(list.getAdapter());
    }

    @Test
    public void selectiveDividerGivesTheDescribedOffsetsDrawsInTheGapAndRejectsABadOrientation() throws Exception
    {
        RecyclerView list = new RecyclerView(activity);
        list.setLayoutManager(new LinearLayoutManager(activity));
        list.setAdapter(new DividedAdapter(3));
        // A 200 by 2000 px size is tall enough for all three 50 px rows, so children 0 to 2 exist.
        list.measure(View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 200, 2000);
        SelectiveDividerItemDecoration decoration = new SelectiveDividerItemDecoration(activity, null,
                LinearLayoutManager.VERTICAL);
        TypedArray a = activity.obtainStyledAttributes(new int[]{android.R.attr.listDivider});
        // The expected offsets are built from the theme's listDivider height and material_padding.
        int divider = a.getDrawable(0).getIntrinsicHeight();
        a.recycle();
        int padding = activity.getResources().getDimensionPixelOffset(R.dimen.material_padding);

        Rect header = new Rect();
        Rect first = new Rect();
        Rect last = new Rect();
        // The header, child 0, gets no offset. Child 1 gets the divider plus two paddings on top.
        // Child 2 gets the divider plus one padding on top and one padding below. With a 2 px
        // divider and 16 px padding, that is 34 on top for child 1, and 18 on top and 16 below for
        // child 2.
        decoration.getItemOffsets(header, list.getChildAt(0), list, null);
        decoration.getItemOffsets(first, list.getChildAt(1), list, null);
        decoration.getItemOffsets(last, list.getChildAt(2), list, null);
        assertEquals(new Rect(0, 0, 0, 0), header);
        assertEquals(new Rect(0, divider + padding + padding, 0, 0), first);
        assertEquals(new Rect(0, divider + padding, 0, padding), last);

        // After the decoration is added, the list is laid out again, so the children sit at their
        // offset positions before onDraw.
        list.addItemDecoration(decoration);
        list.measure(View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 200, 2000);
        decoration.onDraw(new Canvas(Bitmap.createBitmap(200, 2000, Bitmap.Config.ARGB_8888)), list, null);
        Rect drawn = ((Drawable) field(decoration, "divider")).getBounds();
        // The divider must have a positive height, and its last bounds must fall in the gap
        // between child 1 and child 2.
        assertTrue(divider > 0 && drawn.top >= list.getChildAt(1).getBottom() && drawn.bottom <= list.getChildAt(2).getTop());

        // 7 is neither LinearLayoutManager.HORIZONTAL (0) nor VERTICAL (1), so construction
        // throws.
        assertThrows(IllegalArgumentException.class,
                () -> new SelectiveDividerItemDecoration(activity, null, 7));
    }

    /** Rows whose holders ask for a divider. */
    private static final class DividedAdapter extends RecyclerView.Adapter<DividedAdapter.Holder>
    {
        private final int count;

        DividedAdapter(int count)
        {
            this.count = count;
        }

        static final class Holder extends RecyclerView.ViewHolder implements SelectiveDividerItemDecoration.Divisible
        {
            Holder(View view)
            {
                super(view);
            }

            @Override
            public boolean isDivided()
            {
                return true;
            }
        }

        @Override
        public Holder onCreateViewHolder(ViewGroup parent, int viewType)
        {
            View view = new View(parent.getContext());
            // Rows are a fixed 100 by 50 px and have no content, which is why onBindViewHolder has
            // nothing to do.
            view.setLayoutParams(new RecyclerView.LayoutParams(100, 50));
            return new Holder(view);
        }

        @Override
        public void onBindViewHolder(Holder holder, int position)
        {
        }

        @Override
        public int getItemCount()
        {
            return count;
        }
    }
}
