/*
 * Classifies a packed colour as light or dark by its weighted perceived brightness.
 */
package com.zalvoto.zqfaeandroid.component.view.edittext;

import android.graphics.Color;

public class Colors {


    public static boolean isLight(int color) {
        // The weights sum to 1, so the root lies in [0, 255]; pure white gives 255 and counts as
        // light, while anything at or below 130 counts as dark.
        double temp = Math.sqrt(Color.red(color) * Color.red(color) * .241
                + Color.green(color) * Color.green(color) * .691
                + Color.blue(color) * Color.blue(color) * .068);

        //[0, 255]
        if (temp > 130) {
            return true;
        } else {
            return false;
        }
    }
}
