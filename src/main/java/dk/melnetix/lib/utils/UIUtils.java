package dk.melnetix.lib.utils;

import android.content.Context;
import android.content.res.Resources;
import android.util.TypedValue;

public class UIUtils {

    /**
     * -1 means the size has not been read yet. Both getter overloads share these fields, so the
     * first call fixes the value for the life of the process.
     */
    private static int screenWidth = -1;
    private static int screenHeight = -1;

    /**
     * This method converts dp unit to equivalent device specific value in pixels.
     *
     * @param dp A value in dp (Device independent pixels). It is used to convert dp to px.
     * @return int  A int value to represent px equivalent to dp depending on device density.
     */
    public static int dipToPx(int dp){
        Resources r = AppApplication.getAppContext().getResources();
        return (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, r.getDisplayMetrics());
    }

    /**
     * This method converts device specific pixels to density independent pixels.
     *
     * @param px A value in px (pixels), which we need to convert to dp.
     * @return float  A value in dp from device specific pixels.
     */
    public static float pxToDip(int px){
        Resources r = AppApplication.getAppContext().getResources();
        // densityDpi / 160 is the density factor. At 480 dpi that is 3, so 90 px gives 30 dp.
        // Float division keeps fractional results.
        return px/(r.getDisplayMetrics().densityDpi/160f);
    }

    /**
     * This method converts dp unit to equivalent device specific value in pixels.
     *
     * @param dp A value in dp (Device independent pixels). It is used to convert dp to px.
     * @return int  A int value to represent px equivalent to dp depending on device density.
     */
    // TODO: Replace the other dimension conversion code (to DP and PX) with these methods, pass in an application context to handle resources
    public static int dipToPx(Context appContext, int dp) {
        Resources r = appContext.getResources();
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                dp, r.getDisplayMetrics());
    }

    /**
     * This method converts device specific pixels to density independent pixels.
     *
     * @param px A value in px (pixels), which we need to convert to dp.
     * @return float  A value in dp from device specific pixels.
     */
    public static float pxToDip(Context appContext, int px) {
        Resources r = appContext.getResources();
        return px / (r.getDisplayMetrics().densityDpi / 160f);
    }

    public static int getScreenWidth() {
        if (screenWidth < 0) {
            screenWidth = AppApplication.getAppContext().getResources().getDisplayMetrics().widthPixels;
        }
        return screenWidth;
    }

    public static int getScreenHeight() {
        if (screenHeight < 0) {
            screenHeight = AppApplication.getAppContext().getResources().getDisplayMetrics().heightPixels;
        }
        return screenHeight;
    }

    /**
     * If either overload has already cached the width, appContext is never consulted.
     */
    public static int getScreenWidth(Context appContext) {
        if (screenWidth < 0) {
            screenWidth = appContext.getResources().getDisplayMetrics().widthPixels;
        }
        return screenWidth;
    }

    /**
     * If either overload has already cached the height, appContext is never consulted.
     */
    public static int getScreenHeight(Context appContext) {
        if (screenHeight < 0) {
            screenHeight = appContext.getResources().getDisplayMetrics().heightPixels;
        }
        return screenHeight;
    }
}
