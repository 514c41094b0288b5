/*
 * Update prompt showing the new version and its release notes. For a forced update it cannot be
 * closed, and its button hands off to ForceUpdateDialog, which downloads and installs inside the
 * app. Otherwise the button queues the APK with the system DownloadManager, shows a toast and
 * closes. show and dismiss are guarded against a finishing or destroyed host activity.
 */
package com.telviren.dailygarden.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.telviren.dailygardenlib.R;

import java.io.File;

public class UpdateDialog extends AlertDialog implements View.OnClickListener {
    private Activity activity;
    private final String newVersion, apkUrl;
    private String msgs;
    private final boolean forceUpdate;

    private TextView tv_update_info, tv_version;
    private View iv_close;
    private Button btn_done;

    public UpdateDialog(Activity activity, boolean forceUpdate, String version, String msgs, String apkUrl) {
        super(activity, R.style.FNormalDialog);
        this.activity = activity;
        this.newVersion = version;
        this.apkUrl = apkUrl;
        this.msgs = msgs;
        this.forceUpdate = forceUpdate;
        if (forceUpdate) {
            // 不可按返回键
            setCancelable(false);
        } else {
            // 可按返回键，不可点击外部关闭
            setCanceledOnTouchOutside(false);
        }
    }

    private void clickClose() {
        // In forced mode the close icon is also hidden, so this does nothing there.
        if (!forceUpdate) dismiss();
    }

    private void clickUpdate() {
        if (forceUpdate) {
            // The new dialog starts its download in its own constructor, before show.
            new ForceUpdateDialog(activity, apkUrl, newVersion).show();
            dismiss();
        } else {
            String apkName = "dailygarden-v" + newVersion + ".apk";
            DownloadManager downloadManager = (DownloadManager) getContext().getSystemService(Context.DOWNLOAD_SERVICE);
            DownloadManager.Request request = new DownloadManager.Request(Uri.parse(apkUrl));
            // 通知栏显示下载进度
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            request.setTitle("天天花园v" + newVersion + "，下载完成后请同意安装");
            request.setMimeType("application/vnd.android.package-archive");
            // 本应用沙盒内路径
            File file = new File(getContext().getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), apkName);
            // Removes an earlier download with the same version name before a new one is queued.
            if (file.exists()) {
                file.delete();
            }
            // 本应用沙盒内路径
            if (getContext().getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS) != null) {
                request.setDestinationInExternalFilesDir(getContext(),
                        Environment.DIRECTORY_DOWNLOADS, apkName);
            }
            // enqueue returns at once, and the download continues in the system service after this
            // dialog closes.
            downloadManager.enqueue(request);
            Toast.makeText(getContext(), "正在下载...", Toast.LENGTH_SHORT).show();
            if (forceUpdate) {
                btn_done.setText("等待安装");
                btn_done.setEnabled(false);
            } else {
                dismiss();
            }
        }
    }

    @Override
    public void dismiss() {
        // Skips dismissal once the host activity is destroyed.
        if (activity != null && !activity.isDestroyed()) {
            super.dismiss();
        }
    }

    @Override
    public void onClick(View view) {
        // One listener serves both the close icon and the main button, dispatched by view id.
        int id = view.getId();
        if (id == R.id.iv_close) {
            clickClose();
        } else if (id == R.id.btn_done) {
            clickUpdate();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_update);

        tv_update_info = findViewById(R.id.tv_update_info);
        tv_version = findViewById(R.id.tv_version);
        iv_close = findViewById(R.id.iv_close);
        iv_close.setOnClickListener(this);
        btn_done = findViewById(R.id.btn_done);
        btn_done.setOnClickListener(this);

        // INVISIBLE keeps the icon's space in the layout while hiding it in forced mode.
        iv_close.setVisibility(forceUpdate ? View.INVISIBLE : View.VISIBLE);
        tv_update_info.setText(msgs);
        tv_version.setText("最新版本：" + newVersion);
    }

    @Override
    public void show() {
        // Not shown while the host activity is finishing.
        if (activity != null && !activity.isFinishing()) {
            super.show();
        }
    }
}
