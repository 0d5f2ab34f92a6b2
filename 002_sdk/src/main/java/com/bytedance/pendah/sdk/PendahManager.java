/*
 * Holds the verification fields read from verify.data in the app's external files directory
 * "pendah", and fetches and caches the diff script from the API. It also dumps the visible window
 * tree as JSON to tree.data in the same directory, builds a device-info JSON object and shows or
 * dismisses the floating bar. The static init must run first: it supplies the context the
 * singleton's constructor reads and the decorator list that addDecorator fills. When the bar is
 * dismissed, the open debug panel is remembered and reopened on the next show.
 */
package com.bytedance.pendah.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.os.Build;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;

import com.bytedance.pendah.sdk.preview.PreviewPanel;
import com.bytedance.pendah.sdk.screenshot.ScreenshotActivity;
import com.bytedance.pendah.sdk.ui.DebugActivity;
import com.bytedance.pendah.sdk.ui.DebugPanel;
import com.bytedance.pendah.sdk.ui.FloatingBar;
import com.bytedance.pendah.sdk.util.FileUtil;
import com.bytedance.pendah.sdk.util.Reflector;
import com.bytedance.pendah.sdk.http.HttpUtils;
import com.bytedance.pendah.sdk.thread.BackgroundThread;
import com.bytedance.pendah.sdk.viewinfo.AppContextHolder;
import com.bytedance.pendah.sdk.viewinfo.ViewVisibility;
import com.bytedance.pendah.sdk.viewinfo.dump.JsonArray;
import com.bytedance.pendah.sdk.viewinfo.dump.PaintHolder;
import com.bytedance.pendah.sdk.viewinfo.lifecycle.ActivityLifecycleTracker;
import com.bytedance.pendah.sdk.viewinfo.model.ViewBuilder;
import com.bytedance.pendah.sdk.viewinfo.pandel.FloatingPanel;
import com.bytedance.pendah.sdk.viewinfo.pandel.FullScreenFrameLayout;
import com.bytedance.pendah.sdk.viewinfo.pandel.PanelManager;
import com.bytedance.pendah.sdk.viewinfo.text.TypefaceNames;
import com.bytedance.pendah.sdk.viewinfo.viewtree.ViewTreeLoader;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Process-wide singleton, created on the first getInstance call. The constructor calls
 * getContext(), so getInstance must not be called before init has given the class a context.
 * The static part holds the floating bar, the debug-panel restore flag and the registered
 * decorators.
 */
public final class PendahManager {

  public volatile boolean loaded = false;

  public volatile boolean verified = false;

  /**
   * Set with round and projectName by loadVerifyData; hasVerifyData needs both token and round to
   * be non-empty.
   */
  public String token;

  public String projectName;

  public String round;



    /**
     * Starting value of apiUrl, which getDiffScript reads on each uncached call.
     */
    public static String DEFAULT_API_URL = "http://pendah-api.example/pendah-premise-api";

    /**
     * The JVM's class-initialization lock makes the constructor run once, on the first getInstance
     * call, even when several threads call it at the same moment.
     */
    private static final class Holder {
        private static final PendahManager INSTANCE = new PendahManager();
    }

    /**
     * Private SharedPreferences file named "pendah", opened in the constructor.
     */
    public SharedPreferences prefs;

    /**
     * Null until a fetch returns a script; nothing shown here clears it once it is set.
     */
    private String cachedDiffScript;

    public String apiUrl = DEFAULT_API_URL;


    public static PendahManager getInstance() {
        return Holder.INSTANCE;
    }


    private PendahManager() {
        prefs = getContext().getSharedPreferences("pendah", Context.MODE_PRIVATE);
    }

  /**
   * A missing file returns with the fields unchanged. Fields are assigned in order token, round,
   * projectName, so a missing key throws JSONException after the earlier fields have already been
   * overwritten.
   */
  public void loadVerifyData() throws IOException, JSONException {
    File file = new File(getContext().getExternalFilesDir("pendah"), "verify.data");

    if (!file.exists()) {
      return;
    }
    String content = FileUtil.readFile(file);

    JSONObject object = new JSONObject(content);
    token = object.getString("token");
    round = object.getString("round");
    projectName = object.getString("projectName");

    if (hasVerifyData()){
        // With token and round present, the diff script is fetched one second later on the
        // background thread, off the caller's thread.
        BackgroundThread.SingletonHolder.INSTANCE.postDelayed(new Runnable() {
          @Override public final void run() {
            getDiffScript();
          }
        }, 1000L);
      }
      if (AppContextHolder.isDebugEnabled()) {
        // Only round is logged; the token is masked.
        Log.e("Pendah", "token=<hidden> round=" + round);
      }
  }

    /**
     * Reads the snapshot that writeViewTree stores.
     */
    public static String readTreeData() {
        File dir = getContext().getExternalFilesDir("pendah");
        File file = new File(dir, "tree.data");
        return FileUtil.readFile(file);
    }

  public static void writeViewTree() {
    // The same delegate is passed to loadViews and buildViewInfoData, so decorations gathered
    // while loading are used when building the JSON.
    DecorationDelegate decorations = new DecorationDelegate();
    // Reflects into the window manager for the root views of all windows in the process. The value
    // may be an array or a List, and both are handled below; a null result falls back to the
    // current activity's decor view only.
    Object views =
        Reflector.getFieldByPath(ActivityLifecycleTracker.peekInstance().appContext.getSystemService(Context.WINDOW_SERVICE),
            new String[]{"mGlobal", "mViews"});
    View[] targetDecorViews;
    if (views != null) {
      Activity currentActivity = ActivityLifecycleTracker.peekInstance().getCurrentActivity();
      View decorView = currentActivity == null ? null : currentActivity.getWindow().getDecorView();
      View[] decorViews = null;
      if (views instanceof View[]) {
        decorViews = (View[]) views;
      } else if (views instanceof List) {
        List<View> list = (List) views;
        decorViews = new View[list.size()];
        list.toArray(decorViews);
      }
      // An empty or unusable root list leaves no targets at all.
      if (decorViews != null && decorViews.length != 0) {
        LinkedList<View> targetViews = new LinkedList<>();
        // Walks from the newest root backwards and stops after the current activity's decor view,
        // so only windows above it, plus the decor itself, are kept. It skips null roots, roots
        // without layout params, toast windows and the SDK's own FullScreenFrameLayout overlays.
        // If the decor view is never met, every qualifying root is kept.
        for (int i = decorViews.length - 1; i >= 0; i--) {
          View view = decorViews[i];
          if (view == null) {
            continue;
          }
          WindowManager.LayoutParams layoutParams = (WindowManager.LayoutParams) view.getLayoutParams();
          if (layoutParams == null
              || layoutParams.type == WindowManager.LayoutParams.TYPE_TOAST) {
            continue;
          }
          if (view instanceof FullScreenFrameLayout) {
            continue;
          }
          targetViews.add(view);
          if (view == decorView) {
            break;
          }
        }
        // A false flag means the activity decor is removed. That happens when any collected
        // window is an application or overlay window, or sits in a popup.
        boolean keepDecorView = true;
        Iterator<View> it = targetViews.iterator();
        while (it.hasNext()) {
          View view = it.next();
          int windowType = ViewVisibility.getWindowType(view);
          if (windowType == WindowManager.LayoutParams.TYPE_APPLICATION
              || windowType == WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
              || ViewTreeLoader.isInPopupWindow(view)) {
            keepDecorView = false;
          }
        }
        if (!keepDecorView) {
          targetViews.remove(decorView);
        }
        targetDecorViews = targetViews.toArray(new View[targetViews.size()]);
      } else {
        targetDecorViews = null;
      }
    } else {
      Activity currentActivity = ActivityLifecycleTracker.peekInstance().getCurrentActivity();
      // No current activity gives null targets.
      targetDecorViews = currentActivity == null ? null
          : new View[]{currentActivity.getWindow().getDecorView()};
    }


    ViewTreeLoader treeLoader = new ViewTreeLoader();
    treeLoader.baseZIndex = 0;
    treeLoader.loadViews(decorations, targetDecorViews);
    // System font names and a shared TextPaint exist only while the JSON is built; both are reset
    // right after, so they do not outlive one dump.
    TypefaceNames.loadSystemFonts();
    if (PaintHolder.paint == null) {
      PaintHolder.paint = new TextPaint();
    }
    String viewTree = new JsonArray(treeLoader.buildViewInfoData(decorations)).toJson();

    TypefaceNames.nameMap.clear();
    PaintHolder.paint = null;

    if (AppContextHolder.isDebugEnabled()) {
      Log.e("Pendah", "buildViewTreeJson = " + viewTree);
    }
    // Overwrites tree.data; a failed write is logged and the method returns normally.
    File dir = getContext().getExternalFilesDir("pendah");
    File file = new File(dir, "tree.data");
    try {
      FileUtil.writeFile(file, viewTree);
    } catch (Exception e) {
      Log.e("Pendah", "writeFile", e);
    }

  }

  /**
   * False while token or round is null or empty.
   */
  public boolean hasVerifyData() {
    return !(TextUtils.isEmpty(token) || TextUtils.isEmpty(round));
  }


    /**
     * Synchronized, so concurrent callers share one fetch. Only a non-empty url fills the cache,
     * and null is returned until then, so later calls retry. The cached value is the body fetched
     * from url, the script itself. Only JSON errors are caught here.
     */
    public synchronized String getDiffScript() {
        if (cachedDiffScript == null) {
            try {
                // The first request asks the API's parse endpoint for JSON whose "url" field names
                // the script; a reply without that key throws JSONException, which is caught here.
                String resp = HttpUtils.getText(apiUrl + "/diff/file/parse");
                JSONObject object = new JSONObject(resp);
                String url = object.getString("url");

                if (!TextUtils.isEmpty(url)) {
                    cachedDiffScript = HttpUtils.getText(url);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return cachedDiffScript;
    }

    /**
     * Reports the full display size, including system bars, through getRealSize on API 17 and
     * later, and getSize below that. Returns null if building the JSON fails.
     */
    public static JSONObject buildDeviceInfo() {
        Context context = getContext();
        DisplayMetrics dm = context.getResources().getDisplayMetrics();

        Point screenSize = new Point();
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            wm.getDefaultDisplay().getRealSize(screenSize);
        } else {
            wm.getDefaultDisplay().getSize(screenSize);
        }
        JSONObject device;
        try {
            device = new JSONObject()
                    .put("os", "Android")
                    .put("osVersion", Build.VERSION.SDK_INT)
                    .put("manufacturer", Build.MANUFACTURER)
                    .put("display", new JSONObject()
                            .put("width", screenSize.x)
                            .put("height", screenSize.y))
                    .put("devicePixelRatio", dm.density)
                    .put("deviceModel", Build.MODEL)
                    .put("sdkVersion", "0.1.1-alpha.13");

        } catch (JSONException e) {
            Log.e("Pendah", "build json failed ", e);
            device = null;
        }
        return device;
    }


    /**
     * Null until init runs; init replaces it with an empty list on every call.
     */
    private static List<ViewBuilder> decorators;

    private static Context appContext;

    /**
     * Set by dismissFloatingBar when a DebugPanel was open, and cleared by showFloatingBar once it
     * has reopened that panel.
     */
    public static boolean hasDebugPanel = false;

    /**
     * Nulled on dismiss and created again on the next show.
     */
    public static FloatingBar floatingBar;

    public static boolean initialized = false;

    public static FloatingBar getFloatingBar() {
        return floatingBar;
    }

    /**
     * Calling init again drops every decorator added before it.
     */
    public static void init(Context context) {
        appContext = context;
        decorators = new ArrayList<>();
    }

    /**
     * The bar is never shown over the screenshot or debug screens. A null activity still creates
     * and shows the bar but skips reattach.
     */
    public static void showFloatingBar(Activity activity) {
        if (activity instanceof ScreenshotActivity || activity instanceof DebugActivity) {
            return;
        }

        if (floatingBar == null) {
            floatingBar = new FloatingBar(appContext);
        }
        if (activity != null) {
            floatingBar.reattach();
        }
        floatingBar.show();
        // A bar hidden for a capture comes back, whether the capture ended or was declined.
        floatingBar.reshow();

        // reopen the debug panel that was open when the bar was dismissed
        if (hasDebugPanel) {
            floatingBar.restoreDebugPanel();
            hasDebugPanel = false;
        }
        Log.e("pendah","showFloatingBar:" +hasDebugPanel);
    }

    /**
     * The bar is dismissed first. Open panels are then scanned before dismissAll closes them, so
     * the debug-panel flag and the preview panels' skipDismiss marks are set while those panels
     * are still listed.
     */
    public static void dismissFloatingBar() {
        if (floatingBar != null) {
            floatingBar.dismiss();
            floatingBar = null;
        }

        List<FloatingPanel> panels = PanelManager.getInstance().getPanels();
        hasDebugPanel = false;
        for (FloatingPanel p : panels) {
            if (p instanceof DebugPanel) {
                hasDebugPanel = true;
            } else if (p instanceof PreviewPanel) {
                ((PreviewPanel) p).skipDismiss = true;
            }
        }
        Log.e("pendah","dismissFloatingBar:" + hasDebugPanel);
        PanelManager.getInstance().dismissAll();
    }

    public static Context getContext() {
        return appContext;
    }

    private static String contextName = "UIKitContext";

    /**
     * Null is ignored. Each decorator is set up with the app context before it is stored, and init
     * must have run first or the list is null.
     */
    public static void addDecorator(ViewBuilder decorator) {
        if (decorator == null) {
            return;
        }
        decorator.setup(appContext);
        decorators.add(decorator);
    }

    /**
     * Returns the live list, not a copy.
     */
    public static List<ViewBuilder> getDecorators() {
        return decorators;
    }
}
