/*
 * Robolectric tests that check the stand-alone views and Glide's configuration. The view tests
 * each build and set up a plain Activity to use as the views' context, so they share no state and
 * can run in any order. The scrim test drives the layout through inset fitting, then measure,
 * layout and draw, in that order. It checks the bands it draws by swapping in a canvas that
 * records rectangles. The Glide test reads the decode format back from the Glide singleton by
 * reflection.
 */
package com.mivorio.dev130378.app163255;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/** The stand-alone views and Glide's configuration. */
@RunWith(RobolectricTestRunner.class)
public class ViewsTest {

    /**
     * Gives the layout an insetForeground colour through a built attribute set so it has a scrim
     * to draw. It also exposes the protected fitSystemWindows to the test.
     */
    private static class ScrimFrame extends ScrimInsetsFrameLayout {
        ScrimFrame(Activity activity) {
            super(activity, Robolectric.buildAttributeSet()
                    .addAttribute(R.attr.insetForeground, "#80ff0000").build());
        }

        boolean fit(Rect insets) {
            return fitSystemWindows(insets);
        }
    }

    /** Records the rectangles drawn on it. */
    private static class RecordingCanvas extends Canvas {
        /**
         * Each rectangle is copied on arrival, so later changes to the object passed in cannot
         * alter what was recorded.
         */
        final List<Rect> rects = new ArrayList<Rect>();

        @Override
        public void drawRect(Rect r, Paint paint) {
            rects.add(new Rect(r));
        }
    }

    @Test
    public void scrimLayoutConsumesInsetsAndDrawsBandsOverItsEdges() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ScrimFrame layout = new ScrimFrame(activity);
        assertTrue(layout.willNotDraw());
        // The insets are left 5, top 10, right 6 and bottom 20. The test expects the layout to
        // report them as consumed and to turn drawing on, since willNotDraw goes from true to
        // false.
        assertTrue(layout.fit(new Rect(5, 10, 6, 20)));
        assertFalse(layout.willNotDraw());
        layout.measure(View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY));
        layout.layout(0, 0, 100, 200);
        RecordingCanvas canvas = new RecordingCanvas();
        layout.draw(canvas);
        // Worked from the 100×200 bounds and the insets, in the expected order top, bottom, left,
        // right. The top band is y 0–10 at full width. The bottom band starts at 200−20=180. The
        // left band is 5 wide, and the right band starts at 100−6=94. The two side bands lie only
        // between the top and bottom bands, from 10 to 180.
        assertEquals(new Rect(0, 0, 100, 10), canvas.rects.get(0));
        assertEquals(new Rect(0, 180, 100, 200), canvas.rects.get(1));
        assertEquals(new Rect(0, 10, 5, 180), canvas.rects.get(2));
        assertEquals(new Rect(94, 10, 100, 180), canvas.rects.get(3));
    }

    @Test
    public void scrollingTextViewKeepsFocusAfterLosingIt() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ScrollingTextView view = new ScrollingTextView(activity);
        activity.setContentView(view);
        view.setFocusable(true);
        view.requestFocus();
        view.clearFocus();
        // Focus is cleared and window focus is lost, yet the view is expected to still report
        // itself as focused.
        view.onWindowFocusChanged(false);
        assertTrue(view.isFocused());
    }

    @Test
    public void detachingRecyclerViewLetsGoOfItsAdapterWhenDetached() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout root = new FrameLayout(activity);
        activity.setContentView(root);
        DetachingRecyclerView recycler = new DetachingRecyclerView(activity);
        recycler.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                return new RecyclerView.ViewHolder(new View(parent.getContext())) { };
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            }

            @Override
            public int getItemCount() {
                // One item, so the recycler has an adapter with content to let go of.
                return 1;
            }
        });
        root.addView(recycler);
        // Removing the view from an attached parent detaches it from the window, which is what
        // should make it drop its adapter.
        root.removeView(recycler);
        assertNull(recycler.getAdapter());
    }

    @Test
    public void glideTakesTheDecodeFormatOfGlideConfiguration() throws Exception {
        Glide glide = Glide.get(RuntimeEnvironment.getApplication());
        // Glide keeps the format in a private field, so it is read by reflection. This depends on
        // that field name existing in the Glide version on the classpath.
        Field field = Glide.class.getDeclaredField("decodeFormat");
        field.setAccessible(true);
        assertEquals(DecodeFormat.PREFER_ARGB_8888, field.get(glide));
    }
}
