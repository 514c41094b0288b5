/*
 * Link span for the agreement title: a tap opens the agreement page in a full-screen web dialog.
 */
package com.telviren.dailygarden.dialog;

import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;

class AgreementSpan extends ClickableSpan {

    final ProtocolDialog dialog;

    AgreementSpan(ProtocolDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onClick(View widget) {
        new H5ViewDialog(dialog.getContext(), "http://www.vendor-site.example/dailygarden/agreement.html").show();
    }

    @Override
    public void updateDrawState(TextPaint ds) {
        // Not calling super leaves the text un-underlined, only recolored.
        ds.setColor(ds.linkColor);
    }
}
