// Stands in for the Android support library: Context's own colour and drawable look-ups.
package android.support.v4.content;

import android.content.Context;
import android.graphics.drawable.Drawable;

/**
 * Calls Context directly, with no fallback for older platform levels as the support library has.
 */
public class ContextCompat {
    public static Drawable getDrawable(Context context, int id) { return context.getDrawable(id); }
    public static int getColor(Context context, int id) { return context.getColor(id); }
}
