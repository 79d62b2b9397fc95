/*
 * Converts density-independent pixels to pixels using the system display density.
 */
package tw.com.jalvibex.plugin.utils.Widget.tooltip;

import android.content.res.Resources;

public class TooltipUtils {

    public static float dpToPx(float dp) {
        return dp * Resources.getSystem().getDisplayMetrics().density;
    }
}
