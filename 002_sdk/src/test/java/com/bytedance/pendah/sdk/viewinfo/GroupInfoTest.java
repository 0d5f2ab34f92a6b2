/*
 * Checks GroupInfo.getOpacity on three cases. A plain view with a white background is OPAQUE. A
 * TextView with text and no background is TRANSLUCENT. The same white view once INVISIBLE is
 * TRANSPARENT, so visibility wins over the background.
 */
package com.bytedance.pendah.sdk.viewinfo;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GroupInfoTest {

    @Test
    public void opacityOfBackgroundTextAndInvisibleViews() {
        Context context = RuntimeEnvironment.getApplication();
        View card = new View(context);
        card.setBackgroundColor(Color.WHITE);
        assertEquals(GroupInfo.ViewOpacity.OPAQUE, GroupInfo.getOpacity(card));

        TextView label = new TextView(context);
        label.setText("Hi");
        assertEquals(GroupInfo.ViewOpacity.TRANSLUCENT, GroupInfo.getOpacity(label));

        // The white background stays; only visibility changes.
        card.setVisibility(View.INVISIBLE);
        assertEquals(GroupInfo.ViewOpacity.TRANSPARENT, GroupInfo.getOpacity(card));
    }
}
