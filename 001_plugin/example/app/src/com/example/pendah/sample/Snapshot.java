package com.example.pendah.sample;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Typeface;
import android.view.View;

/**
 * Draws a view into a bitmap and loads a font from the assets.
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
}
