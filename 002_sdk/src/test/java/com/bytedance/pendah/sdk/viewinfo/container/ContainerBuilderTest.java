/*
 * Tests ContainerBuilder on custom views whose drawing is recorded through PendahInject's proxy
 * canvas. OpsView swaps in the proxy in onDraw, lets each test draw, then keeps the ops. build
 * lays the view out, draws it into a bitmap and builds containers within the view's whole region.
 * find picks a container by exact bounds. The cases cover styled rects and corner radii, text
 * runs, images, save and layer nesting with clips, merging of rects on the same bounds, and alpha
 * blending.
 */
package com.bytedance.pendah.sdk.viewinfo.container;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;
import android.graphics.drawable.GradientDrawable;
import android.graphics.text.MeasuredText;
import android.view.View;

import com.bytedance.pendah.sdk.PendahInject;
import com.bytedance.pendah.sdk.viewinfo.AppContextHolder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.util.List;

/**
 * xhdpi means density 2, so sizes are halved in the containers while bounds stay in pixels: a 4 px
 * stroke gives borderWidth 2, and 28 px text gives textSize 14.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "xhdpi")
public class ContainerBuilderTest {

    /** Does what the plugin's rewritten onDraw does: proxy canvas at entry, ops stored at exit. */
    public abstract static class OpsView extends View {
        public List _ops_list;

        public OpsView(Context context) {
            super(context);
        }

        abstract void drawOps(Canvas canvas);

        @Override
        protected void onDraw(Canvas canvas) {
            // The swap must come before drawOps so its calls are recorded; getOps afterwards reads
            // what the proxy collected.
            canvas = PendahInject.getProxyCanvas(canvas);
            drawOps(canvas);
            this._ops_list = PendahInject.getOps(canvas);
        }

        public List getOps() {
            return _ops_list;
        }
    }

    @Before
    public void setUp() {
        AppContextHolder.init(RuntimeEnvironment.getApplication());
    }

    private static List<Container> build(OpsView view, int width, int height) {
        // Layout gives the view bounds; draw then runs onDraw, filling _ops_list before containers
        // are built.
        view.layout(0, 0, width, height);
        view.draw(new Canvas(Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)));
        return ContainerBuilder.buildFromView(view, new Region(0, 0, width, height));
    }

    private static Container find(List<Container> containers, int l, int t, int r, int b) {
        for (Container c : containers) {
            // Match on exact bounds only; the first container with them wins, and null means none.
            if (c.bounds.equals(new Rect(l, t, r, b))) {
                return c;
            }
        }
        return null;
    }

    private static Paint paint(int color, Paint.Style style, float strokeWidth) {
        Paint p = new Paint();
        p.setColor(color);
        p.setStyle(style);
        p.setStrokeWidth(strokeWidth);
        return p;
    }

    @Test
    public void customViewDrawingBecomesStyledTextAndImageContainers() {
        OpsView view = new OpsView(RuntimeEnvironment.getApplication()) {
            @Override
            void drawOps(Canvas canvas) {
                canvas.drawRoundRect(new RectF(10, 10, 190, 110), 16, 16, paint(Color.BLUE, Paint.Style.FILL, 0));
                // Fill and stroke on one rect become a single StyledContainer, with blue fill and
                // red border. The outer radii pairs set the corners, halved: 16, 8, 4 and 12 give
                // top-left 8, top-right 4, bottom-right 2 and bottom-left 6.
                canvas.drawDoubleRoundRect(new RectF(10, 10, 190, 110), new float[]{16, 16, 8, 8, 4, 4, 12, 12},
                        new RectF(14, 14, 186, 106), new float[8], paint(Color.RED, Paint.Style.STROKE, 4));
                Paint textPaint = paint(Color.BLACK, Paint.Style.FILL, 0);
                textPaint.setTextSize(28);
                char[] chars = "Hello world".toCharArray();
                MeasuredText text = new MeasuredText.Builder(chars).appendStyleRun(textPaint, chars.length, false).build();
                // Only chars 6 to 11 are drawn, giving content "world". Since it lies inside the
                // card, the card is its parent.
                canvas.drawTextRun(text, 6, 11, 0, 11, 30, 60, false, textPaint);
                // A 10 by 10 pixel array drawn at (150, 130) becomes an "image" container with
                // bounds 150, 130, 160, 140.
                canvas.drawBitmap(new int[100], 0, 10, 150, 130, 10, 10, false, null);
            }
        };
        List<Container> containers = build(view, 200, 200);
        assertNotNull(containers);

        StyledContainer card = (StyledContainer) find(containers, 10, 10, 190, 110);
        assertEquals(Color.BLUE, card.color);
        assertEquals(Color.RED, card.borderColor);
        assertEquals(2f, card.borderWidth, 0f);
        assertEquals(8f, card.topLeftRadius, 0f);
        assertEquals(4f, card.topRightRadius, 0f);
        assertEquals(2f, card.bottomRightRadius, 0f);
        assertEquals(6f, card.bottomLeftRadius, 0f);

        TextContainer text = null;
        for (Container c : containers) {
            if (c instanceof TextContainer) {
                text = (TextContainer) c;
            }
        }
        assertEquals("world", text.content);
        assertEquals(14f, text.textSize, 0f);
        assertEquals(Color.BLACK, text.fontColor);
        assertEquals(text.lineHeight - 14f, text.lineSpacing, 0.01f);
        assertEquals(card, text.parent);

        assertEquals("image", find(containers, 150, 130, 160, 140).name);
    }

    @Test
    public void layerAndSaveRestoreKeepNestingAndClip() {
        OpsView view = new OpsView(RuntimeEnvironment.getApplication()) {
            @Override
            void drawOps(Canvas canvas) {
                Paint fill = paint(Color.GREEN, Paint.Style.FILL, 0);
                int save = canvas.save();
                canvas.clipRect(0, 0, 50, 50);
                // The layer becomes a container of its own bounds, and the rect drawn inside it
                // nests under it.
                int layer = canvas.saveLayerAlpha(0, 0, 50, 50, 128);
                canvas.drawRect(10, 10, 30, 30, fill);
                canvas.restoreToCount(layer);
                // Still under the save's clip after the layer ends, so 40..100 is cut to 40..50.
                canvas.drawRect(40, 40, 100, 100, fill);
                canvas.restoreToCount(save);
                // Drawn after restoring the save, so no clip applies and the rect stays whole.
                canvas.drawRect(60, 60, 100, 100, fill);
            }
        };
        List<Container> containers = build(view, 100, 100);

        assertEquals(find(containers, 0, 0, 50, 50), find(containers, 10, 10, 30, 30).parent);
        assertNotNull("clip kept after the layer's restore", find(containers, 40, 40, 50, 50));
        assertNotNull("clip gone after the save's restore", find(containers, 60, 60, 100, 100));
    }

    @Test
    public void sameInsideAndContainingRectsNest() {
        OpsView view = new OpsView(RuntimeEnvironment.getApplication()) {
            @Override
            void drawOps(Canvas canvas) {
                canvas.drawRect(10, 10, 110, 110, paint(Color.BLUE, Paint.Style.FILL, 0));
                // It is off by one pixel from the blue rect, yet they merge: no container keeps
                // 11, 10, 110, 111, and the blue one takes the red border.
                canvas.drawRect(11, 10, 110, 111, paint(Color.RED, Paint.Style.STROKE, 2));
                canvas.drawRect(20, 20, 40, 40, paint(Color.GREEN, Paint.Style.FILL, 0));
                // Drawn last but largest, it still becomes the parent of the earlier rects it
                // contains.
                canvas.drawRect(5, 5, 150, 150, paint(Color.GRAY, Paint.Style.FILL, 0));
                canvas.drawRect(160, 160, 190, 190, paint(0x80FF0000, Paint.Style.FILL, 0));
                // Two half-alpha fills on one rect end as one container. The alphas multiply, 128
                // × 128 / 255 ≈ 64, and red and blue share the color at 127 each.
                canvas.drawRect(160, 160, 190, 190, paint(0x800000FF, Paint.Style.FILL, 0));
            }
        };
        List<Container> containers = build(view, 200, 200);

        StyledContainer same = (StyledContainer) find(containers, 10, 10, 110, 110);
        assertNull(find(containers, 11, 10, 110, 111));
        assertEquals(Color.BLUE, same.color);
        assertEquals(Color.RED, same.borderColor);
        assertEquals(same, find(containers, 20, 20, 40, 40).parent);
        assertEquals(find(containers, 5, 5, 150, 150), same.parent);
        assertEquals("half alphas blend to a quarter", Color.argb(64, 127, 0, 127), find(containers, 160, 160, 190, 190).color);
    }

    @Test
    public void layerRoundRectClipAndGradientOverloadsKeepTheirData() {
        OpsView view = new OpsView(RuntimeEnvironment.getApplication()) {
            @Override
            void drawOps(Canvas canvas) {
                float[] radii = {2, 2, 4, 4, 6, 6, 8, 8};
                canvas.saveLayer(0, 0, 50, 50, null);
                // Both saveLayer overloads, by floats and by RectF, must record a container for
                // their bounds.
                canvas.saveLayerAlpha(new RectF(100, 0, 150, 50), 128);
                // The scalar-radius form: radius 8 halves to a corner radius of 4.
                canvas.drawDoubleRoundRect(new RectF(10, 60, 90, 140), 8, 8, new RectF(20, 70, 80, 130), 0, 0, new Paint());
                GradientDrawable gradient = new GradientDrawable();
                gradient.setCornerRadii(radii);
                gradient.setBounds(100, 100, 190, 190);
                // A GradientDrawable drawn through RecordingCanvas keeps its per-corner radii: the
                // top-right pair 4, 4 becomes 2.
                RecordingCanvas.draw(gradient, canvas);
                Path path = new Path();
                // A round rect added to a path through PendahInject and then used as a clip yields
                // a container with the same halved radii.
                PendahInject.addRoundRect(path, new RectF(10, 150, 90, 190), radii, Path.Direction.CW);
                canvas.clipPath(path);
            }
        };
        List<Container> containers = build(view, 200, 200);

        assertNotNull(find(containers, 0, 0, 50, 50));
        assertNotNull(find(containers, 100, 0, 150, 50));
        assertEquals(4f, ((StyledContainer) find(containers, 10, 60, 90, 140)).topLeftRadius, 0f);
        assertEquals("top-right radius", 2f, ((StyledContainer) find(containers, 100, 100, 190, 190)).topRightRadius, 0f);
        assertEquals("top-right radius", 2f, ((StyledContainer) find(containers, 10, 150, 90, 190)).topRightRadius, 0f);
    }

    @Test
    public void groupEndsATextRunAndAnImageIsNoWrapper() {
        final Bitmap icon = Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888);
        PendahInject.init(icon).drawRect(0, 0, 20, 20, paint(Color.RED, Paint.Style.FILL, 0));
        OpsView view = new OpsView(RuntimeEnvironment.getApplication()) {
            @Override
            void drawOps(Canvas canvas) {
                Paint textPaint = paint(Color.BLACK, Paint.Style.FILL, 0);
                textPaint.setTextSize(28);
                canvas.drawText("a", 10, 40, textPaint);
                // The icon, drawn on through PendahInject.init above, sits between the texts; the
                // check below expects "a" and "b" as two separate TextContainers.
                canvas.drawBitmap(icon, 150, 10, null);
                canvas.drawText("b", 10, 72, textPaint);
                canvas.drawBitmap(Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888), 10, 90, null);
                // A stroke on the empty bitmap's bounds and a fill just inside: the fill's
                // container must survive rather than be swallowed by the image.
                canvas.drawRect(10, 90, 110, 190, paint(Color.RED, Paint.Style.STROKE, 2));
                canvas.drawRect(12, 92, 108, 188, paint(Color.BLUE, Paint.Style.FILL, 0));
            }
        };
        List<Container> containers = build(view, 200, 200);

        int texts = 0;
        for (Container c : containers) {
            texts += c instanceof TextContainer ? 1 : 0;
        }
        assertEquals("text on both sides of the group stays apart", 2, texts);
        assertNotNull("the image keeps its only child", find(containers, 12, 92, 108, 188));
    }
}
