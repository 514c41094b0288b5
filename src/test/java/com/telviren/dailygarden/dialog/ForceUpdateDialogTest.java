/*
 * Robolectric tests that drive ForceUpdateDialog against a local MockWebServer and check what the
 * user sees at each step. The tests cover a successful download that leads to the unknown-sources
 * settings screen and then the install intent, a refused connection followed by a retry on the
 * same port, a deleted file, and an HTTP error. Downloads finish on another thread, so each test
 * polls the dialog button's label until the expected state appears.
 */
package com.telviren.dailygarden.dialog;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.telviren.dailygardenlib.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okio.Buffer;

@RunWith(RobolectricTestRunner.class)
public class ForceUpdateDialogTest {
    /**
     * The payload is 10,000 bytes, large enough that the dialog's progress passes through
     * intermediate values before reaching the 1000 maximum.
     */
    private static final byte[] APK = new byte[10_000];

    static {
        // Each byte is i * 31 truncated to a byte, so i = 9 gives 279 and stores 23. This
        // patterned content makes the byte-for-byte file comparison meaningful.
        for (int i = 0; i < APK.length; i++) APK[i] = (byte) (i * 31);
    }

    private final MockWebServer server = new MockWebServer();
    private Activity activity;
    private ForceUpdateDialog dialog;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Each test starts with install permission denied, so a finished download must send the
        // user to the settings screen before installing.
        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(false);
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    private void show(String url) {
        // The version "2.1.0" determines the saved file name that apkFile() expects.
        dialog = new ForceUpdateDialog(activity, url, "2.1.0");
        dialog.show();
    }

    private Button button() {
        return dialog.findViewById(R.id.btn_done);
    }

    private void waitForButton(String text) throws InterruptedException {
        // Polls up to 500 times at 10 ms each, about five seconds, and idles the main looper each
        // round so UI updates posted by the download thread are applied. The assertion after the
        // loop reports the last label if the wait times out.
        for (int i = 0; i < 500 && !text.contentEquals(button().getText()); i++) {
            Thread.sleep(10);
            shadowOf(getMainLooper()).idle();
        }
        assertEquals(text, button().getText().toString());
    }

    private File apkFile() {
        return new File(activity.getExternalFilesDir("updateApk"), "update-2.1.0.apk");
    }

    private void serveApk() {
        server.enqueue(new MockResponse().setBody(new Buffer().write(APK)));
    }

    @Test
    public void downloadsThenAsksForInstallPermissionAndInstalls() throws Exception {
        serveApk();
        show(server.url("/dailygarden.apk").toString());
        assertEquals("退出", button().getText().toString());
        assertFalse(button().isEnabled());

        waitForButton("立即安装");
        assertArrayEquals(APK, Files.readAllBytes(apkFile().toPath()));
        assertEquals(1000, ((ProgressBar) dialog.findViewById(R.id.pb_update)).getProgress());
        // Because permission was denied, the dialog opens the app-specific unknown-sources screen
        // for result with request code 1001.
        ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.intent.getAction());
        assertEquals(Uri.parse("package:com.telviren.dailygardenlib"), settings.intent.getData());
        assertEquals(1001, settings.requestCode);

        // Once permission is granted, the same button installs through a content URI from the
        // library's provider authority instead of a file URI.
        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(true);
        button().performClick();
        Intent install = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("content", install.getData().getScheme());
        assertEquals("com.telviren.dailygardenlib", install.getData().getAuthority());
        assertEquals("application/vnd.android.package-archive", install.getType());
    }

    @Test
    public void failedConnectionOffersDownloadAgainAndLostFileAsksForIt() throws Exception {
        int port;
        // Binding port 0 on loopback yields a free port, and closing the socket right away leaves
        // nothing listening there. The first download is therefore refused, and the server later
        // starts on that same port so the retry can succeed.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            port = socket.getLocalPort();
        }
        show("http://127.0.0.1:" + port + "/dailygarden.apk");
        TextView hint = dialog.findViewById(R.id.tv_hint);
        waitForButton("重新下载");
        assertEquals("网络异常，请稍后再试", hint.getText().toString());
        assertEquals(View.VISIBLE, hint.getVisibility());

        serveApk();
        server.start(InetAddress.getLoopbackAddress(), port);
        button().performClick();
        // Starting a retry must hide the earlier error hint and disable the button again until the
        // new download ends.
        assertEquals(View.GONE, hint.getVisibility());
        assertFalse(button().isEnabled());
        waitForButton("立即安装");
        // A count of one shows the refused attempt never reached the server and the retry fetched
        // the file only once.
        assertEquals(1, server.getRequestCount());

        // Deleting the finished file before the install tap checks that the dialog looks for the
        // file when the button is clicked. It should show the lost-file hint rather than fire an
        // install intent.
        assertTrue(apkFile().delete());
        button().performClick();
        shadowOf(getMainLooper()).idle();
        assertEquals("文件丢失，请重新下载", hint.getText().toString());
        assertEquals("重新下载", button().getText().toString());
    }

    @Test
    public void errorStatusIsAFailedDownload() throws Exception {
        // A 404 that still carries a body must count as a network failure, and the assertion below
        // confirms no APK file is left behind.
        server.enqueue(new MockResponse().setResponseCode(404).setBody("not found"));
        show(server.url("/dailygarden.apk").toString());
        waitForButton("重新下载");
        assertEquals("网络异常，请稍后再试", ((TextView) dialog.findViewById(R.id.tv_hint)).getText().toString());
        assertFalse(apkFile().exists());
    }
}
