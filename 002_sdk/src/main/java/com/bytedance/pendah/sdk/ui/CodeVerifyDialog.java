/*
 * Shows a full-screen overlay panel where the user types a verification code, sends it to the
 * server and stores the binding the server returns. The panel slides up when shown, then focuses
 * the first input box and opens the keyboard. When the code input view reports a finished code
 * through onResult, a background thread posts it. On HTTP 200 it stores token, projectName and
 * round on the manager, saves the raw response to a file and broadcasts a success intent. The main
 * thread then switches the visible state via showState and, on success, refreshes the owner's
 * background and dismisses.
 */
package com.bytedance.pendah.sdk.ui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bytedance.pendah.sdk.PendahManager;
import com.bytedance.pendah.sdk.R;
import com.bytedance.pendah.sdk.util.DensityUtil;
import com.bytedance.pendah.sdk.util.FileUtil;
import com.bytedance.pendah.sdk.screenshot.ProcessCmdline;
import com.bytedance.pendah.sdk.thread.BackgroundThread;
import com.bytedance.pendah.sdk.http.HttpUtils;
import com.bytedance.pendah.sdk.viewinfo.AppContextHolder;

import java.io.File;
import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public final class CodeVerifyDialog extends PopupPanel implements View.OnClickListener, ResultCallback {

    /**
     * Set by createContent; onShown, onClick and dismiss all dereference it, so they rely on
     * createContent having run first.
     */
    private View rootView;
    private CodeInputView codeInputView;
    private View hintsContent;
    /**
     * These four are looked up lazily by the getters below; showState null-checks them where it
     * only needs to hide them, so a lookup is not forced just to set GONE.
     */
    private LinearLayout verifyingContent;
    private LinearLayout resultContent;
    private ImageView resultIcon;
    private TextView resultTips;

    /**
     * Non-null only while the slide-up runs, because its end listener clears it; dismiss uses this
     * to choose between cancelling and sliding down.
     */
    private ObjectAnimator slideUpAnimator;
    /**
     * Non-null while the slide-down runs, so repeated dismiss calls in that window start no second
     * animation.
     */
    private ObjectAnimator slideDownAnimator;

    public CodeVerifyDialog(Context context, FloatingBar owner) {
        super(owner);
        // context and animated are fields of PopupPanel; the slide motion here comes from this
        // class's own animators in onShown and dismiss.
        this.context = context;
        animated = false;
    }

    private View helpView;
    private View helpDescView;

    private View closeView;

    @Override
    public void onShown() {
        super.onShown();
        if (slideUpAnimator == null) {
            // Starts one screen height below its resting place, so the panel begins fully off
            // screen and ends at translation 0.
            slideUpAnimator = ObjectAnimator.ofFloat(rootView, "TranslationY",
                    DensityUtil.getScreenHeight(PendahManager.getContext()), 0F);
            slideUpAnimator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    // Clearing the field marks the slide-up as finished, so a later dismiss slides
                    // down instead of cancelling.
                    slideUpAnimator = null;
                    super.onAnimationEnd(animation);
                    codeInputView.getFirstEdit().setFocusable(true);
                    codeInputView.getFirstEdit().setFocusableInTouchMode(true);
                    codeInputView.getFirstEdit().requestFocus(); // 请求获取焦点
                    codeInputView.getFirstEdit().setBackground(context.getDrawable(R.drawable.pendah_background_rectangle_stroke));
                    InputMethodManager inputManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                    // toggleSoftInput flips keyboard visibility, so this opens the keyboard only
                    // when it is currently hidden.
                    inputManager.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS); // 显示输入法
                }
            });
            slideUpAnimator.setDuration(200);
            slideUpAnimator.start();
        }
    }

    @Override
    protected View createContent(ViewGroup parent) {
        // attachToRoot is false: the parent only supplies layout params and the returned view is
        // attached by the caller.
        View root = LayoutInflater.from(context).inflate(R.layout.pendah_ui_pl_code_verify, parent, false);
        this.rootView = root;
        // The root listener lets taps anywhere outside the help icon and close button hide the
        // help bubble (see onClick).
        rootView.setOnClickListener(this);
        this.codeInputView = root.findViewById(R.id.input_view);
        TextView title = root.findViewById(R.id.title);
        title.getPaint().setFakeBoldText(true);
        codeInputView.setListener(this);
        this.hintsContent = root.findViewById(R.id.hints_content);
        this.helpView = root.findViewById(R.id.help);
        this.helpView.setOnClickListener(this);
        this.helpDescView = rootView.findViewById(R.id.help_desc);

        this.closeView = root.findViewById(R.id.ui_verify_close);
        this.closeView.setOnClickListener(this);
        return root;
    }

    @Override
    protected Drawable createBackground() {
        // ARGB with alpha 0x7f (about half opacity) over black, which dims whatever is behind the
        // panel.
        return new ColorDrawable(0x7f000000); // 灰色背景
    }

    @Override
    public ViewGroup.LayoutParams createLayoutParams() {
        return createWindowParams();
    }

    @Override
    protected WindowManager.LayoutParams createWindowParams() {
        WindowManager.LayoutParams res = super.createWindowParams();
        // From API 26 an app overlay window must use TYPE_APPLICATION_OVERLAY; older versions use
        // TYPE_SYSTEM_ALERT.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            res.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        } else {
            res.type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
        }
        // Full height lets the dim background cover the screen and lets the root receive taps
        // outside the content.
        res.height = WindowManager.LayoutParams.MATCH_PARENT;
        return res;
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.ui_verify_close) {
            dismiss();
        } else if (id == R.id.help) {
            // The help icon's left is relative to the desc container, so the container's left is
            // added to get a position in the bubble's parent.
            float hLeft = rootView.findViewById(R.id.desc).getLeft() + helpView.getLeft();
            float hWidth = helpView.getWidth();
            helpDescView.setVisibility(View.VISIBLE);
            float dWidth = helpDescView.getWidth();

            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)helpDescView.getLayoutParams();
            // Centres the bubble under the icon: with hLeft 140, hWidth 20 and dWidth 120,
            // leftMargin is 140 + 10 - 60 = 90.
            params.leftMargin = (int)(hLeft + hWidth / 2F - dWidth / 2F);
            helpDescView.setLayoutParams(params);
        }

        // A separate if rather than else: the root carries neither handled id, so only root taps
        // reach this branch.
        if (view == rootView) {
            rootView.findViewById(R.id.help_desc).setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void dismiss() {
        // Keyboard hiding and restoring the floating bar happen first, whichever branch below
        // runs.
        codeInputView.hideKeyboard();
        FloatingBar bar = PendahManager.getFloatingBar();
        if (bar != null) {
            bar.reshow();
        }
        if (slideUpAnimator != null) {
            // Cancelling calls onAnimationEnd, which would focus the input and bring the keyboard
            // back, so the listener goes first.
            slideUpAnimator.removeAllListeners();
            slideUpAnimator.cancel();
            // Dismisses at once, without a slide-down, when the panel is closed mid slide-up.
            super.dismiss();
        } else if (slideDownAnimator == null) {
            // 向下移动内容高度后消失
            slideDownAnimator = ObjectAnimator.ofFloat(rootView, "TranslationY", 0F, rootView.findViewById(R.id.content).getHeight());
            slideDownAnimator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    // Hidden before the parent dismiss so the panel stays invisible once it has
                    // slid off.
                    rootView.setVisibility(View.INVISIBLE);
                    CodeVerifyDialog.super.dismiss();
                    // Cleared after dismissal so a later dismiss can animate again.
                    slideDownAnimator = null;
                }
            });
            slideDownAnimator.setDuration(200);
            slideDownAnimator.start();
        }
    }

    /**
     * Keeps at most one request in flight: set here on the caller's thread and cleared on the
     * background thread once the HTTP call returns.
     */
    private boolean verifying = false;

    @Override
    public void onResult(final String code) {
        if (verifying) {
            return;
        } else {
            verifying = true;
        }
        this.showState(1);

        BackgroundThread.SingletonHolder.INSTANCE.post(new Runnable() {
            @Override
            public void run() {
                // The code goes straight into the path: with code 1234 the URL ends in
                // /diff/round/captcha/1234.
                String url = PendahManager.getInstance().apiUrl + "/diff/round/captcha/" + code;
                if (AppContextHolder.isDebugEnabled()) {
                    Log.e("Pendah", "verify url= " + url);
                }

                Map<String, String> fields = new HashMap<String, String>();
                // The multipart body carries one fixed field; only the URL carries the code.
                fields.put("content", "dummy");
                HttpUtils.HttpResult res = HttpUtils.postMultipart(url, fields, null, null);
                // Cleared before the UI update is posted, so a new code is accepted while the
                // result is still being shown.
                verifying = false;
                final int statusCode = res.statusCode;
                final String message = res.body;
                if (statusCode == HttpURLConnection.HTTP_OK) {
                    if (AppContextHolder.isDebugEnabled()) {
                        Log.d("Pendah", "verify message=" + message);
                    }
                    PendahManager manager = PendahManager.getInstance();
                    try {
                        // getString throws when a key is missing, and the catch swallows it,
                        // keeping earlier assignments. If round is missing, token and projectName
                        // are already updated while the file write and broadcast are skipped. The
                        // UI still shows success, since it looks only at the status code.
                        JSONObject object = new JSONObject(message);
                        manager.token = object.getString("token");
                        manager.projectName = object.getString("projectName");
                        manager.round = object.getString("round");
                        File externalFilesDir = PendahManager.getContext().getExternalFilesDir("pendah");
                        // Stores the raw response body under the app's external files directory,
                        // in the pendah subfolder.
                        FileUtil.writeFile(new File(externalFilesDir, "verify.data"), message);
                        Intent intent = new Intent("com.bytedance.pendah.sdk.VERIFY_SUCCESS");
                        // The broadcast carries the sending process's command line.
                        intent.putExtra("source_process", ProcessCmdline.getCmdline());
                        PendahManager.getContext().sendBroadcast(intent);
                    } catch (Exception e) {
                        // 解析或保存失败时忽略
                    }
                }
                // Posted once token and round are set, so updateBackground sees the binding.
                Handler mainThreadHandler = new Handler(Looper.getMainLooper());
                mainThreadHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // 200 means success. A negative status or one of 500 or above shows state
                        // 2, and any other status, such as 400 or 404, shows state 3.
                        if (statusCode == HttpURLConnection.HTTP_OK) {
                            showState(4); // success verifying
                            // The binding fields were assigned before this runnable was posted.
                            getOwner().updateBackground();
                            dismiss();
                        } else if (statusCode < 0 || statusCode >= 500) {
                            showState(2); // no connection or server error
                        } else {
                            showState(3); // failed by input
                        }
                    }
                });
                if (statusCode == HttpURLConnection.HTTP_OK) {
                    // Runs on the background thread after the UI work is posted, so it may overlap
                    // the main-thread success handling.
                    PendahManager.getInstance().getDiffScript();
                }
            }
        });
    }

    private LinearLayout getVerifyingContent() {
        if (verifyingContent == null) {
            // findView comes from PopupPanel; the result is cached so each lookup happens once.
            verifyingContent = (LinearLayout)findView(R.id.verifying_content);
        }
        return verifyingContent;
    }

    private LinearLayout getResultContent() {
        if (resultContent == null) {
            resultContent = (LinearLayout)findView(R.id.result_content);
        }
        return resultContent;
    }

    private ImageView getResultIcon() {
        if (resultIcon == null) {
            // Looked up inside the result container, which getResultContent resolves first.
            resultIcon = getResultContent().findViewById(R.id.result_icon);
        }
        return resultIcon;
    }

    private TextView getResultTips() {
        if (resultTips == null) {
            resultTips = getResultContent().findViewById(R.id.result_tips);
        }
        return resultTips;
    }

    /**
     * @param state 0= 验证码输入请求状态
     *              1= 验证中
     *              2= 验证失败
     *              3= 验证码错误
     *              4= 验证成功
     */
    final void showState(int state) {
        // Touches views, so callers run it on the main thread, as onResult does through its
        // main-thread handler.
        switch (state) {
            case 0:
                this.hintsContent.setVisibility(View.VISIBLE);
                if (verifyingContent != null) {
                    this.verifyingContent.setVisibility(View.GONE);
                }
                if (resultContent != null) {
                    this.resultContent.setVisibility(View.GONE);
                }
                break;
            case 1:
                if (resultContent != null) {
                    this.resultContent.setVisibility(View.GONE);
                }
                this.hintsContent.setVisibility(View.GONE);
                this.helpDescView.setVisibility(View.INVISIBLE);
                this.getVerifyingContent().setVisibility(View.VISIBLE);
                break;
            case 2:
                this.getVerifyingContent().setVisibility(View.GONE);
                this.hintsContent.setVisibility(View.GONE);
                this.helpDescView.setVisibility(View.INVISIBLE);
                // States 2 and 3 both clear the typed code so the user can enter it again; only
                // state 4 sets the success icon.
                this.getResultContent().setVisibility(View.VISIBLE);
                this.getResultTips().setTextColor(0xFFF53F3F);
                this.getResultTips().setText("验证失败，请连接内网或 Seal");
                codeInputView.resetCode();
                break;
            case 3:
                if (verifyingContent != null) {
                    this.verifyingContent.setVisibility(View.GONE);
                }
                this.hintsContent.setVisibility(View.GONE);
                this.helpDescView.setVisibility(View.INVISIBLE);
                this.getResultContent().setVisibility(View.VISIBLE);
                this.getResultTips().setTextColor(0xFFF53F3F);
                this.getResultTips().setText("验证码错误，请重新输入");
                codeInputView.resetCode();
                break;
            case 4:
                this.hintsContent.setVisibility(View.GONE);
                this.helpDescView.setVisibility(View.INVISIBLE);
                if (verifyingContent != null) {
                    this.verifyingContent.setVisibility(View.GONE);
                }
                this.getResultContent().setVisibility(View.VISIBLE);
                this.getResultTips().setTextColor(0xFF00B42A);
                this.getResultTips().setText("验证成功");
                // Unlike states 2 and 3, success keeps the typed code, since dismiss follows right
                // after.
                this.getResultIcon().setImageDrawable(context.getDrawable(R.drawable.pendah_icon_success));
                break;
            // Unknown values leave the views unchanged.
            default:
                break;
        }
    }
}
