package com.garlenix.abdurrahmanalussi;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;

/**
 * Reads colours and resource ids from the current theme.
 */
final class ThemeAttrs {

    private ThemeAttrs() {
    }

    /**
     * The resource id that the theme attribute points at, such as a style, or 0 when the theme
     * does not set it.
     */
    static int getAttributeResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    /**
     * The colorPrimary of the given theme or theme overlay, 0 when it sets none.
     */
    static int getThemeColor(Context context, int themeResId) {
        TypedArray values = context.obtainStyledAttributes(themeResId, new int[]{R.attr.colorPrimary});
        int color = values.getColor(0, 0);
        values.recycle();
        return color;
    }

    /**
     * Black on light colours, white on dark ones (by perceived luminance).
     */
    static int getContrastColor(int color) {
        int luminance = 299 * Color.red(color) + 587 * Color.green(color) + 114 * Color.blue(color);
        return luminance >= 128000 ? Color.BLACK : Color.WHITE;
    }
}
