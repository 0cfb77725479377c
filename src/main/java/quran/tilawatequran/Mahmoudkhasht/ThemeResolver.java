package quran.tilawatequran.Mahmoudkhasht;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.util.TypedValue;

// Looks up themes named by theme attributes and the colours they give.
public final class ThemeResolver
{
    /**
     * The theme that the attribute of the context's theme names, or 0 when it names none.
     */
    public static int getThemeResId(Context context, int attr)
    {
        TypedValue value = new TypedValue();
        // true follows references, so an attribute that points at another attribute yields the
        // final resource.
        if (context.getTheme().resolveAttribute(attr, value, true))
            return value.resourceId;
        return 0;
    }

    public static Resources.Theme resolveTheme(Context context, int themeResId)
    {
        // Starts from an empty theme, so only the style and its parents give values.
        Resources.Theme theme = context.getResources().newTheme();
        theme.applyStyle(themeResId, true);
        return theme;
    }

    /**
     * The theme's primary text colour; black when it sets none.
     */
    public static int getTextColor(Resources.Theme theme)
    {
        TypedArray values = theme.obtainStyledAttributes(new int[] {android.R.attr.textColorPrimary});
        try {
            return values.getColor(0, 0xFF000000);
        } finally {
            // Recycled in finally, also when getColor throws.
            values.recycle();
        }
    }
}
