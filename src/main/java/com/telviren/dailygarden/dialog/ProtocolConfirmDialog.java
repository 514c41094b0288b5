/*
 * Second confirmation dialog for the user agreement, with two buttons and a close icon. Each
 * control reports to the optional ProtocolListener and then closes the dialog. Back presses and
 * outside touches are ignored, so those three controls are the only exits.
 */
package com.telviren.dailygarden.dialog;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;

import com.telviren.dailygardenlib.R;

/**
 * 需要再次确认的自定义dialog
 */
public class ProtocolConfirmDialog extends AlertDialog {
    private ProtocolListener mCallback;

    public ProtocolConfirmDialog(@NonNull Context context) {
        super(context, R.style.FNormalDialog);
    }

    /**
     * Loads the typeface from assets on each call and applies it to every given view, so each id
     * must resolve to a TextView or subclass.
     */
    private void applyFont(TextView... views) {
        Typeface typeface = Typeface.createFromAsset(getContext().getAssets(), "fonts/FZY4JW.TTF");
        for (TextView tv : views) {
            tv.setTypeface(typeface);
        }
    }

    private void initView() {
        applyFont(findViewById(R.id.tv_title),
                findViewById(R.id.tv_protocol),
                findViewById(R.id.btn_review),
                findViewById(R.id.btn_finish));
        // This button counts as agreement: it calls onAgree, then dismisses.
        findViewById(R.id.btn_review).setOnClickListener(v -> {
            if (mCallback != null) {
                mCallback.onAgree();
            }
            dismiss();
        });

        // Finish and close both mean refusal: they call onDisagree, then cancel, which also fires
        // any cancel listener.
        findViewById(R.id.btn_finish).setOnClickListener(v -> {
            if (mCallback != null) {
                mCallback.onDisagree();
            }
            cancel();
        });

        findViewById(R.id.iv_close).setOnClickListener(v -> {
            if (mCallback != null) {
                mCallback.onDisagree();
            }
            cancel();
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_confirm_protocol);
        setCanceledOnTouchOutside(false);
        initView();
    }

    public void setCallback(ProtocolListener listener) {
        mCallback = listener;
    }

    /**
     * Empty override so the back key cannot close the dialog.
     */
    @Override
    public void onBackPressed() {
    }

    public interface ProtocolListener {
        void onDisagree();

        void onAgree();
    }
}
