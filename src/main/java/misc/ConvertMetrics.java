package misc;

import android.content.Context;

public class ConvertMetrics {

    public static float convertDpToPixel (float dp, Context context) {
        return dp * context.getResources().getDisplayMetrics().densityDpi / 160f;
    }
}
