package com.alvovel.sbir.mdrs;

import com.alvovel.sbir.mdrs.Commercial.R;

/**
 * The custom widgets' styleable attribute arrays (res/values/attrs.xml).
 */
public final class StyleAttrs {
    private StyleAttrs() {
    }

    public static final class Attrs {
        public static final int[] Battery = R.styleable.Battery;
        public static final int[] PressureThresholds = R.styleable.PressureThresholds;
        public static final int[] Graph = R.styleable.Graph;

        private Attrs() {
        }
    }
}
