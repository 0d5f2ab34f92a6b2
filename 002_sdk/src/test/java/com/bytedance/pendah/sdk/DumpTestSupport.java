package com.bytedance.pendah.sdk;

import android.app.Activity;
import android.os.Looper;
import android.view.View;

import com.bytedance.pendah.sdk.thread.BackgroundThread;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static org.robolectric.Shadows.shadowOf;

/** Shared set-up of the dump tests: the SDK on the test application, a screen, a dump. */
public final class DumpTestSupport {

    /** Inits the SDK (no API server) and shows content in a started activity. */
    public static Activity show(View content) {
        PendahSDK.init(RuntimeEnvironment.getApplication());
        PendahManager.getInstance().apiUrl = "http://127.0.0.1:9";
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        activity.setContentView(content);
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /** Runs the dump as a FloatingBar tap does and parses tree.data. */
    public static JSONArray dump() throws Exception {
        PendahManager.writeViewTree();
        return new JSONArray(PendahManager.readTreeData());
    }

    /** Lets the background thread run what was posted up to delayMillis from now. */
    public static void waitBackground(long delayMillis) throws Exception {
        CountDownLatch done = new CountDownLatch(1);
        BackgroundThread.SingletonHolder.INSTANCE.postDelayed(done::countDown, delayMillis);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(delayMillis));
        done.await(5, TimeUnit.SECONDS);
    }

    /** Every node of the trees, depth first, into out. */
    public static List<JSONObject> nodes(JSONArray trees, List<JSONObject> out) throws Exception {
        for (int i = 0; i < trees.length(); i++) {
            JSONObject node = trees.getJSONObject(i);
            out.add(node);
            if (node.has("children")) {
                nodes(node.getJSONArray("children"), out);
            }
        }
        return out;
    }

    /** The first node whose debug text or content contains part, or null. */
    public static JSONObject find(JSONArray trees, String part) throws Exception {
        for (JSONObject node : nodes(trees, new ArrayList<JSONObject>())) {
            if (node.optJSONObject("debug_message") != null
                    && node.getJSONObject("debug_message").getString("to_string").contains(part)
                    || node.optString("content").equals(part)) {
                return node;
            }
        }
        return null;
    }
}
