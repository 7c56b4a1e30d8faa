/*
 * Converts dp to pixels as dp × screen dpi ÷ 160; 10 dp at 480 dpi gives 30.
 */
package misc;

import android.content.Context;
import android.util.DisplayMetrics;

public class ConvertMetrics {

    public static float convertDpToPixel (float dp, Context context) {
        return dp * context.getResources().getDisplayMetrics().densityDpi / DisplayMetrics.DENSITY_DEFAULT;
    }
}
