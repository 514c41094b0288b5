/*
 * Full-screen dialog that loads a given URL in a WebView and closes from a close icon.
 */
package com.telviren.dailygarden.dialog;

import android.content.Context;
import android.os.Bundle;
import android.view.Display;
import android.view.WindowManager;
import android.webkit.WebView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;

import com.telviren.dailygardenlib.R;

public class H5ViewDialog extends AlertDialog {
    private String mUrl;

    public H5ViewDialog(@NonNull Context context, String url) {
        super(context, R.style.FullScreenDialog);
        mUrl = url;
    }

    private void initView() {
        WebView webView = findViewById(R.id.webview);
        webView.loadUrl(mUrl);
        findViewById(R.id.iv_close).setOnClickListener(v -> dismiss());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_h5view);
        WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        // Sizes the window to the default display's full width and height after the content view
        // is set. This is skipped if the window manager or the window is null.
        if (wm != null && getWindow() != null) {
            Display d = wm.getDefaultDisplay();
            WindowManager.LayoutParams p = getWindow().getAttributes();
            p.width = d.getWidth();
            p.height = d.getHeight();
            getWindow().setAttributes(p);
        }

        // Views exist only after setContentView above, so initView must come last.
        initView();
    }
}
