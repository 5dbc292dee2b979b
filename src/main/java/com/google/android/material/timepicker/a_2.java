package com.google.android.material.timepicker;

import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * The app's own static helpers: view lookup for the bindings, and the display metrics and number
 * labels that LineChart draws with.
 */
public final class a_2 {
    /** Set by MainActivity.onCreate before any chart is built. */
    public static DisplayMetrics I;

    /** Finds a child view of root by id, or null. */
    @SuppressWarnings("unchecked")
    public static <T extends View> T a0(View root, int id) {
        return (T) root.findViewById(id);
    }

    /** Converts dp to pixels with the app's display metrics. */
    public static float J(float dp) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, I);
    }

    /** Formats value with at most maxDecimals fraction digits, trailing zeros dropped. */
    public static String c0(float value, int maxDecimals, boolean grouping) {
        BigDecimal rounded = new BigDecimal(Float.toString(value)).setScale(maxDecimals, RoundingMode.HALF_UP).stripTrailingZeros();
        String text = rounded.scale() < 0 ? rounded.setScale(0).toPlainString() : rounded.toPlainString();
        return "-0".equals(text) ? "0" : text;
    }
}
