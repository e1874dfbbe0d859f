package com.zaldetra.oneoneseven.util;

import android.graphics.Color;
import android.support.v7.graphics.Palette;

public class ColorUtils {

    /**
     * True when light text reads better on the colour, i.e. its perceived brightness
     * (0.299 R + 0.587 G + 0.114 B) is below half.
     */
    public static boolean isDark(int color) {
        double brightness = 0.299 * Color.red(color) + 0.587 * Color.green(color) + 0.114 * Color.blue(color);
        return brightness < 128;
    }

    /** The swatch with the largest population, or null when the palette has none. */
    public static Palette.Swatch getMostPopulousSwatch(Palette palette) {
        Palette.Swatch mostPopulous = null;
        for (Palette.Swatch swatch : palette.getSwatches()) {
            if (mostPopulous == null || swatch.getPopulation() > mostPopulous.getPopulation()) {
                mostPopulous = swatch;
            }
        }
        return mostPopulous;
    }
}
