package com.example.pendah.sample;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Shows the sample's custom view, a text with spans and an image of the drawable in its view group.
 * Views are built in code, so the app has no resources.
 */
public class SampleActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SampleGroup group = new SampleGroup(this);
        group.addView(new SampleView(this));

        SpannableString text = new SpannableString("Pendah sample");
        text.setSpan(new ForegroundColorSpan(Color.BLUE), 0, 6, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        text.setSpan(new SampleSpan(), 7, 13, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        TextView textView = new TextView(this);
        textView.setText(text);
        group.addView(textView);

        ImageView imageView = new ImageView(this);
        imageView.setImageDrawable(new SampleDrawable());
        group.addView(imageView);
        setContentView(group);
    }
}
