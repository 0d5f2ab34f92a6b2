/*
 * Describes a ProgressBar for a view-info dump by splitting its progress drawable into background,
 * progress and secondary-progress layers. The constructor resolves the framework layer ids and
 * fills the three drawable fields and the ordered layer list once. When attributes are written,
 * computeBounds estimates the area each progress layer actually paints, reading private framework
 * fields through Reflector. That area is shifted by the view frame, and each layer judged visible
 * becomes a ProgressChild JSON node. getBackground uses the same fields and the progress-to-max
 * ratio to choose one drawable to represent the whole bar.
 */
package com.bytedance.pendah.sdk.viewinfo.dump;

import android.content.res.Resources;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.StateListDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.ProgressBar;

import com.bytedance.pendah.sdk.util.Reflector;
import com.bytedance.pendah.sdk.viewinfo.container.ContainerBuilder;
import com.bytedance.pendah.sdk.viewinfo.model.JsonWritable;
import com.bytedance.pendah.sdk.viewinfo.model.ViewDescriptor;

import java.util.ArrayList;

public final class ProgressViewInfo extends ViewInfo {
    private Drawable backgroundDrawable;
    private Drawable progressDrawable;
    private Drawable secondaryDrawable;
    /**
     * Recognised layers in their LayerDrawable stacking order; indexOf on it gives relative
     * z-order and returns -1 for null or absent drawables, which the comparisons below rely on.
     */
    private ArrayList<Drawable> layerDrawables = new ArrayList<>();
    private int backgroundId;
    private int progressId;
    private int secondaryProgressId;

    public ProgressViewInfo(ViewDescriptor descriptor, View view, Rect frame, int zIndex) {
        super(descriptor, view, frame, zIndex);
        type = "view";
        // Must run after super because it casts the stored view; a view that is not a ProgressBar
        // makes construction throw ClassCastException.
        initDrawables();
    }

    private void initDrawables() {
        // getIdentifier returns 0 for an unknown name, and layers with id 0 are skipped below, so
        // an unresolved id never matches a layer.
        backgroundId = Resources.getSystem().getIdentifier("background", "id",  "android");
        progressId = Resources.getSystem().getIdentifier("progress", "id",  "android");
        secondaryProgressId = Resources.getSystem().getIdentifier("secondaryProgress", "id", "android");
        Drawable pd = ((ProgressBar) view).getProgressDrawable();
        if (pd instanceof LayerDrawable) {
            final LayerDrawable layerDrawable = (LayerDrawable) pd;
            final int n = layerDrawable.getNumberOfLayers();
            for (int i = 0; i < n; i++) {
                final int id = layerDrawable.getId(i);
                final Drawable layer = layerDrawable.getDrawable(i);
                if (id != 0) {
                    if (id == progressId) {
                        // Passing true makes findLayer fall back to the whole drawable if the id
                        // lookup fails.
                        progressDrawable = findLayer(pd, progressId, true);
                        layerDrawables.add(layer);
                    } else if (id == backgroundId) {
                        backgroundDrawable = findLayer(pd, backgroundId, false);
                        layerDrawables.add(layer);
                    } else if (id == secondaryProgressId) {
                        secondaryDrawable = findLayer(pd, secondaryProgressId, false);
                        layerDrawables.add(layer);
                    }
                }
            }
            // 弄不清 progress drawable就使用整个ProgressDrawable
            if (progressDrawable == null) {
                // A layered drawable with no android:id/progress layer is treated as one progress
                // drawable; its layerDrawables index is then -1, so fillAttributes emits no child
                // for it.
                progressDrawable = layerDrawable;
            }
        } else {
            // A plain (non-layered) drawable, or null, becomes the progress drawable and the
            // background and secondary fields stay null.
            progressDrawable = pd;
        }
    }

    /**
     * Returns the layer carrying id, or pd itself when dft is true and no such layer exists; null
     * pd gives null.
     */
    private static Drawable findLayer(Drawable pd, int id, boolean dft) {
        if (pd == null) return null;
        Drawable ret = null;
        if (pd instanceof LayerDrawable) {
            ret = ((LayerDrawable) pd).findDrawableByLayerId(id);
        }
        if (dft && ret == null) ret = pd;
        return ret;
    }

    /**
     * Unwraps containers until it reaches a drawable whose painted rectangle, in its own bounds
     * space, can be computed; null means nothing is drawn or no shape was found.
     */
    private static Rect computeBounds(Drawable drawable) {
        while (true) {
            if (drawable instanceof ClipDrawable) {
                ClipDrawable clipDrawable = (ClipDrawable) drawable;
                int gravity = 0;
                int level = 0;
                Drawable child = clipDrawable.getDrawable();
                // A child at level 0 yields null, so no node is produced for an empty progress
                // layer.
                if (child.getLevel() == 0) {
                    return null;
                }
                // Reproduces the clipping ClipDrawable applies to its bounds for the current level
                Rect r = new Rect();
                Rect bounds = clipDrawable.getBounds();
                level = clipDrawable.getLevel();
                int w = bounds.width();
                final Object state = Reflector.getInstance().on(clipDrawable).field("mState").get();
                int orientation = (Integer) Reflector.getInstance().on(state).field("mOrientation").get();
                if ((orientation & ClipDrawable.HORIZONTAL) != 0) {
                    // Level runs 0..10000; for width 200 at level 2500, w = 200 - 200*7500/10000 =
                    // 50.
                    w -= w * (10000 - level) / 10000;
                }
                int h = bounds.height();
                if ((orientation & ClipDrawable.VERTICAL) != 0) {
                    h -= h * (10000 - level) / 10000;
                }
                gravity = (Integer) Reflector.getInstance().on(state).field("mGravity").get();
                // Places the reduced w×h box inside bounds according to gravity and layout
                // direction, e.g. LEFT gravity puts the 50-pixel strip at bounds.left.
                Gravity.apply(gravity, w, h, bounds, r, clipDrawable.getLayoutDirection());
                return r;
            } else if (drawable instanceof GradientDrawable) {
                GradientDrawable gradientDrawable = (GradientDrawable) drawable;
                // GradientDrawable keeps its drawn shape rectangle in the private mRect field,
                // read here as a RectF.
                RectF rect = (RectF) Reflector.getInstance().on(gradientDrawable).field("mRect").get();
                return ContainerBuilder.toRect(rect);
            } else if (drawable instanceof ColorDrawable) {
                // An empty rectangle rather than null, so the caller still builds a node for this
                // layer.
                return new Rect();
            } else if (drawable instanceof LayerDrawable) {
                LayerDrawable ld = (LayerDrawable) drawable;
                if (ld.getNumberOfLayers() > 0) {
                    // Only the bottom-most layer of a nested LayerDrawable is measured.
                    drawable = ld.getDrawable(0);
                    continue;
                }
                break;
            } else if (drawable instanceof StateListDrawable) {
                // Continues the loop with the drawable the StateListDrawable is currently showing.
                drawable = (Drawable) Reflector.getInstance().on(drawable).field("mCurrDrawable").get();
            } else {
                // Any other drawable is assumed to paint its full bounds.
                return drawable.getBounds();
            }
        }
        return null;
    }

    @Override
    protected final void fillAttributes(JsonObject json) {
        super.fillAttributes(json);
        // Any failure, such as a reflection lookup or cast, is swallowed, leaving only the
        // attributes written by super.
        try {
            ArrayList<JsonWritable> children = new ArrayList<>();
            ProgressBar progressBar = (ProgressBar) view;

            if (progressDrawable != null) {
                Rect bounds = ProgressViewInfo.computeBounds(progressDrawable);
                if (bounds != null) {
                    Region region = new Region(bounds);
                    // Moves bounds into frame coordinates: (0,0,50,10) with a frame at (100,300)
                    // becomes (100,300,150,310).
                    region.translate(getFrame().left, getFrame().top);
                    bounds = region.getBounds();
                    // The layer is emitted only if it is stacked above the background.
                    boolean drawBack = layerDrawables.indexOf(backgroundDrawable)
                            < layerDrawables.indexOf(progressDrawable);
                    if (drawBack) {
                        boolean progressLarger = progressBar.getProgress() > progressBar.getSecondaryProgress();
                        boolean indexLarger = layerDrawables.indexOf(progressDrawable)
                                > layerDrawables.indexOf(secondaryDrawable);
                        // It is also required to extend past the secondary layer or be stacked
                        // over it; e.g. progress 30, secondary 60, progress at index 2 above
                        // secondary at 1 passes through indexLarger.
                        drawBack = progressLarger || indexLarger;
                    }
                    if (drawBack) {
                        children.add(new ProgressChild(progressDrawable, bounds));
                    }
                }
            }

            if (secondaryDrawable != null) {
                Rect bounds = ProgressViewInfo.computeBounds(secondaryDrawable);
                if (bounds != null) {
                    Region region = new Region(bounds);
                    region.translate(getFrame().left, getFrame().top);
                    bounds = region.getBounds();
                    boolean drawBack = layerDrawables.indexOf(backgroundDrawable)
                            < layerDrawables.indexOf(secondaryDrawable);
                    if (drawBack) {
                        // Mirror of the progress case: secondary must be further along than
                        // progress or stacked above it.
                        boolean progressLarger = progressBar.getSecondaryProgress() > progressBar.getProgress();
                        boolean indexLarger = layerDrawables.indexOf(secondaryDrawable)
                                > layerDrawables.indexOf(progressDrawable);
                        drawBack = progressLarger || indexLarger;
                    }
                    if (drawBack) {
                        children.add(new ProgressChild(secondaryDrawable, bounds));
                    }
                }
            }
            // Only layered bars with a recognised layer get a "children" key, possibly an empty
            // array; plain drawables get none.
            if (layerDrawables.size() > 0) {
                JsonWritable[] chlds = new JsonWritable[children.size()];
                for (int i = 0; i < chlds.length; i++) {
                    chlds[i] = children.get(i);
                }
                json.put("children", new JsonArray(chlds));
            }
        } catch (Exception ignore) {

        }
    }

    @Override
    protected final Drawable getBackground() {
        // Picks the single drawable whose look best represents the whole bar.
        ProgressBar progressBar = (ProgressBar) view;
        Drawable drawable = progressBar.getProgressDrawable();
        if (!(drawable instanceof LayerDrawable)) {
            return drawable;
        }
        // At full progress the progress layer covers the track, unless the secondary stacks above
        // it and is also full.
        if (progressBar.getProgress() == progressBar.getMax()) {
            if (layerDrawables.indexOf(secondaryDrawable) > layerDrawables.indexOf(progressDrawable)) {
                return progressBar.getSecondaryProgress() >= progressBar.getMax() ? secondaryDrawable : progressDrawable;
            }
            return progressDrawable;
        }
        // A full secondary layer hides the background, so it stands for the bar.
        if (progressBar.getSecondaryProgress() >= progressBar.getMax() &&
                secondaryDrawable != null) {
            return secondaryDrawable;
        }
        if (backgroundDrawable != null) {
            return backgroundDrawable;
        }
        return progressDrawable;
    }

    /**
     * One JSON node per visible layer; bounds are already translated to frame coordinates, and
     * style uses the outer instance's context and view.
     */
    final class ProgressChild implements JsonWritable {
        private Drawable drawable;
        private Rect bounds;

        private ProgressChild(Drawable drawable, Rect bounds) {
            this.drawable = drawable;
            this.bounds = bounds;
        }

        @Override
        public final String toJson() {
            JsonObject json = new JsonObject();
            json.put("type", "view");
            json.put("frame", new RectNode(bounds));

            JsonObject style = new JsonObject();
            ViewStyles.putStyle(style, drawable, context, view);
            json.put("style", style);
            return json.build();
        }

        @Override
        public final void writeTo(StringBuilder sb) {
            sb.append(toJson());
        }
    }
}
