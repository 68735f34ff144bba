package dk.melnetix.lib.utils;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.support.annotation.NonNull;
import android.util.Log;
import android.widget.ImageView;

public class ImageUtils {
    private static final String logTag = "ImageUtils";

    public final static int MODE_CROP = 1;
    public final static int MODE_BOUNDING_BOX = 2;


    /**
     * Scales by the larger of the two ratios so the result covers the whole width x height box,
     * then trims the overflow evenly. For example, 400x200 into 100x100 uses scale max(0.25, 0.5)
     * = 0.5, giving 200x100, then crops 100 px horizontally. MODE_BOUNDING_BOX scales by the
     * smaller ratio instead, so the result fits inside the box (100x50 here) and nothing is cropped.
     */
    public static Bitmap resize(Bitmap originalBitmap, int width, int height, int mode) {
        Matrix matrix = new Matrix();

        float scaleX = width / (float)originalBitmap.getWidth();
        float scaleY = height / (float)originalBitmap.getHeight();
        float scale = mode == MODE_BOUNDING_BOX ? Math.min(scaleX, scaleY) : Math.max(scaleX, scaleY);

        matrix.postScale(scale, scale);

        // Scale so the target rect is fully covered, then crop the overflow evenly from both sides
        Bitmap resizedBitmap = Bitmap.createBitmap(originalBitmap, 0, 0, originalBitmap.getWidth(), originalBitmap.getHeight(), matrix, false);
        Log.d(logTag, "Created scaled (but probably too big) bitmap of size " + resizedBitmap.getWidth() + "x" + resizedBitmap.getHeight());

        if (resizedBitmap.getWidth() > width) {
            int cropPixels = resizedBitmap.getWidth() - width;
            Log.d(logTag, "Need to crop " + cropPixels + " pixels horizontally");
            // Halving truncates, so an odd overflow loses one extra pixel on the right: 101 px
            // means 50 left and 51 right.
            resizedBitmap = Bitmap.createBitmap(resizedBitmap, cropPixels / 2, 0, width, resizedBitmap.getHeight(), null, false);
        }

        if (resizedBitmap.getHeight() > height) {
            int cropPixels = resizedBitmap.getHeight() - height;
            Log.d(logTag, "Need to crop " + cropPixels + " pixels vertically");
            resizedBitmap = Bitmap.createBitmap(resizedBitmap, 0, cropPixels / 2, resizedBitmap.getWidth(), height, null, false);
        }

        System.gc();

        return resizedBitmap;
    }

    /**
     * Scales the drawable so its intrinsic width fills pixelWidth. The pivot at 0,0 keeps the top
     * edge fixed, so any overflow falls off the bottom. The view must already hold a drawable.
     */
    public static void topCrop(@NonNull ImageView imageView, int pixelWidth) {
        final float scale = (float) pixelWidth / (float) imageView.getDrawable().getIntrinsicWidth();
        final Matrix matrix = new Matrix();
        matrix.setScale(scale, scale, 0, 0);
        imageView.setImageMatrix(matrix);
        // The matrix above is used only while the scale type is MATRIX.
        imageView.setScaleType(ImageView.ScaleType.MATRIX);
    }

}
