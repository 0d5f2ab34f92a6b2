/*
 * Robolectric tests of the dump's JSON output. One checks that an array of only null items is
 * written as empty and that an alpha of 51 becomes an opacity fraction. The other checks that a
 * plain View with an oval background is typed "view" and has its radius in dp. Both initialise
 * AppContextHolder with the test application before building any node.
 */
package com.bytedance.pendah.sdk.viewinfo.dump;

import android.app.Application;
import android.graphics.Rect;
import android.graphics.drawable.GradientDrawable;
import android.view.View;

import com.bytedance.pendah.sdk.viewinfo.AppContextHolder;
import com.bytedance.pendah.sdk.viewinfo.container.StyledContainer;
import com.bytedance.pendah.sdk.viewinfo.model.JsonWritable;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class NodeJsonTest {

    @Test
    public void writesArraysOfNullItemsAndFractionalOpacity() throws Exception {
        JsonObject parent = new JsonObject();
        parent.put("children", new JsonArray(new JsonWritable[]{null, null}));
        // Null entries are expected to be dropped rather than written as JSON nulls.
        assertEquals("{\"children\":[]}", parent.build());

        Application app = RuntimeEnvironment.getApplication();
        AppContextHolder.init(app);
        StyledContainer style = new StyledContainer(new Rect(0, 0, 10, 10));
        style.alpha = 51;
        String json = new StyledNode(new View(app), style, new Rect(0, 0, 10, 10), 1).toJson();
        // 51 out of 255 is 0.2, so alpha is expected to be scaled from the 0–255 range to 0–1.
        assertEquals(0.2, new JSONObject(json).getDouble("opacity"), 0.001);
    }

    @Test
    @Config(qualifiers = "xhdpi")
    public void writesAPlainViewWithAnOvalInDp() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AppContextHolder.init(app);
        View view = new View(app);
        GradientDrawable oval = new GradientDrawable();
        oval.setShape(GradientDrawable.OVAL);
        oval.setBounds(0, 0, 101, 60);
        view.setBackground(oval);
        JSONObject node = new JSONObject(new ViewElementInfo(null, view, new Rect(0, 0, 101, 60), 1).toJson());
        assertEquals("view", node.getString("type"));
        // xhdpi gives a density of 2, and half of the 101 px width is 50.5 px, which is 25.25 dp.
        assertEquals(25.25, node.getJSONObject("style").getDouble("radius"), 0.001);
    }
}
