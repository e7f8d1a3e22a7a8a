package app.res;

    public abstract class AppResourceIdsA
    {

        /**
         * Compile-time constant, so callers inline it; changing it means recompiling them.
         */
        public static final int attrRes = 0x7f0301b8;

    } // End class AppResourceIdsA
