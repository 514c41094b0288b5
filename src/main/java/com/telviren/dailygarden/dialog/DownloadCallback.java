/*
 * Receives the APK download that ForceUpdateDialog starts, on an OkHttp worker thread. It streams
 * the body into a versioned file under the app's own storage. It reports failure, progress and
 * success back to the dialog as Handler messages, so all UI changes happen on the handler's
 * thread. It also writes the dialog's mFile, which the handler later reads to install.
 */
package com.telviren.dailygarden.dialog;

import android.os.Message;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

class DownloadCallback implements Callback {

    final ForceUpdateDialog dialog;

    DownloadCallback(ForceUpdateDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onFailure(Call call, IOException e) {
        Message msg = new Message();
        // 下载失败
        msg.what = ForceUpdateDialog.WHAT_DOWNLOAD_FAILURE;
        msg.obj = "网络异常，请稍后再试";
        dialog.mHandler.sendMessage(msg);
    }

    @Override
    public void onResponse(Call call, Response response) throws IOException {
        InputStream is = null;
        byte[] buf = new byte[2048];
        int len;
        FileOutputStream fos = null;
        try {
            // Non-2xx responses land in the catch below, so they produce the same failure message
            // as a network error.
            if (!response.isSuccessful()) throw new IOException("HTTP " + response.code());
            is = response.body().byteStream();
            long total = response.body().contentLength();
            long sum = 0;
            File dir = dialog.mActivity.getExternalFilesDir("updateApk");
            if (dir == null) dir = dialog.mActivity.getFilesDir();
            dialog.mFile = new File(dir, "update-" + dialog.mVersion + ".apk");
            // Removes a leftover file from an earlier attempt so the write starts empty.
            if (dialog.mFile.exists()) dialog.mFile.delete();

            fos = new FileOutputStream(dialog.mFile);
            while ((len = is.read(buf)) != -1) {
                fos.write(buf, 0, len);
                sum += len;
                Message message = new Message();
                // 更新进度，取值0-1000
                message.what = ForceUpdateDialog.WHAT_UPDATE_PROGRESS;
                // Progress is per mille: with total 4096 and sum 2048 it is 500, and an unknown
                // length (-1) reports 0 on every chunk.
                message.arg1 = total > 0 ? (int) (sum * 1.0f / total * 1000f) : 0;
                dialog.mHandler.sendMessage(message);
            }
            fos.flush();
            Message msg = new Message();
            // 下载成功
            msg.what = ForceUpdateDialog.WHAT_DOWNLOAD_SUCCEED;
            dialog.mHandler.sendMessage(msg);
        } catch (Exception e) {
            e.printStackTrace();
            Message msg = new Message();
            // 下载失败
            msg.what = ForceUpdateDialog.WHAT_DOWNLOAD_FAILURE;
            msg.obj = "网络异常，请稍后再试";
            dialog.mHandler.sendMessage(msg);
        } finally {
            try {
                if (is != null) is.close();
            } catch (IOException ignored) {
            }
            try {
                if (fos != null) fos.close();
            } catch (IOException ignored) {
            }
        }
    }
}
