/*
 * Shows a captured screenshot in a full-screen floating panel that slides up from the bottom, and
 * lets the user upload it or unbind the current session. createView decodes the image at
 * imagePath, sizes the preview from it and wires up the buttons. The confirm button sends the view
 * tree, device info and bitmap as a multipart POST on the background thread, and UploadResultTask
 * carries the outcome back to the main thread. onShown and dismissPanel share the two animators,
 * and each close path ends in onClosed, which reshows the floating bar unless skipDismiss is set
 * and then notifies dismissListener.
 */
package com.bytedance.pendah.sdk.preview;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bytedance.pendah.sdk.PendahManager;
import com.bytedance.pendah.sdk.R;
import com.bytedance.pendah.sdk.ui.FloatingBar;
import com.bytedance.pendah.sdk.util.ActivityUtils;
import com.bytedance.pendah.sdk.util.DensityUtil;
import com.bytedance.pendah.sdk.http.BitmapFormPart;
import com.bytedance.pendah.sdk.http.HttpUtils;
import com.bytedance.pendah.sdk.thread.BackgroundThread;
import com.bytedance.pendah.sdk.viewinfo.AppContextHolder;
import com.bytedance.pendah.sdk.viewinfo.pandel.FloatingPanel;
import com.bytedance.pendah.sdk.viewinfo.pandel.FullScreenFrameLayout;
import com.bytedance.pendah.sdk.viewinfo.pandel.PanelType;

import java.io.File;
import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Also implements View.OnClickListener, but its onClick is empty; each control gets its own
 * listener in createView.
 */
public final class PreviewPanel extends FloatingPanel implements View.OnClickListener {

    /**
     * Called from onClosed once the panel has been removed, whichever path closed it.
     */
    public DismissListener dismissListener;
    /**
     * When true, onClosed leaves the floating bar hidden instead of reshowing it.
     */
    public boolean skipDismiss = false;
    /**
     * Package-private so UploadResultTask can re-enable and relabel it on the main thread after an
     * upload.
     */
    Button confirmButton;
    private ProgressBar loadingBar;
    private View projectContent;
    private String projectName = null;
    /**
     * Static, so the value computed by the first createView that shows a project name is reused by
     * every later panel; -1 means not computed yet.
     */
    private static int projectNameMaxWidth = -1;
    private ImageView previewImage;
    private FrameLayout previewContainer;
    private View closeButton;
    private View contentView;
    /**
     * Decoded once in createView. It is read both by the preview ImageView and by the upload on
     * the background thread, which checks isRecycled before using it.
     */
    private Bitmap bitmap;
    /**
     * Non-null only while the slide-in runs; dismissPanel uses this to choose between closing at
     * once and sliding out.
     */
    private ObjectAnimator showAnimator;
    /**
     * Non-null while the slide-out runs, so repeated dismiss calls don't stack animations.
     */
    private ObjectAnimator hideAnimator;
    /**
     * Inflated lazily from its ViewStub on the first unbind tap and reused after that.
     */
    private View unbindDialog;
    private String imagePath;
    /**
     * Written on the background thread and read by the confirm click on the main thread, hence
     * volatile.
     */
    private volatile boolean uploading = false;

    /**
     * Takes the manager's project name once at construction; createView hides the project row when
     * it is null or empty.
     */
    public PreviewPanel(Context context, String imagePath) {
        this.context = context;
        this.imagePath = imagePath;
        projectName = PendahManager.getInstance().projectName;
    }

    @Override
    public int getPanelType() {
        // The panel is a dialog-type window only when overlay permission is granted; otherwise it
        // falls back to the popup type.
        if (ActivityUtils.hasOverlayPermission(PendahManager.getContext())) {
            return PanelType.TYPE_DIALOG;
        }
        return PanelType.TYPE_POPUP;
    }

    @Override
    public ViewGroup.LayoutParams createLayoutParams() {
        // Full-screen and not focusable. From API 26, TYPE_APPLICATION_OVERLAY replaces
        // TYPE_SYSTEM_ALERT for app overlays, which is why the type depends on the API level.
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.MATCH_PARENT;
        lp.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            lp.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        } else {
            lp.type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
        }

        // Top-left gravity puts the window origin at the screen origin, and RGBA_8888 gives the
        // window an alpha channel.
        lp.gravity = Gravity.LEFT | Gravity.TOP;
        lp.format = PixelFormat.RGBA_8888;
        return lp;
    }

    @Override
    public boolean interceptBack() {
        // Back goes through the same animated dismiss as the close button, and returning true
        // reports the press as handled.
        dismissPanel();
        return true;
    }

    @Override
    public View createView() {
        // The layout root must be a FullScreenFrameLayout, or this cast fails.
        FullScreenFrameLayout contentView = (FullScreenFrameLayout) LayoutInflater.from(this.context)
                .inflate(R.layout.pendah_preview_acitvity, null, false);

        TextView title = contentView.findViewById(R.id.title);
        title.getPaint().setFakeBoldText(true);

        this.contentView = contentView.findViewById(R.id.content);

        int screenWidth = DensityUtil.getScreenWidth(this.context);
        projectContent = contentView.findViewById(R.id.project_content);
        if (projectName == null || projectName.isEmpty()) {
            projectContent.setVisibility(View.GONE);
        } else {
            // The width left for the name is the screen width minus both side margins, the project
            // icon, the icon-to-name gap, the separator margin and width, the unbind control and
            // 10 dp of slack. For example, on a 1080 px screen at 3x density with those dimensions
            // adding up to 400 px, this leaves 1080 − 400 − 30 = 650 px.
            if (projectNameMaxWidth == -1) {
                Resources res = this.context.getResources();
                projectNameMaxWidth = screenWidth
                        - res.getDimensionPixelOffset(R.dimen.uploading_margin) * 2
                        - res.getDimensionPixelOffset(R.dimen.project_image_width)
                        - res.getDimensionPixelOffset(R.dimen.margin_project_icon_with_name)
                        - res.getDimensionPixelOffset(R.dimen.margin_split)
                        - res.getDimensionPixelOffset(R.dimen.split_width)
                        - res.getDimensionPixelOffset(R.dimen.unbind_width)
                        - DensityUtil.dp2px(this.context, 10f);
            }
            projectContent.setVisibility(View.VISIBLE);
            TextView projectNameView = contentView.findViewById(R.id.project_name);
            projectNameView.setMaxWidth(projectNameMaxWidth);
            projectNameView.setText(projectName);
        }

        previewImage = contentView.findViewById(R.id.preview_image);
        previewContainer = contentView.findViewById(R.id.preview_image_content);

        // A missing or unreadable file makes decodeFile return null, and the size below then falls
        // back to half the screen.
        File file = new File(imagePath);
        BitmapFactory.Options options = new BitmapFactory.Options();
        bitmap = BitmapFactory.decodeFile(file.getAbsolutePath(), options);

        // The preview is drawn at half size plus 2 px for the 1 px padding on each side. A
        // 1080×2340 capture gives a 542×1172 box, centred with a left margin of (1080 − 542) / 2 =
        // 269.
        int imageW = screenWidth / 2 + 2;
        int imageH = DensityUtil.getScreenHeight(this.context) / 2 + 2;
        if (bitmap != null && !bitmap.isRecycled()) {
            imageW = (bitmap.getWidth() / 2) + 2;
            imageH = (bitmap.getHeight() / 2) + 2;
        }
        LinearLayout.LayoutParams imageLayoutParams = new LinearLayout.LayoutParams(imageW, imageH);
        imageLayoutParams.leftMargin = (screenWidth - imageW) / 2;
        imageLayoutParams.topMargin = DensityUtil.dp2px(this.context, 16f);

        // The 1 px padding on each side is what the +2 in the size above accounts for.
        previewContainer.setPadding(1, 1, 1, 1);
        previewContainer.setLayoutParams(imageLayoutParams);

        loadingBar = contentView.findViewById(R.id.loading);

        // A null bitmap leaves the ImageView empty.
        previewImage.setImageBitmap(bitmap);

        confirmButton = contentView.findViewById(R.id.btn_confirm);
        closeButton = contentView.findViewById(R.id.close);

        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismissPanel();
            }
        });

        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A tap while an upload is in flight does nothing.
                if (uploading) {
                    return;
                }

                // The text is cleared so the spinner shows in its place; UploadResultTask later
                // re-enables the button and sets new text.
                confirmButton.setEnabled(false);
                confirmButton.setText("");
                loadingBar.setVisibility(View.VISIBLE);

                // The request runs off the main thread, and its outcome comes back through
                // UploadResultTask.
                BackgroundThread.SingletonHolder.INSTANCE.post(new Runnable() {
                    @Override
                    public void run() {
                        uploading = true;
                        String message;
                        boolean success = false;
                        try {
                            String api = PendahManager.getInstance().apiUrl;
                            // The path holds a literal $round placeholder that the next line
                            // replaces with the current round, so round 7 gives
                            // …/diff/round/7/captcha/screenshot. A null round makes replace throw,
                            // and the catch below turns that into a failed upload.
                            api += "/diff/round/$round/captcha/screenshot";
                            String url = api.replace("$round", PendahManager.getInstance().round);
                            if (AppContextHolder.isDebugEnabled()) {
                                Log.e("Pendah-Preview", "send url=" + url);
                            }

                            Map<String, String> textParams = new HashMap<>();

                            // The view tree is required. Without it, the upload stops through the
                            // catch below and reports a failure message.
                            String treeJson = PendahManager.readTreeData();
                            if (treeJson == null) {
                                uploading = false;
                                throw new RuntimeException("解析界面UI信息失败");
                            }

                            if (AppContextHolder.isDebugEnabled()) {
                                Log.e("Pendah-Preview", "treeJson=" + treeJson);
                            }
                            textParams.put("tree", treeJson);

                            // Device info is optional and is only sent when it could be built.
                            JSONObject deviceJson = PendahManager.buildDeviceInfo();
                            if (deviceJson != null) {
                                if (AppContextHolder.isDebugEnabled()) {
                                    Log.e("Pendah-Preview", "deviceJson=" + deviceJson);
                                }
                                textParams.put("device", deviceJson.toString());
                            }

                            // The image part is keyed image and is added only while the bitmap is
                            // still usable.
                            Map<String, BitmapFormPart> filesParams = new HashMap<>();
                            if (bitmap != null && !bitmap.isRecycled()) {
                                if (AppContextHolder.isDebugEnabled()) {
                                    Log.e("Pendah-Preview", "bitmap w=" + bitmap.getWidth() + ", h=" + bitmap.getHeight());
                                }
                                filesParams.put("image", new BitmapFormPart("capture", bitmap));
                            }

                            Map<String, String> headers = new HashMap<>();
                            // The bearer token header is added under the same bitmap check as the
                            // image part.
                            if (bitmap != null && !bitmap.isRecycled()) {
                                headers.put("authorization", "Bearer " + PendahManager.getInstance().token);
                            }
                            // Only HTTP 200 counts as success. Any other status, or any exception,
                            // gives the failure message and leaves the panel open.
                            if (HttpUtils.postMultipart(url, textParams, filesParams, headers).statusCode == HttpURLConnection.HTTP_OK) {
                                success = true;
                                message = "上传成功";
                            } else {
                                success = false;
                                message = "上传失败";
                            }
                        } catch (Exception e) {
                            message = "上传失败";
                            Log.e("Pendah", "upload error", e);
                        }

                        // UploadResultTask touches views, so it is posted to the main thread. The
                        // flag is cleared afterwards so that a new upload can start.
                        new Handler(Looper.getMainLooper()).post(new UploadResultTask(PreviewPanel.this, message, success));
                        uploading = false;
                    }
                });
            }
        });

        View unbind = contentView.findViewById(R.id.unbind);
        unbind.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog is built only on the first tap and made visible again on later ones.
                if (unbindDialog == null) {
                    ViewStub unbindStub = (ViewStub) findView(R.id.unbind_dialog);
                    unbindDialog = unbindStub.inflate();

                    // This empty listener makes the dialog consume taps so they don't reach the
                    // panel underneath.
                    unbindDialog.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                        }
                    });

                    unbindDialog.findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            unbindDialog.setVisibility(View.INVISIBLE);
                        }
                    });

                    // Unbinding clears the manager's token, round and project name, deletes
                    // verify.data from the app's external pendah directory, lets the floating bar
                    // refresh its background, and closes the panel.
                    unbindDialog.findViewById(R.id.confirm).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            unbindDialog.setVisibility(View.INVISIBLE);
                            PendahManager manager = PendahManager.getInstance();
                            manager.token = null;
                            manager.round = null;
                            manager.projectName = null;
                            File file = new File(PendahManager.getContext().getExternalFilesDir("pendah"), "verify.data");
                            if (file.exists()) {
                                file.delete();
                            }

                            FloatingBar floatingBar = PendahManager.getFloatingBar();
                            if (floatingBar != null) {
                                floatingBar.updateBackground();
                            }

                            dismissPanel();
                        }
                    });
                }
                unbindDialog.setVisibility(View.VISIBLE);
            }
        });

        return contentView;
    }

    @Override
    public void onViewCreated(View view) {
    }

    @Override
    public void onShown() {
        if (showAnimator == null) {
            // Slides the content up from one screen height below its resting place over 200 ms.
            // The null check keeps a repeated onShown from starting a second slide while one is
            // running.
            showAnimator = ObjectAnimator.ofFloat(contentView, "TranslationY",
                    DensityUtil.getScreenHeight(PendahManager.getContext()), 0);
            showAnimator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    // Clearing the field marks the entrance as finished, which dismissPanel
                    // checks.
                    showAnimator = null;
                }
            });
            showAnimator.setDuration(200);
            showAnimator.start();
        }
    }

    @Override
    public void onClick(View v) {
    }

    public void dismissPanel() {
        // An open unbind dialog is hidden first so it isn't left on top while the panel closes.
        if (unbindDialog != null && unbindDialog.getVisibility() == View.VISIBLE) {
            unbindDialog.setVisibility(View.GONE);
        }
        if (showAnimator != null) {
            // Dismissing during the entrance cancels it and closes right away, with no slide-out.
            showAnimator.cancel();
            onClosed();
        } else if (hideAnimator == null) {
            // Otherwise the content slides down over 200 ms and the panel closes when that
            // animation ends; a dismiss while it runs starts no second one.
            hideAnimator = ObjectAnimator.ofFloat(contentView, "TranslationY",
                    0, DensityUtil.getScreenHeight(PendahManager.getContext()));
            hideAnimator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    contentView.setVisibility(View.INVISIBLE);
                    onClosed();
                    hideAnimator = null;
                }
            });
            hideAnimator.setDuration(200);
            hideAnimator.start();
        }
    }

    /**
     * Shared end of every close path: it removes the panel through the base dismiss, reshows the
     * floating bar unless skipDismiss is set, and then calls dismissListener if one is registered.
     */
    public void onClosed() {
        super.dismiss();

        FloatingBar floatingBar = PendahManager.getFloatingBar();
        if (floatingBar != null && !skipDismiss) {
            floatingBar.reshow();
        }

        if (dismissListener != null) {
            dismissListener.onDismiss();
        }
    }

    /**
     * Callback for code that must know when the panel has gone away.
     */
    public interface DismissListener {
        void onDismiss();
    }
}
