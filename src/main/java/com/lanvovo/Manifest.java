package com.lanvovo;

public final class Manifest {
    public static final class permission {
        /**
         * The app package, com.lanvovo, is part of this string, so a package rename must change it
         * too.
         */
        public static final String C2D_MESSAGE="com.lanvovo.permission.C2D_MESSAGE";
    }
}
