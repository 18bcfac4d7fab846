package com.alvovel.sbir.database;

import com.alvovel.sbir.mdrs.Commercial.R;

/**
 * Resource ids used by the shared dialogs.
 */
public final class Resources2 {
    private Resources2() {
    }

    public static final class Layout {
        /** The busy dialog's content. */
        public static final int dialog_busy = R.layout.dialog_busy;

        private Layout() {
        }
    }
}
