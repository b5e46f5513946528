/*
 * Reads the device screen's width and height in pixels from the system display metrics, through
 * static helpers that keep no state.
 */
package com.example.apple.calculatorservice;

import android.content.res.Resources;

/**
 * The screen's size in pixels, for the full-screen panel.
 */
public class SystemUtil {
    public static int getScreenWidth() {
        return Resources.getSystem().getDisplayMetrics().widthPixels;
    }

    public static int getScreenHeight() {
        return Resources.getSystem().getDisplayMetrics().heightPixels;
    }
}
