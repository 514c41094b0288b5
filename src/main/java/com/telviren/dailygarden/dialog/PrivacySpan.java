/*
 * Link span for the privacy title: a tap opens the privacy page in a full-screen web dialog.
 */
package com.telviren.dailygarden.dialog;

import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;

class PrivacySpan extends ClickableSpan {

    final ProtocolDialog dialog;

    PrivacySpan(ProtocolDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onClick(View widget) {
        new H5ViewDialog(dialog.getContext(), "http://www.vendor-site.example/dailygarden/privacy.html").show();
    }

    @Override
    public void updateDrawState(TextPaint ds) {
        // Not calling super leaves the text un-underlined, only recolored.
        ds.setColor(ds.linkColor);
    }
}
