/*
 * Covers the leaf views under a root view with animated placeholder overlays, then later restores
 * them. startAnim posts a pass that walks the tree. The pass replaces each leaf that has layout
 * params with a tagged FrameLayout holding the hidden leaf and an overlay sized to the leaf's
 * measured size. A layout-change listener then reruns the pass, so leaves added later get covered
 * too. The tag marks wrappers so repeated passes skip them and endAnim can find them to unwrap
 * each leaf back into its slot and fade it in.
 */
package priv.songxusheng.easyplaceholder;

import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;

import com.haoda.easyplaceholder.R;

public class EasyPlaceHolder {

    View vRoot;

    public EasyPlaceHolder(View root) {
        vRoot = root;
    }

    Drawable mAnimDrawable = new BroccoliGradientDrawable(
            Color.parseColor("#4dBBBBBB"),
            Color.parseColor("#4dffffff"),
            0,
            1000,
            new LinearInterpolator()
    );

    boolean bAnimDrawableGiven = false;

    /**
     * A given drawable is set on every overlay, so all overlays share one instance; without it,
     * each overlay gets its own default gradient drawable built for that overlay view.
     */
    public EasyPlaceHolder setAnimDrawable(Drawable drawable) {
        this.mAnimDrawable = drawable;
        bAnimDrawableGiven = true;
        return this;
    }

    private int maxDeepth(int currDeep, View v) {
        if (v instanceof ViewGroup) {
            int maxDeep = currDeep;
            ViewGroup viewGroup = (ViewGroup) v;
            int ni = viewGroup.getChildCount();
            for (int i = 0; i < ni; i++) {
                View vChild = viewGroup.getChildAt(i);
                maxDeep = Math.max(maxDeep, maxDeepth(currDeep + 1, vChild));
            }
            return maxDeep;
        } else {
            return currDeep;
        }
    }

    private int getMaxDeepth() {
        return maxDeepth(1, vRoot);
    }

    View.OnLayoutChangeListener onLayoutChangeListener = new View.OnLayoutChangeListener() {
        @Override
        public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
            if (vRoot != null) {
                // The listener is taken off while the tree is rewritten and put back afterwards,
                // so it stays registered.
                vRoot.removeOnLayoutChangeListener(this);
                boolean bNeedUpdateFlag = showAnim(vRoot, 0);
                vRoot.addOnLayoutChangeListener(this);
                if (!bNeedUpdateFlag) {
                    vRoot.requestLayout();
                }
            }
        }
    };

    // The listener is added after the first pass, as inside a layout that pass would lose its
    // layout requests. endAnim removes a pass that has not run yet.
    Runnable showAnimRunnable = () -> {
        showAnim(vRoot, 0);
        vRoot.addOnLayoutChangeListener(onLayoutChangeListener);
    };

    public EasyPlaceHolder startAnim() {

        if (vRoot == null) {
            Log.e("PlaceHolder", "the root view was null");
            return this;
        }

        vRoot.post(showAnimRunnable);

        vRoot.requestLayout();

        return this;
    }

    private boolean showAnim(View v, int position) {
        if (v == null) {
            return true;
        }

        // Tagged wrappers are not descended into: they fall to the else branch and return at the
        // tag check, so rerunning the pass wraps only leaves not yet wrapped.
        if (v instanceof ViewGroup && v.getTag(R.id.place_holder) == null) {
            ViewGroup viewGroup = (ViewGroup) v;
            boolean b = true;
            int ni = viewGroup.getChildCount();
            for (int i = 0; i < ni; i++) {
                // Each wrapper goes back in at the leaf's index, so the child count ni stays the
                // same and later indices still point at the right children.
                b |= showAnim(viewGroup.getChildAt(i), i);
            }
            return b;
        } else {
            Log.e("EasyPlaceHolder", v.toString() + " begin replace");
            ViewGroup.LayoutParams params = v.getLayoutParams();
            if (params == null) {
                Log.e("EasyPlaceHolder", v.toString() + " params null");
                return true;
            }

            ViewGroup vParent = (ViewGroup) v.getParent();
            if (v.getTag(R.id.place_holder) != null) {
                Log.e("EasyPlaceHolder", v.toString() + " has parent");
                return true;
            }

            // Wrap the leaf view in a tagged FrameLayout that overlays an animated placeholder
            FrameLayout fl = new FrameLayout(vRoot.getContext());
            fl.setTag(R.id.place_holder, "");

            // Sizes are read before the leaf is removed, and the overlay gets this fixed pixel
            // size; for example, a leaf measured at 300 by 40 gets a 300 by 40 overlay while the
            // leaf itself wraps content.
            int w = v.getMeasuredWidth();
            int h = v.getMeasuredHeight();
            vParent.removeView(v);

            // Alpha 0 hides the leaf's content but keeps it in the wrapper's layout; hideAnim sets
            // alpha back to 1.
            v.setAlpha(0);
            fl.addView(v, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT));

            fl.addView(new View(vRoot.getContext()) {
                {
                    setBackgroundDrawable(bAnimDrawableGiven ? mAnimDrawable : new BroccoliGradientDrawable(
                            this,
                            Color.parseColor("#4dBBBBBB"),
                            Color.parseColor("#4dffffff"),
                            0,
                            1000,
                            new LinearInterpolator()
                    ));
                }
            }, new FrameLayout.LayoutParams(w, h));

            // The wrapper takes the leaf's original index and layout params, so it fills the same
            // slot in the parent.
            vParent.addView(fl, position, params);
            Log.e("EasyPlaceHolder", v.toString() + " added " + params.width + " " + params.height);
            return true;
        }
    }

    boolean hideFlag = false;

    private void hideAnim(View v, int position) {
        if (v == null) {
            return;
        }

        // A wrapper's child at index 0 is the original leaf, added before the overlay; it is put
        // back with the wrapper's params at the wrapper's index.
        if (v instanceof FrameLayout && v.getTag(R.id.place_holder) != null) {

            ViewGroup.LayoutParams params = v.getLayoutParams();
            ViewGroup parent = (ViewGroup) v.getParent();
            FrameLayout fl = (FrameLayout) v;
            parent.removeView(v);
            View child = fl.getChildAt(0);
            fl.removeAllViews();
            parent.addView(child, position, params);
            child.startAnimation(AnimationUtils.loadAnimation(child.getContext(), R.anim.anim_alpha));

            child.setAlpha(1.0f);
        }

        // After unwrapping, v is the emptied wrapper, so this loop only descends into groups that
        // were not wrappers.
        if (v instanceof ViewGroup) {
            ViewGroup viewGroup = (ViewGroup) v;
            int ni = viewGroup.getChildCount();
            for (int i = 0; i < ni; i++) {
                hideAnim(viewGroup.getChildAt(i), i);
            }
        }
    }

    public void endAnim() {
        // The listener is removed first so the layout changes caused by unwrapping do not start a
        // new wrapping pass.
        vRoot.removeOnLayoutChangeListener(onLayoutChangeListener);
        vRoot.removeCallbacks(showAnimRunnable);
        hideAnim(vRoot, 0);
    }
}
