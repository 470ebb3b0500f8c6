/*
 * Resolves attributes against a context's theme. An attribute that references a theme yields that
 * theme's resource id, which can then be wrapped around a context. Colors are read one attribute
 * at a time, with a fallback when the theme lacks them.
 */
package com.mivorio.dev794332.app934587;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Reads colors and theme references from a context's theme.
 */
final class ThemeUtils {
    /** The theme resource an attribute such as R.attr.toolbar_theme points to, or 0. */
    static int getThemeResId(Context context, int attr) {
        TypedValue value = new TypedValue();
        // resolveAttribute returns false when the theme lacks the attribute, so 0 means none; with
        // resolveRefs true, references are followed to their final resource.
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    static Context getThemedContext(Context context, int themeResId) {
        return new ContextThemeWrapper(context, themeResId);
    }

    /** The theme's primary text color. */
    static int getPrimaryColor(Context context) {
        return getColor(context, android.R.attr.textColorPrimary, 0);
    }

    /** The theme's secondary text color, or fallbackColor if the theme has none. */
    static int getSecondaryColor(Context context, int fallbackColor) {
        return getColor(context, android.R.attr.textColorSecondary, fallbackColor);
    }

    static int getColor(Context context, int attr) {
        return getColor(context, attr, 0);
    }

    private static int getColor(Context context, int attr, int fallbackColor) {
        TypedArray a = context.obtainStyledAttributes(new int[] {attr});
        try {
            return a.getColor(0, fallbackColor);
        } finally {
            // The TypedArray is recycled in finally, so it is returned even when getColor throws.
            a.recycle();
        }
    }
}
