package com.bytedance.pendah.sdk.http;

import android.graphics.Bitmap;

/**
 * A file part of a multipart request: the bitmap is sent as a PNG under the given file name.
 */
public final class BitmapFormPart {
    public final String fileName;
    public final Bitmap bitmap;

    public BitmapFormPart(String fileName, Bitmap bitmap) {
        this.fileName = fileName;
        this.bitmap = bitmap;
    }
}
