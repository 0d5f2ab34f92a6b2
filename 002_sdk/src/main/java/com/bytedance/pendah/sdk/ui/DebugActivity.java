/*
 * A debug settings screen. It can change the server base URL, toggle debug mode and copy the
 * current UI tree text to the clipboard. Save stores a valid URL under "serverUrl" in the
 * manager's preferences and sets the live apiUrl. It then applies the radio button state to debug
 * mode and closes the screen.
 */
package com.bytedance.pendah.sdk.ui;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Toast;

import com.bytedance.pendah.sdk.PendahManager;
import com.bytedance.pendah.sdk.R;
import com.bytedance.pendah.sdk.viewinfo.AppContextHolder;

public class DebugActivity extends Activity {
    private EditText hostInput;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pendah_activity_debug);
        hostInput = findViewById(R.id.host);
        hostInput.setText(PendahManager.getInstance().apiUrl);
        findViewById(R.id.save).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String url = null;
                if (hostInput.getText() != null) {
                    url = hostInput.getText().toString();
                }
                // Only non-empty text starting with "http" is taken, which also allows https;
                // anything else leaves the URL unchanged.
                if (!TextUtils.isEmpty(url) && url.startsWith("http")) {
                    PendahManager manager = PendahManager.getInstance();
                    // apply writes in the background, so apiUrl is set directly to take effect in
                    // this process at once.
                    manager.prefs.edit().putString("serverUrl", url).apply();
                    manager.apiUrl = url;
                }
                RadioButton radioButton = findViewById(R.id.radio);
                // Debug mode follows the radio button even when the URL was rejected.
                AppContextHolder.setDebugEnabled(radioButton.isChecked());
                finish();
            }
        });
        findViewById(R.id.close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        findViewById(R.id.copy).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // If reading the tree throws any exception, a failure toast is shown and the
                // clipboard is left as it was.
                try {
                    String uiData = PendahManager.readTreeData();
                    ClipboardManager clipboardManager = (ClipboardManager)getSystemService(Context.CLIPBOARD_SERVICE);
                    ClipData clip = ClipData.newPlainText("Label", uiData);
                    clipboardManager.setPrimaryClip(clip);
                    Toast.makeText(DebugActivity.this, "复制成功", Toast.LENGTH_LONG).show();
                } catch (Exception e) {
                    Toast.makeText(DebugActivity.this, "ui树不存在", Toast.LENGTH_LONG).show();
                }
            }
        });
    }
}
