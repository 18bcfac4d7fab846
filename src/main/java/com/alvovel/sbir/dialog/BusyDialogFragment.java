package com.alvovel.sbir.dialog;

import android.app.Dialog;
import android.os.Bundle;

import com.alvovel.sbir.database.Resources2;

/**
 * Busy indicator dialog whose content is the dialog_busy layout; a() calls d() right after the
 * superclass setup.
 */
public final class BusyDialogFragment
        extends BaseDialogFragment {
    @Override
    public final void a(Bundle savedInstanceState) {
        super.a(savedInstanceState);
        d();
    }

    @Override
    public final Dialog f() {
        android.support.v7.app.b.a builder = new android.support.v7.app.b.a(l());

        // show the busy layout as the dialog's content
        int dialog_busy = Resources2.Layout.dialog_busy;
        builder.a.z = null;
        builder.a.y = dialog_busy;
        builder.a.E = false;

        return builder.b();
    }
}
