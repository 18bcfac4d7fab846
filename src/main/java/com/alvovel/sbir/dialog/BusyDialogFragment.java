package com.alvovel.sbir.dialog;

import android.app.Dialog;
import android.os.Bundle;

import com.alvovel.sbir.database.Resources2;

/**
 * Busy indicator dialog whose content is the dialog_busy layout; onCreate() calls setCancelable(false) right after the
 * superclass setup.
 */
public final class BusyDialogFragment
        extends BaseDialogFragment {
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setCancelable(false);
    }

    @Override
    public final Dialog onCreateDialog(Bundle savedInstanceState) {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(getActivity());

        // show the busy layout as the dialog's content
        int dialog_busy = Resources2.Layout.dialog_busy;
        builder.setView(dialog_busy);

        return builder.create();
    }
}
