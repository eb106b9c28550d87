package com.common.uitl;

public class NumberHelper {
    /** Two digits with a leading zero: 7 gives "07". */
    public static String LeftPad_Two_Zero(int number) {
        return String.format(java.util.Locale.US, "%02d", number);
    }
}
