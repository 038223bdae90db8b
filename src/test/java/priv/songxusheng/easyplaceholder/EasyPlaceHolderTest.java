/*
 * Robolectric tests that build a small view tree and check how EasyPlaceHolder covers its leaf
 * views and puts them back. The tests expect startAnim to replace each leaf with a FrameLayout
 * tagged place_holder. That frame sits at the leaf's old index and holds the leaf's old layout
 * params, with the hidden leaf first and a same-sized overlay second. endAnim must restore the
 * original tree. Layout work only happens when a test advances the main looper through idle or
 * runTasks.
 */
package priv.songxusheng.easyplaceholder;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.haoda.easyplaceholder.R;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
public class EasyPlaceHolderTest {

    Activity activity;
    LinearLayout root, nested;
    TextView text;
    ImageView image;
    ViewGroup.LayoutParams textParams, imageParams;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        root = new LinearLayout(activity);
        text = new TextView(activity);
        text.setText("Loading");
        root.addView(text);
        nested = new LinearLayout(activity);
        image = new ImageView(activity);
        // A minimum size gives the empty ImageView a non-zero measured size, and 40 by 30 matches
        // the bitmap that pixel draws into.
        image.setMinimumWidth(40);
        image.setMinimumHeight(30);
        nested.addView(image);
        root.addView(nested);
        activity.setContentView(root);
        // These are saved before startAnim, so tests can check that the same params object moves
        // to the frame and back again.
        textParams = text.getLayoutParams();
        imageParams = image.getLayoutParams();
        idle();
    }

    static void idle() {
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(300));
    }

    // Bounded, where idleFor would never end if each layout wrapped the frames again.
    static void runTasks() {
        for (int i = 0; i < 10; i++) {
            shadowOf(getMainLooper()).runOneTask();
        }
    }

    static View overlay(View leaf) {
        // This relies on the overlay being the frame's second child, after the leaf.
        return ((ViewGroup) leaf.getParent()).getChildAt(1);
    }

    static void assertCovered(View leaf, ViewGroup parent, int index, ViewGroup.LayoutParams params) {
        View frame = parent.getChildAt(index);
        assertTrue(frame instanceof FrameLayout && frame.getTag(R.id.place_holder) != null);
        assertSame(frame, leaf.getParent());
        // This checks identity, not equality: the frame must take over the leaf's own params
        // object.
        assertSame(params, frame.getLayoutParams());
        assertEquals(0f, leaf.getAlpha(), 0f);
        assertTrue(leaf.getMeasuredWidth() > 0);
        assertEquals(leaf.getMeasuredWidth(), overlay(leaf).getMeasuredWidth());
        assertEquals(leaf.getMeasuredHeight(), overlay(leaf).getMeasuredHeight());
    }

    @Test
    public void startAnimCoversEachLeafInPlace() {
        new EasyPlaceHolder(root).startAnim();
        idle();

        assertCovered(text, root, 0, textParams);
        assertCovered(image, nested, 0, imageParams);
        // The nested group stays unwrapped, because only leaves are covered, and each leaf's
        // overlay gets its own gradient drawable.
        assertSame(nested, root.getChildAt(1));
        assertTrue(overlay(text).getBackground() instanceof BroccoliGradientDrawable);
        assertNotSame(overlay(text).getBackground(), overlay(image).getBackground());
        // A holder without a root must still return itself from startAnim.
        EasyPlaceHolder holder = new EasyPlaceHolder(null);
        assertSame(holder, holder.startAnim());
    }

    @Test
    public void layoutCoversAddedLeavesOnce() {
        new EasyPlaceHolder(root).startAnim();
        idle();
        TextView added = new TextView(activity);
        added.setText("More");
        root.addView(added);
        ViewGroup.LayoutParams addedParams = added.getLayoutParams();
        // Tasks run both before and after the relayout request. The old leaves must still sit at
        // their first indices, so the second layout pass must not wrap them again.
        runTasks();
        root.requestLayout();
        runTasks();

        assertCovered(added, root, 2, addedParams);
        assertCovered(text, root, 0, textParams);
        assertCovered(image, nested, 0, imageParams);
    }

    @Test
    public void endAnimPutsTheViewsBack() {
        EasyPlaceHolder holder = new EasyPlaceHolder(root).startAnim();
        idle();
        holder.endAnim();

        assertSame(text, root.getChildAt(0));
        assertSame(textParams, text.getLayoutParams());
        assertSame(image, nested.getChildAt(0));
        assertSame(imageParams, image.getLayoutParams());
        for (View leaf : new View[]{text, image}) {
            assertEquals(1f, leaf.getAlpha(), 0f);
            // The test only checks that an animation is present, not what kind it is.
            assertNotNull(leaf.getAnimation());
        }
        // Views added after endAnim stay uncovered, and the same holder can be started and ended
        // again.
        TextView added = new TextView(activity);
        root.addView(added);
        idle();
        assertSame(root, added.getParent());
        holder.startAnim().endAnim();
        idle();
        assertSame(text, root.getChildAt(0));
    }

    @Test
    public void overlaysShowTheGivenDrawable() {
        ColorDrawable drawable = new ColorDrawable();
        new EasyPlaceHolder(root).setAnimDrawable(drawable).startAnim();
        idle();

        // When a drawable is supplied, both overlays get that same instance.
        assertSame(drawable, overlay(text).getBackground());
        assertSame(drawable, overlay(image).getBackground());
    }

    static int pixel(View overlay) {
        // Samples a point near the left edge at mid height, which the band's pass should change
        // between two draws 300 ms apart.
        Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        overlay.draw(new Canvas(bitmap));
        return bitmap.getPixel(2, 15);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void overlayShimmersUntilEndAnim() {
        EasyPlaceHolder holder = new EasyPlaceHolder(root).startAnim();
        idle();
        View overlay = overlay(image);
        BroccoliGradientDrawable drawable = (BroccoliGradientDrawable) overlay.getBackground();
        int before = pixel(overlay);
        idle();

        assertNotEquals(before, pixel(overlay));
        assertTrue(drawable.mAnimator.isRunning());
        // endAnim must stop the animator, which would otherwise repeat forever.
        holder.endAnim();
        assertFalse(drawable.mAnimator.isRunning());
    }
}
