package com.mivorio.dev844351.app978841;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Colours for the music controls, taken from the toolbar theme.
 */
final class ThemeUtils {
    private ThemeUtils() {
    }

    /** the resource id an attribute of the context's theme points at, or 0 */
    static int getAttributeResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        // Returns 0 when the theme doesn't define the attribute or the attribute doesn't resolve
        // to a resource.
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    static Context createThemedContext(Context context, int theme) {
        return new ContextThemeWrapper(context, theme);
    }

    static int getPrimaryTextColor(Context themed) {
        return getAttributeColor(themed, android.R.attr.textColorPrimary);
    }

    /** the active colour at the theme's disabled alpha */
    static int getInactiveColor(Context themed, int activeColor) {
        TypedValue value = new TypedValue();
        // Uses 0.5 when the theme has no disabledAlpha.
        float alpha = themed.getTheme().resolveAttribute(android.R.attr.disabledAlpha, value, true) ? value.getFloat() : 0.5f;
        // Only the alpha byte is scaled; >>> reads it unsigned. Example: 0xFF112233 at 0.5 gives
        // round(127.5) = 0x80, so the result is 0x80112233.
        return (Math.round(alpha * (activeColor >>> 24)) << 24) | (activeColor & 0xFFFFFF);
    }

    static int getAttributeColor(Context context, int attr) {
        TypedArray a = context.obtainStyledAttributes(new int[] {attr});
        // Returns 0 (transparent) when the attribute is not set.
        int color = a.getColor(0, 0);
        a.recycle();
        return color;
    }
}
