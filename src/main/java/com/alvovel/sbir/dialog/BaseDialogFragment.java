package com.alvovel.sbir.dialog;

import android.os.Bundle;
import android.support.v4.app.e;

public class BaseDialogFragment extends e {

    @Override
    public void a(Bundle savedInstanceState) {
        super.a(savedInstanceState);
        M = true;
    }

    /**
     * Clears f_3's dismiss message before super.i(), and only when f_3 exists and M is set.
     */
    @Override
    public final void i() {
        if (f_3 != null && M) {
            f_3.setDismissMessage(null);
        }
        super.i();
    }

}
