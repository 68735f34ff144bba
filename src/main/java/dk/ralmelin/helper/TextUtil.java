/*
 * Static helpers for fonts and text cropping. The typeface getters load font files from assets
 * through the context stored by setContext. Each font is cached by path, so it is created once.
 * The span getters wrap those typefaces in CustomTypefaceSpan objects, cached by the typeface's
 * toString, and the two crop helpers shorten strings and add an ellipsis.
 */
package dk.ralmelin.helper;

import android.content.Context;
import android.graphics.Typeface;
import android.util.Log;

import java.util.Hashtable;

public class TextUtil {
    private static final String TAG = "Typefaces";

    /**
     * Every font getter uses this context. If it was never set, getAssets throws inside
     * getTypeface's try block, which logs the error and returns null.
     */
    private static Context ctx;
    private static final Hashtable<String, Typeface> cache = new Hashtable<String, Typeface>();
    private static final Hashtable<String, CustomTypefaceSpan> tfsCache = new Hashtable<String, CustomTypefaceSpan>();

    public static void setContext(Context context) {
        ctx = context;
    }

    private static Typeface getTypeface(Context context, String assetPath) {
        // Holding the cache lock makes the check and the create one step, so concurrent calls for
        // the same path produce one Typeface.
        synchronized (cache) {
            if (!cache.containsKey(assetPath)) {
                try {
                    Typeface t = Typeface.createFromAsset(context.getAssets(), assetPath);
                    cache.put(assetPath, t);
                } catch (Exception e) {
                    Log.e(TAG, "Could not get typeface '" + assetPath
                            + "' because " + e.getMessage());
                    // A failed load is not cached, so the next call tries again.
                    return null;
                }
            }
            return cache.get(assetPath);
        }
    }

    public static Typeface getOpenSansItalic() {
        return getTypeface(ctx, "Open Sans Italic.otf");
    }

    public static Typeface getOpenSans300() {
        return getTypeface(ctx, "Open Sans 300.ttf");
    }

    public static Typeface getOpenSansRegular() {
        return getTypeface(ctx, "Open Sans regular.ttf");
    }

    public static Typeface getTitilliumRegularItalic() {
        return getTypeface(ctx, "Titillium-RegularItalic.otf");
    }

    public static Typeface getOpenSans600() {
        return getTypeface(ctx, "Open Sans 600.ttf");
    }

    public static Typeface getOxygenRegular() {
        return getTypeface(ctx, "Oxygen regular.ttf");
    }

    public static Typeface getOxygen300() {
        return getTypeface(ctx, "Oxygen 300.ttf");
    }

    public static Typeface getOxygen700() {
        return getTypeface(ctx, "Oxygen 700.ttf");
    }

    /**
     * A null typeface from a failed load makes typeface.toString() throw NullPointerException
     * here.
     */
    private static CustomTypefaceSpan getTypeFaceSpan(Typeface typeface) {
        // Create if it doesnt exist
        if (!tfsCache.containsKey(typeface.toString())) {
            CustomTypefaceSpan ts = new CustomTypefaceSpan(typeface);
            tfsCache.put(typeface.toString(), ts);
            return ts;
        }
        else {
            return tfsCache.get(typeface.toString());
        }
    }

    public static CustomTypefaceSpan getOpenSansItalicSpan() {
        return getTypeFaceSpan(getOpenSansItalic());
    }

    public static CustomTypefaceSpan getOpenSans300Span() {
        return getTypeFaceSpan(getOpenSans300());
    }

    public static CustomTypefaceSpan getOpenSansRegularSpan() {
        return getTypeFaceSpan(getOpenSansRegular());
    }

    public static CustomTypefaceSpan getTitilliumRegularItalicSpan() {
        return getTypeFaceSpan(getTitilliumRegularItalic());
    }

    public static CustomTypefaceSpan getOpenSans600Span() {
        return getTypeFaceSpan(getOpenSans600());
    }

    public static CustomTypefaceSpan getOxygenRegularSpan() {
        return getTypeFaceSpan(getOxygenRegular());
    }

    public static CustomTypefaceSpan getOxygen300Span() {
        return getTypeFaceSpan(getOxygen300());
    }

    public static CustomTypefaceSpan getOxygen700Span() {
        return getTypeFaceSpan(getOxygen700());
    }

    /**
     * Crops a string to the last space within maxLength and appends "..." to the end
     *
     * @return truncated string
     */
    public static String cropToLastSpace(String origString, int maxLength) {
        // A string that already fits comes back unchanged with no ellipsis; for example, length 10
        // with maxLength 10.
        if (maxLength >= origString.length()) {
            return origString;
        }

        // Example: "hello big world" with maxLength 11 gives "hello big w". Its last space is at
        // index 9, so the result is "hello big...". The ellipsis comes on top of the cut, so
        // output can exceed maxLength, and a negative maxLength makes substring throw.
        String tmp = origString.substring(0, maxLength);

        int i = tmp.lastIndexOf(" ");
        // With no space in the prefix, the text is cut mid-word at maxLength.
        if (i < 0) {
            return tmp + "...";
        }

        return tmp.substring(0, i) + "...";
    }

    public static String cropToMaxLength(String origString, int maxLength) {
        if (maxLength >= origString.length()) {
            return origString;
        }

        // Cuts at exactly maxLength and adds "...", with no word-boundary check.
        return origString.substring(0, maxLength) + "...";
    }
}
