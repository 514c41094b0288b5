/*
 * Robolectric tests for the two consent dialogs and the web page dialog their links open. A shared
 * recorder logs agree, disagree and cancel events in one list, so each test can assert both which
 * callback fired and its order relative to cancellation. Every dialog is shown, then the main
 * looper is idled so posted work such as cancel callbacks runs before assertions.
 */
package com.telviren.dailygarden.dialog;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.webkit.WebView;
import android.widget.TextView;

import com.telviren.dailygardenlib.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ProtocolDialogTest {
    private Activity activity;
    /**
     * Shared by the Recorder and the cancel listener, so a single list preserves the order between
     * callbacks and cancellation. Tests that show several dialogs clear it first.
     */
    private final List<String> calls = new ArrayList<>();

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    /** Records the callbacks of both consent dialogs and their cancelling. */
    private class Recorder implements ProtocolDialog.ProtocolListener, ProtocolConfirmDialog.ProtocolListener {
        @Override
        public void onDisagree() {
            calls.add("disagree");
        }

        @Override
        public void onAgree() {
            calls.add("agree");
        }
    }

    private ProtocolDialog show() {
        ProtocolDialog dialog = new ProtocolDialog(activity);
        dialog.setCallback(new Recorder());
        return show(dialog);
    }

    private ProtocolConfirmDialog showConfirm() {
        ProtocolConfirmDialog dialog = new ProtocolConfirmDialog(activity);
        dialog.setCallback(new Recorder());
        return show(dialog);
    }

    /**
     * The cancel listener must be set before show() so that a cancel triggered by a button is
     * recorded after that button's callback.
     */
    private <D extends Dialog> D show(D dialog) {
        dialog.setOnCancelListener(d -> calls.add("cancel"));
        dialog.show();
        shadowOf(getMainLooper()).idle();
        return dialog;
    }

    @Test
    public void agreeCallsBackAndDismissesWhileBackAndOutsideDoNothing() {
        ProtocolDialog dialog = show();
        TextView title = dialog.findViewById(R.id.tv_title);
        TextView protocol = dialog.findViewById(R.id.tv_protocol);
        assertEquals(activity.getString(R.string.protocol_hint), protocol.getText().toString());
        // The title typeface differs from a plain TextView's default, so a custom typeface is
        // applied. The disagree button shares that same instance.
        assertNotSame(new TextView(activity).getTypeface(), title.getTypeface());
        assertSame(title.getTypeface(), ((TextView) dialog.findViewById(R.id.btn_disagree)).getTypeface());

        // Neither back nor an outside touch may dismiss the dialog, so the user has to choose
        // explicitly.
        dialog.onBackPressed();
        assertTrue(dialog.isShowing());
        assertFalse(shadowOf(dialog).isCancelableOnTouchOutside());

        dialog.findViewById(R.id.btn_agree).performClick();
        assertEquals(List.of("agree"), calls);
        assertFalse(dialog.isShowing());
    }

    @Test
    public void disagreeAndCloseCallBackAndCancel() {
        // The disagree button and the close icon must behave the same, so each gets a freshly
        // shown dialog.
        for (int id : new int[]{R.id.btn_disagree, R.id.iv_close}) {
            calls.clear();
            ProtocolDialog dialog = show();
            dialog.findViewById(id).performClick();
            shadowOf(getMainLooper()).idle();
            // Disagree is reported first, and only then is the dialog cancelled rather than merely
            // dismissed.
            assertEquals(List.of("disagree", "cancel"), calls);
            assertFalse(dialog.isShowing());
        }
    }

    @Test
    public void linksOpenAgreementAndPrivacyPagesFullScreen() {
        TextView protocol = show().findViewById(R.id.tv_protocol);
        Spanned text = (Spanned) protocol.getText();
        ClickableSpan[] spans = text.getSpans(0, text.length(), ClickableSpan.class);
        // getSpans gives no ordering guarantee, so sorting by start offset lines the spans up with
        // the order of the link text.
        Arrays.sort(spans, Comparator.comparingInt(text::getSpanStart));
        String[] links = {"《用户协议》", "《隐私政策》"};
        String[] urls = {"http://www.vendor-site.example/dailygarden/agreement.html",
                "http://www.vendor-site.example/dailygarden/privacy.html"};
        assertEquals(2, spans.length);
        for (int i = 0; i < 2; i++) {
            assertEquals(links[i], text.subSequence(text.getSpanStart(spans[i]), text.getSpanEnd(spans[i])).toString());
            spans[i].onClick(protocol);
            shadowOf(getMainLooper()).idle();
            H5ViewDialog page = (H5ViewDialog) ShadowDialog.getLatestDialog();
            assertTrue(page.isShowing());
            WebView webView = page.findViewById(R.id.webview);
            assertEquals(urls[i], shadowOf(webView).getLastLoadedUrl());
            // A window width equal to the display width shows the page dialog is stretched to full
            // screen width.
            assertEquals(activity.getWindowManager().getDefaultDisplay().getWidth(), page.getWindow().getAttributes().width);
            page.findViewById(R.id.iv_close).performClick();
            assertFalse(page.isShowing());
        }
    }

    @Test
    public void reviewAgreesFinishAndCloseDisagree() {
        ProtocolConfirmDialog dialog = showConfirm();
        // Like the first consent dialog, the confirm dialog ignores back. Here the review button
        // is the agree path, while finish and close both lead to disagree and cancel.
        dialog.onBackPressed();
        assertTrue(dialog.isShowing());
        dialog.findViewById(R.id.btn_review).performClick();
        assertEquals(List.of("agree"), calls);
        assertFalse(dialog.isShowing());

        for (int id : new int[]{R.id.btn_finish, R.id.iv_close}) {
            calls.clear();
            dialog = showConfirm();
            dialog.findViewById(id).performClick();
            shadowOf(getMainLooper()).idle();
            assertEquals(List.of("disagree", "cancel"), calls);
            assertFalse(dialog.isShowing());
        }
    }
}
