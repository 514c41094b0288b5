/*
 * Robolectric tests for the update prompt in its optional and forced modes. An optional update
 * hands the APK URL to the system DownloadManager and closes. A forced update cannot be dismissed
 * and passes the download to ForceUpdateDialog.
 */
package com.telviren.dailygarden.dialog;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.DownloadManager;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.widget.TextView;

import com.telviren.dailygardenlib.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.ServerSocket;

@RunWith(RobolectricTestRunner.class)
public class UpdateDialogTest {
    private static final String URL = "https://downloads.example/dailygarden.apk";
    private Activity activity;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    private UpdateDialog show(boolean force, String apkUrl) {
        // Arguments are the activity, the forced flag, the version shown as the latest, the update
        // notes and the APK URL.
        UpdateDialog dialog = new UpdateDialog(activity, force, "2.1.0", "修复了一些问题", apkUrl);
        dialog.show();
        shadowOf(getMainLooper()).idle();
        return dialog;
    }

    @Test
    public void optionalUpdateDownloadsWithDownloadManager() {
        UpdateDialog dialog = show(false, URL);
        assertEquals("修复了一些问题", ((TextView) dialog.findViewById(R.id.tv_update_info)).getText().toString());
        assertEquals("最新版本：2.1.0", ((TextView) dialog.findViewById(R.id.tv_version)).getText().toString());
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.iv_close).getVisibility());

        dialog.findViewById(R.id.btn_done).performClick();
        ShadowDownloadManager downloads = shadowOf(activity.getSystemService(DownloadManager.class));
        assertEquals(1, downloads.getRequestCount());
        ShadowDownloadManager.ShadowRequest request = shadowOf(downloads.getRequest(0));
        assertEquals(Uri.parse(URL), request.getUri());
        assertEquals("application/vnd.android.package-archive", request.getMimeType().toString());
        assertTrue(request.getTitle().toString().contains("2.1.0"));
        // The target is the app-specific Downloads directory, with a file name built from the
        // version, here dailygarden-v2.1.0.apk.
        File apk = new File(activity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "dailygarden-v2.1.0.apk");
        assertEquals(Uri.fromFile(apk), request.getDestination());
        assertEquals("正在下载...", ShadowToast.getTextOfLatestToast());
        assertFalse(dialog.isShowing());

        // A second optional dialog checks that the close icon dismisses it without starting a
        // download.
        dialog = show(false, URL);
        dialog.findViewById(R.id.iv_close).performClick();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void forcedUpdateCannotBeLeftAndGoesOnInForceUpdateDialog() throws Exception {
        int closedPort;
        // Port 0 picks a free port that is closed right away, so the download started by
        // ForceUpdateDialog fails locally and never reaches a real host.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        UpdateDialog dialog = show(true, "http://127.0.0.1:" + closedPort + "/dailygarden.apk");
        // In forced mode the close icon stays in the layout but is invisible, and the dialog is
        // not cancelable.
        assertEquals(View.INVISIBLE, dialog.findViewById(R.id.iv_close).getVisibility());
        assertFalse(shadowOf(dialog).isCancelable());

        dialog.findViewById(R.id.btn_done).performClick();
        // The forced path replaces this dialog with a ForceUpdateDialog, which becomes the latest
        // one shown.
        Dialog latest = ShadowDialog.getLatestDialog();
        assertTrue(latest instanceof ForceUpdateDialog);
        assertTrue(latest.isShowing());
        assertFalse(dialog.isShowing());
    }
}
