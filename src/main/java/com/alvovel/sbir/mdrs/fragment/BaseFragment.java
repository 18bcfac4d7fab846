package com.alvovel.sbir.mdrs.fragment;

import android.os.Bundle;
import android.view.View;

import com.alvovel.sbir.mdrs.app.MDRSApplication;

/**
 * Base fragment that allows common methods.
 */
public class BaseFragment extends android.support.v4.app.f {
    /** @return the application */
    protected final MDRSApplication getMdrsApplication() {
        return (MDRSApplication) l().getApplication();
    }

    @Override public void a(View view, Bundle savedInstanceState) {
        super.a(view, savedInstanceState);

        // Fonts are applied to the whole view after the superclass call. Subclasses that call
        // super get them.
        getMdrsApplication().fonts.apply(view);
    }
}
