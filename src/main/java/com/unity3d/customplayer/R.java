package com.unity3d.customplayer;

public final class R {
    private R() {}

    public static final class style {
        public static final int LaunchTheme = 2131886245;

        private style() {}
    }
}
