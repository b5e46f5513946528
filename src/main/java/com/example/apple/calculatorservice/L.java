/*
 * Sends debug messages to the Android warning log, gated by one static flag.
 */
package com.example.apple.calculatorservice;

import android.util.Log;

public class L {
    private static boolean isDebug = true;//是否打印日志

    public static void log(String TAG ,String msg) {
        if (isDebug)
            Log.w(TAG, msg);
    }
}
