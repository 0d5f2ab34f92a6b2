package com.bytedance.android.gaia.activity.slideback;

import android.content.Context;
import android.view.View;

import java.lang.ref.WeakReference;

/** Test stand-in of the news app's slide-back preview: the page below, drawn while sliding back. */
public class PreviewView extends View {
    WeakReference<View> mHostView;

    public PreviewView(Context context, View host) {
        super(context);
        mHostView = new WeakReference<>(host);
    }
}
