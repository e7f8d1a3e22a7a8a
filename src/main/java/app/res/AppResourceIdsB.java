/*
 * Holds three consecutive integer resource identifiers as compile-time constants for other code.
 */
package app.res;

    public abstract class AppResourceIdsB
    {

        public static final int firstRes = 0x7f06005c;

        public static final int secondRes = 0x7f06005d;

        public static final int thirdRes = 0x7f06005e;

    } // End class AppResourceIdsB
