/*
 * Reads orientation and pixel width from the context's current resources on each call; nothing is
 * cached.
 */
package com.ixrolio.com;

import android.content.Context;
import android.content.res.Configuration;

/**
 * The screen's orientation and width, as the context's resources see them.
 */
public final class ScreenUtils {

    /**
     * Private, since the class holds only static helpers and is never instantiated.
     */
    private ScreenUtils() {
    }

    public static boolean isPortrait(Context context) {
        return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
    }

    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }
}
