/*
 * Derives style entries for a drawable on a view and writes them into a JsonObject: the background
 * descriptor, corner radius, border and shadow. putStyle is the entry point. It gets the radius
 * from resolveRadius, which prefers the view's clip outline and falls back to the drawable's own
 * corners. Both the corner and border lookups go through toGradientDrawable, which unwraps state
 * lists, clip drawables and single-layer LayerDrawables down to a GradientDrawable. Lengths are
 * divided by the screen density, so they are reported in density-independent units. Private
 * framework fields are read by reflection where no public getter is used.
 */
package com.bytedance.pendah.sdk.viewinfo.dump;

import android.graphics.Outline;
import android.graphics.Paint;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.util.Log;
import android.view.View;
import android.view.ViewOutlineProvider;

import com.bytedance.pendah.sdk.util.DensityUtil;
import com.bytedance.pendah.sdk.util.Reflector;
import com.bytedance.pendah.sdk.viewinfo.AppContextHolder;
import com.bytedance.pendah.sdk.viewinfo.model.JsonWritable;
import com.bytedance.pendah.sdk.viewinfo.model.ViewDescriptor;

/**
 * 抽离增加样式属性的操作
 *
 */
public final class ViewStyles {

    public static void putStyle(JsonObject jsonObject, Drawable target, ViewDescriptor context, View view) {
        if (target == null) {
            return;
        }
        float density = DensityUtil.getDensity(AppContextHolder.getContext());

        jsonObject.put("background", new BackgroundInfo(context, target));

        // The radius is written only when positive. The helpers return 0 or -1 to mean no radius.
        float radius = resolveRadius(view, target, density);
        if (radius > 0) {
            jsonObject.put("radius", radius);
        }

        JsonWritable border = getBorder(target, density);
        if (border != null) {
            jsonObject.put("border", border);
        }

        JsonWritable shadow = getShadow(view);
        if (shadow != null) {
            jsonObject.put("shadow", shadow);
        }
    }

    /**
     * @param density Screen density.
     */
    private static float getCornerRadius(Drawable drawable, float density) {
        // Corner radius.
        GradientDrawable gd = toGradientDrawable(drawable);
        if (gd != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            float rawRadius = gd.getCornerRadius() / density;
            // The tiny threshold treats a zero or near-zero uniform radius as unset, which moves
            // the lookup on to the per-corner radii.
            if (Math.abs(rawRadius) > 1.0E-09) {
                return rawRadius;
            } else {
                // Fall back to the first positive corner of the per-corner radii.
                try {
                    // The radii array holds an x,y pair per corner, in the order top-left,
                    // top-right, bottom-right, bottom-left. Indices 0, 2, 4 and 6 are therefore
                    // each corner's x radius. When no per-corner radii are set the array is null,
                    // and the exception from indexing it is swallowed by the catch.
                    float[] radii = gd.getCornerRadii();
                    if (radii[0] > 0) {
                        return radii[0] / density;
                    } else if (radii[2] > 0) {
                        return radii[2] / density;
                    } else if (radii[4] > 0) {
                        return radii[4] / density;
                    } else if (radii[6] > 0) {
                        return radii[6] / density;
                    }
                } catch (Exception ignore) {
                }

                if (gd.getShape() == GradientDrawable.OVAL) {
                    // Half the larger side, in density-independent units: bounds 101×60 at
                    // density 2.0 give 25.25.
                    return Math.max(gd.getBounds().width(), gd.getBounds().height()) / 2f / density;
                }
            }
        }

        return 0;
    }

    private static JsonWritable getBorder(Drawable drawable, float density) {
        GradientDrawable gradientDrawable = toGradientDrawable(drawable);
        if (gradientDrawable != null) {
            // The stroke paint is read from the private mStrokePaint field. A null paint means no
            // border entry.
            Paint paint = (Paint) Reflector.create().on(gradientDrawable)
                    .field("mStrokePaint")
                    .get();
            if (paint != null) {
                float w = paint.getStrokeWidth();
                int color = paint.getColor();

                JsonObject jsonObject = new JsonObject();
                // For example, a stroke width of 4 px at density 2.0 is reported as 2.0.
                jsonObject.put("width", w / density);
                jsonObject.put("color", color);
                return jsonObject;
            }
        }
        return null;
    }

    private static GradientDrawable toGradientDrawable(Drawable target) {
        if (target == null) {
            return null;
        } else if (target instanceof GradientDrawable) {
            return (GradientDrawable) target;
        } else if (target instanceof StateListDrawable) {
            // A StateListDrawable is unwrapped through its private mCurrDrawable field, so only
            // the drawable for the current state is inspected.
            Drawable currentDrawable = (Drawable) Reflector.create().on(target)
                    .field("mCurrDrawable")
                    .get();
            if (currentDrawable instanceof GradientDrawable) {
                return ((GradientDrawable) currentDrawable);
            }
        } else if (target instanceof ClipDrawable) {
            Drawable clipDrawable = null;
            // ClipDrawable.getDrawable exists only from API 23. On older versions clipDrawable
            // stays null and the method returns null.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                clipDrawable = ((ClipDrawable) target).getDrawable();
            }
            if (clipDrawable instanceof GradientDrawable) {
                return (GradientDrawable) clipDrawable;
            }
        } else if (target instanceof LayerDrawable) {
            LayerDrawable layerDrawable = (LayerDrawable) target;
            // Only a single-layer LayerDrawable is unwrapped, recursively. A drawable with several
            // layers yields null.
            if (layerDrawable.getNumberOfLayers() == 1) {
                return toGradientDrawable(layerDrawable.getDrawable(0));
            }
        }
        return null;
    }

    public static float getOutlineRadius(View view, float density) {
        // The outline radius counts only when the view clips to its outline. A return of -1 means
        // no radius from this source.
        if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) && view.getClipToOutline()) {
            Outline outline = new Outline();
            ViewOutlineProvider provider = view.getOutlineProvider();
            provider.getOutline(view, outline);
            // Outline.getRadius is public only from API 24, so older versions read the private
            // mRadius field, and any failure gives -1.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                // Old reflection method:
                try {
                    float radius = (Float) Reflector.create().on(outline).field("mRadius").get();
                    return radius > 0 ? radius / density : -1;
                } catch (Exception e) {
                    return -1;
                }
            } else {
                if (AppContextHolder.isDebugEnabled())
                    Log.e("ViewJsonUtils:", view.toString());
                if (outline.getRadius() > 0)
                    return outline.getRadius() / density;
                else
                    return -1;
            }
        } else {
            return -1;
        }
    }

    private static float resolveRadius(View view, Drawable drawable, float density) {
        // A positive outline radius takes precedence. Otherwise the drawable's corner radius
        // decides, and that may be 0.
        float radius = getOutlineRadius(view, density);
        if (radius > 0) {
            return radius;
        } else {
            return getCornerRadius(drawable, density);
        }
    }

    private static JsonWritable getShadow(View view) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            return null;
        }
        float elevation = view.getZ();
        // Negative elevation is clamped to 0, then truncated to an int. As a result, any elevation
        // below 1, such as 0.5, produces no shadow.
        if ((int) (elevation > 0 ? elevation : 0) != 0) {
            JsonObject jsonObject = new JsonObject();
            jsonObject.put("z", elevation);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                // The spot shadow color exists only from API 28. Older versions report only "z".
                int color = view.getOutlineSpotShadowColor();
                jsonObject.put("color", color);
                // Alpha is the top byte of the ARGB color. For example, 0x80000000 gives 128, and
                // 128/255 gives an opacity of about 0.502.
                int opacity = (color & 0xFF000000) >>> 24;
                jsonObject.put("opacity", opacity / 255f);
            }
            return jsonObject;
        } else {
            return null;
        }
    }
}
