package com.example.pendah.sample;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.view.View;

/**
 * Draws a view into a bitmap, loads a font from the assets and builds a rounded path.
 */
public class Snapshot {
    public static Bitmap of(View view) {
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    public static Typeface font(Context context, String path) {
        return Typeface.createFromAsset(context.getAssets(), path);
    }

    /** The rect with each of addRoundRect's four corner forms. */
    public static Path rounded(RectF rect, float[] radii) {
        Path path = new Path();
        path.addRoundRect(rect, radii, Path.Direction.CW);
        path.addRoundRect(rect, 4, 4, Path.Direction.CW);
        path.addRoundRect(rect.left, rect.top, rect.right, rect.bottom, radii, Path.Direction.CW);
        path.addRoundRect(rect.left, rect.top, rect.right, rect.bottom, 4, 4, Path.Direction.CW);
        return path;
    }

    /** A canvas of the app's own that draws into the given bitmap. */
    public static class TintCanvas extends Canvas {
        public TintCanvas(Bitmap bitmap) {
            super(bitmap);
        }
    }
}
