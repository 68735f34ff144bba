/*
 * Picasso transformation that turns a bitmap grey and then darkens it with a tiled overlay loaded
 * from a drawable resource. transform draws the source through a zero-saturation colour filter
 * into a new bitmap of the same size and config. It then paints the overlay across the whole
 * canvas in DARKEN mode and recycles both inputs before returning the result.
 */
package dk.ralmelin.helper;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Shader;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Transformation;

import dk.ralmelin.R;

import java.io.IOException;

/**
 * Implementation of Transformation interface for Picasso
 */
public class GreyscaleTransformation implements Transformation {

    private final Picasso picasso;

    public GreyscaleTransformation(Picasso picasso) {
        this.picasso = picasso;
    }

    @Override
    public Bitmap transform(Bitmap source) {

        final Bitmap output = Bitmap.createBitmap(source.getWidth(), source.getHeight(), source.getConfig());

        Bitmap transparentBitmap;
        try {
            // get() loads synchronously, so this transformation must run off the main thread. A
            // failed load aborts it with a RuntimeException.
            transparentBitmap = picasso.load(R.drawable.transparent).get();
        } catch (IOException e) {
            throw new RuntimeException("Failed to apply transformation! Missing resource.");
        }
        // REPEAT on both axes tiles the overlay, so it covers outputs larger than the drawable.
        BitmapShader transparentBitmapShader = new BitmapShader(transparentBitmap, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);

        // draw src into dst
        final ColorMatrix colorMatrix = new ColorMatrix();
        // Saturation 0 reduces every pixel to a weighted grey of its red, green and blue.
        colorMatrix.setSaturation(0);
        final ColorMatrixColorFilter filter = new ColorMatrixColorFilter(colorMatrix);

        final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColorFilter(filter);

        final Canvas canvas = new Canvas(output);
        canvas.drawBitmap(source, 0, 0, paint);

        // draw transparent bitmap into dst
        paint.setColorFilter(null);
        paint.setShader(transparentBitmapShader);
        // DARKEN keeps roughly the darker of the grey image and the overlay at each pixel, so the
        // overlay can only darken the result.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DARKEN));
        canvas.drawRect(0, 0, canvas.getWidth(), canvas.getHeight(), paint);

        // Picasso expects a transformation that returns a new bitmap to recycle the source; the
        // overlay is recycled because only this call uses it.
        source.recycle();
        transparentBitmap.recycle();
        return output;
    }

    @Override
    public String key() {
        // Picasso builds its cache key from this string, so it must differ from other
        // transformations' keys.
        return "grayscaleTransformation()";
    }
}
