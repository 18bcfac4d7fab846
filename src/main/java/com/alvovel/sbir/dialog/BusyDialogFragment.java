package com.alvovel.sbir.dialog;

import android.app.Dialog;
import android.os.Bundle;

import com.alvovel.sbir.mdrs.Commercial.R;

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
        builder.setView(R.layout.dialog_busy);

        return builder.create();
    }
}
