package com.telviren.dailygarden.dialog;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import com.telviren.dailygardenlib.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ProtocolConfirmDialogTest {
    private final List<String> calls = new ArrayList<>();

    private ProtocolConfirmDialog show() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ProtocolConfirmDialog dialog = new ProtocolConfirmDialog(activity);
        dialog.setCallback(new ProtocolConfirmDialog.ProtocolListener() {
            @Override
            public void onDisagree() {
                calls.add("disagree");
            }

            @Override
            public void onAgree() {
                calls.add("agree");
            }
        });
        dialog.setOnCancelListener(d -> calls.add("cancel"));
        dialog.show();
        shadowOf(getMainLooper()).idle();
        return dialog;
    }

    @Test
    public void reviewAgreesFinishAndCloseDisagree() {
        ProtocolConfirmDialog dialog = show();
        dialog.onBackPressed();
        assertTrue(dialog.isShowing());
        dialog.findViewById(R.id.btn_review).performClick();
        assertEquals(List.of("agree"), calls);
        assertFalse(dialog.isShowing());

        for (int id : new int[]{R.id.btn_finish, R.id.iv_close}) {
            calls.clear();
            dialog = show();
            dialog.findViewById(id).performClick();
            shadowOf(getMainLooper()).idle();
            assertEquals(List.of("disagree", "cancel"), calls);
            assertFalse(dialog.isShowing());
        }
    }
}
