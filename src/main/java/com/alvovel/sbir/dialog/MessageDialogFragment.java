/*
 * Shows an alert dialog with one message and an OK button. The text is stored in the fragment
 * arguments, so it is still there when the fragment is re-created, and the base class keeps the
 * instance retained.
 */
package com.alvovel.sbir.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;

public final class MessageDialogFragment
        extends BaseDialogFragment {
    /**
     * Stores the message under "MESSAGE"; onCreateDialog() reads that same key back, so both must change
     * together.
     */
    public static MessageDialogFragment newInstance(String message) {
        MessageDialogFragment instance = new MessageDialogFragment();
        Bundle arguments = new Bundle();

        arguments.putString("MESSAGE", message);
        instance.setArguments(arguments);
        return instance;
    }

    @Override
    public final Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        builder.setMessage(getArguments().getString("MESSAGE"));
        // A null listener leaves OK with the builder's default action, which only dismisses the
        // dialog.
        builder.setPositiveButton(android.R.string.ok, null);
        return builder.create();
    }
}
