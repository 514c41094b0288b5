/*
 * Applies DownloadCallback's messages to the ForceUpdateDialog on the handler's thread. Failures
 * switch the button to download again with an optional hint, success starts installation, and
 * progress updates the bar.
 */
package com.telviren.dailygarden.dialog;

import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;

class UpdateHandler extends Handler {

    final ForceUpdateDialog dialog;

    UpdateHandler(ForceUpdateDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void handleMessage(Message msg) {
        super.handleMessage(msg);
        switch (msg.what) {
            // 下载失败：切换为重新下载
            case ForceUpdateDialog.WHAT_DOWNLOAD_FAILURE:
                dialog.changeBtnType(ForceUpdateDialog.TYPE_DOWNLOAD_AGAIN);
                Object object = msg.obj;
                // A non-String or empty obj hides the hint instead of leaving earlier text
                // visible.
                if (object == null || !(object instanceof String)) {
                    dialog.tv_hint.setVisibility(View.GONE);
                } else {
                    String str = (String) object;
                    if (TextUtils.isEmpty(str)) {
                        dialog.tv_hint.setVisibility(View.GONE);
                    } else {
                        dialog.tv_hint.setText(str);
                        dialog.tv_hint.setVisibility(View.VISIBLE);
                    }
                }
                break;
            // 下载成功：安装并切换为立即安装
            case ForceUpdateDialog.WHAT_DOWNLOAD_SUCCEED:
                // openFile runs first. If the file is missing it posts a failure message, which is
                // handled after this one and so replaces the install state set next.
                dialog.openFile();
                dialog.changeBtnType(ForceUpdateDialog.TYPE_INSTALL);
                break;
            // 更新进度
            case ForceUpdateDialog.WHAT_UPDATE_PROGRESS:
                dialog.updateProgress(msg.arg1);
                break;
        }
    }
}
