/*
 * First user-agreement dialog. It shows the protocol text with two clickable bracketed titles that
 * open the agreement and privacy pages. Its agree, disagree and close controls report through the
 * optional ProtocolListener. Back presses and outside touches are ignored, so those controls are
 * the only way out.
 */
package com.telviren.dailygarden.dialog;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;

import com.telviren.dailygardenlib.R;

/**
 * 自定义用户协议弹窗
 */
public class ProtocolDialog extends AlertDialog {
    private ProtocolListener mCallback;

    public ProtocolDialog(@NonNull Context context) {
        super(context, R.style.FNormalDialog);
    }

    /**
     * Each id must resolve to a TextView or subclass, and the typeface is loaded anew on every
     * call.
     */
    private void applyFont(TextView... views) {
        Typeface typeface = Typeface.createFromAsset(getContext().getAssets(), "fonts/FZY4JW.TTF");
        for (TextView tv : views) {
            tv.setTypeface(typeface);
        }
    }

    private void initView() {
        TextView tv_title = findViewById(R.id.tv_title);
        TextView tv_protocol = findViewById(R.id.tv_protocol);
        applyFont(tv_title,
                tv_protocol,
                findViewById(R.id.btn_agree),
                findViewById(R.id.btn_disagree));

        String protocolStr = getContext().getString(R.string.protocol_hint);
        SpannableString spannableString = new SpannableString(protocolStr);
        //设置需要点击的文字范围
        //《开头
        int startIndex1 = protocolStr.indexOf("《");
        //》结束,+1是为了把》也加上
        int endIndex1 = protocolStr.indexOf("》") + 1;
        spannableString.setSpan(new AgreementSpan(this), startIndex1, endIndex1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        // For "x《A》y《B》" the first pair gives [1,4) covering 《A》, and the second search starts at
        // 4 and gives [5,8) covering 《B》. The string resource must hold two such pairs; otherwise
        // indexOf yields -1 and setSpan rejects the range.
        int startIndex2 = protocolStr.indexOf("《", endIndex1);
        int endIndex2 = protocolStr.indexOf("》", endIndex1) + 1;
        spannableString.setSpan(new PrivacySpan(this), startIndex2, endIndex2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        tv_protocol.setText(spannableString);
        // LinkMovementMethod is what routes taps to the spans, and the transparent highlight hides
        // the tint on tap.
        tv_protocol.setMovementMethod(LinkMovementMethod.getInstance());
        tv_protocol.setHighlightColor(Color.TRANSPARENT);

        // Agree calls onAgree then dismisses; disagree and close call onDisagree then cancel.
        findViewById(R.id.btn_agree).setOnClickListener(v -> {
            if (mCallback != null) {
                mCallback.onAgree();
            }
            dismiss();
        });

        findViewById(R.id.btn_disagree).setOnClickListener(v -> {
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
        setContentView(R.layout.dialog_protocol);
        setCanceledOnTouchOutside(false);
        initView();
    }

    public void setCallback(ProtocolListener listener) {
        mCallback = listener;
    }

    /**
     * Empty override keeps the back key from closing the dialog.
     */
    @Override
    public void onBackPressed() {
    }

    public interface ProtocolListener {
        void onDisagree();

        void onAgree();
    }
}
