/*
 * Non-cancelable dialog that downloads an update APK as soon as it is built and then installs it.
 * The constructor inflates the layout and starts the OkHttp download. DownloadCallback posts
 * messages to mHandler, and UpdateHandler drives the progress bar and the single button through
 * changeBtnType. The button's meaning is held in current: exit (disabled while downloading),
 * download again after a failure, or install after success. mFile, mVersion and mActivity are
 * shared with the callback, which writes mFile.
 */
package com.telviren.dailygarden.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.RequiresApi;
import androidx.core.content.FileProvider;

import com.telviren.dailygarden.widget.UpdateProgressBar;
import com.telviren.dailygardenlib.R;

import java.io.File;

import okhttp3.OkHttpClient;
import okhttp3.Request;

/**
 * 强制更新弹窗
 */
public class ForceUpdateDialog extends Dialog {
    /**
     * Button states; current records the last one applied and selects what a click does.
     */
    static final int TYPE_EXIT = 1;
    static final int TYPE_DOWNLOAD_AGAIN = 2;
    static final int TYPE_INSTALL = 3;
    private int current = TYPE_EXIT;

    /**
     * Message codes shared by DownloadCallback and UpdateHandler.
     */
    static final int WHAT_DOWNLOAD_FAILURE = 1;
    static final int WHAT_DOWNLOAD_SUCCEED = 2;
    static final int WHAT_UPDATE_PROGRESS = 3;

    protected TextView tv_title;
    protected UpdateProgressBar pb_update;
    protected TextView tv_hint;
    protected Button btn_done;

    protected ForceUpdateDialog mDialog;
    Activity mActivity;

    private String mApkUrl;
    String mVersion;
    File mFile;

    public ForceUpdateDialog(Activity activity, String apkUrl, String version) {
        super(activity, R.style.FNormalDialog);
        this.mActivity = activity;
        this.mApkUrl = apkUrl;
        this.mVersion = version;
        init();
    }

    /**
     * Field initializers run before the constructor body, so the handler exists before init starts
     * the download. The no-argument Handler binds to the constructing thread's Looper, so the
     * dialog must be built on a thread that has one.
     */
    Handler mHandler = new UpdateHandler(this);

    final void changeBtnType(int type) {
        switch (type) {
            case TYPE_EXIT:
                btn_done.setText("退出");
                btn_done.setEnabled(false);
                btn_done.setBackgroundResource(R.mipmap.btn_disagree);
                btn_done.setTextColor(Color.WHITE);
                current = type;
                break;
            case TYPE_DOWNLOAD_AGAIN:
                btn_done.setText("重新下载");
                btn_done.setEnabled(true);
                btn_done.setBackgroundResource(R.mipmap.btn_agree);
                btn_done.setTextColor(0xffc04300);
                current = type;
                break;
            case TYPE_INSTALL:
                btn_done.setText("立即安装");
                btn_done.setEnabled(true);
                btn_done.setBackgroundResource(R.mipmap.btn_agree);
                btn_done.setTextColor(0xffc04300);
                current = type;
                break;
        }
    }

    private void clickToBtn() {
        switch (current) {
            case TYPE_EXIT:
                break;
            case TYPE_DOWNLOAD_AGAIN:
                downloadAgain();
                break;
            case TYPE_INSTALL:
                install();
                break;
        }
    }

    private ForceUpdateDialog createDialog() {
        LayoutInflater layoutInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = layoutInflater.inflate(R.layout.dialog_force_update, null);
        addContentView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        tv_title = view.findViewById(R.id.tv_title);
        pb_update = view.findViewById(R.id.pb_update);
        tv_hint = view.findViewById(R.id.tv_hint);
        btn_done = view.findViewById(R.id.btn_done);

        setContentView(view);
        // The back key and outside touches cannot close the dialog.
        setCancelable(false);
        return this;
    }

    /**
     * Deletes any partial file at the same versioned path before restarting the download.
     */
    private void downloadAgain() {
        File dir = mActivity.getExternalFilesDir("updateApk");
        if (dir == null) dir = mActivity.getFilesDir();
        mFile = new File(dir, "update-" + mVersion + ".apk");
        if (mFile.exists()) mFile.delete();
        downloadFile();
        changeBtnType(TYPE_EXIT);
    }

    private void downloadFile() {
        tv_hint.setVisibility(View.GONE);
        changeBtnType(TYPE_EXIT);
        OkHttpClient okHttpClient = new OkHttpClient();
        Request request = new Request.Builder().url(mApkUrl).build();
        // The call runs asynchronously, and its results arrive through DownloadCallback on a
        // worker thread.
        okHttpClient.newCall(request).enqueue(new DownloadCallback(this));
    }

    private void init() {
        mDialog = this;
        createDialog();

        btn_done.setOnClickListener(v -> clickToBtn());

        // The download starts here, in the constructor, whether or not show is ever called.
        downloadFile();
        changeBtnType(TYPE_EXIT);
    }

    private void install() {
        openFile();
    }

    final void openFile() {
        // A missing file is reported as a failure through the handler, which turns the button into
        // download again.
        if (mFile == null || !mFile.exists()) {
            Message msg = new Message();
            msg.what = WHAT_DOWNLOAD_FAILURE;
            msg.obj = "文件丢失，请重新下载";
            mHandler.sendMessage(msg);
            return;
        }
        try {
            // Below N a file URI is used. From N on, a FileProvider content URI is required, and
            // from O the install-unknown-apps permission is checked first.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                openFileToM();
            } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                openFileToN();
            } else {
                openFileToO();
            }
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(mActivity, "安装失败\n请联系客服", Toast.LENGTH_SHORT).show();
        }
    }

    private void openFileToM() {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.fromFile(mFile), "application/vnd.android.package-archive");
        getContext().startActivity(intent);
    }

    private void openFileToN() {
        final Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // The authority is the package name, so the FileProvider must be registered under exactly
        // that authority and its paths must cover the download directory.
        Uri uri = FileProvider.getUriForFile(getContext(), mActivity.getPackageName(), mFile);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.setDataAndType(uri, "application/vnd.android.package-archive");
        getContext().startActivity(intent);
    }

    @RequiresApi(api = Build.VERSION_CODES.O)
    private void openFileToO() {
        // Without the permission this only opens the app's settings page with request code 1001,
        // so installing needs another tap on the install button.
        if (!getContext().getPackageManager().canRequestPackageInstalls()) {
            Uri uri = Uri.parse("package:" + mActivity.getPackageName());
            Intent intent = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, uri);
            mActivity.startActivityForResult(intent, 1001);
        } else {
            openFileToN();
        }
    }

    @Override
    public void dismiss() {
        // Skips dismissal once the host activity is destroyed.
        if (mActivity != null && !mActivity.isDestroyed()) {
            super.dismiss();
        }
    }

    @Override
    public void show() {
        // Skips showing while the host activity is finishing.
        if (mActivity != null && !mActivity.isFinishing()) {
            super.show();
        }
    }

    /**
     * Called by UpdateHandler with the 0 to 1000 value computed in DownloadCallback.
     */
    public void updateProgress(int progress) {
        pb_update.setProgress(progress);
    }
}
