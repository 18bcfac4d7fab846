/*
 * Base for the app's support fragments: exposes the typed application object and applies its fonts
 * to each fragment's view hierarchy as soon as the view is created.
 */
package com.alvovel.sbir.mdrs.fragment;

import android.os.Bundle;
import android.view.View;

import com.alvovel.sbir.mdrs.app.MDRSApplication;

/**
 * Base fragment that allows common methods.
 */
public class BaseFragment extends android.support.v4.app.Fragment {
    /** @return the application */
    protected final MDRSApplication getMdrsApplication() {
        return (MDRSApplication) getActivity().getApplication();
    }

    @Override public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        getMdrsApplication().fonts.applyFonts(view);
    }
}
