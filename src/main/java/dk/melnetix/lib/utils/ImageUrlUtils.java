package dk.melnetix.lib.utils;

import android.content.Context;

import dk.melnetix.lib.config.MelnetixConfig;

import java.net.MalformedURLException;
import java.net.URL;

/**
 * Utility class for building new image urls using an image resizing web
 * service
 */
public class ImageUrlUtils {
    private static final String logTag = "ImageUrlUtils";

    /**
     * Passed as the mode argument and placed directly into the resize URL.
     */
    public static final String RESIZE_MODE_BOUNDING_BOX = "bb";
    public static final String RESIZE_MODE_CROP_EDGES = "crop";

    public static final String OUTPUT_TYPE_JPEG = "jpeg";
    public static final String OUTPUT_TYPE_PNG = "png";

    /**
     * Generates a url referencing an image resized through the image web
     * service.
     * 
     * @param url
     *            Original image url
     * @param width
     *            New width in pixels
     * @param height
     *            New height in pixels
     * @param mode
     *            Resize mode (use i.e.
     *            ImageUrlUtils.RESIZE_MODE_BOUNDING_BOX)
     * @param cropX
     *            x offset for cropping (-1 to disable)
     * @param cropY
     *            y offset for cropping (-1 to disable)
     * @param cropWidth
     *            width for cropping (-1 to disable)
     * @param cropHeight
     *            height for cropping (-1 to disable)
     * @param outputType
     *            Output format (use i.e.
     *            ImageUrlUtils.OUTPUT_TYPE_JPEG)
     * @return String containing a valid url for referencing the resized image
     * @throws MalformedURLException
     */
    public static String getResizedImageUrl(String url, int width, int height,
            String mode, int cropX, int cropY, int cropWidth, int cropHeight,
            String outputType, Context context) throws MalformedURLException {
        // A null url is reported through the declared checked exception rather than failing later
        // in getBytes.
        if (url == null) {
            throw new MalformedURLException("Supplied url is null");
        }

        // flag 2: encode without line wrapping
        String base64encodedUrl = new String(Base64.encode(url.getBytes(), android.util.Base64.NO_WRAP));

        // mode is appended with no separator and is followed by "&q=", so it becomes the first
        // query value after the configured base URL. Crop values of -1 are sent as "-1". getBytes
        // encodes the url with the platform default charset before Base64.
        return MelnetixConfig.getImagesWebServiceBaseUrl(context)
                + mode + "&q=8&e=http&u=" + base64encodedUrl + "&w=" + width
                + "&h=" + height + "&sx=" + cropX + "&sy=" + cropY + "&sw="
                + cropWidth + "&sh=" + cropHeight + "&o=" + outputType
                + "&a=" + MelnetixConfig.getMelnetixApiKey(context);
    }

    /**
     * Generates a url referencing an image resized through the image web
     * service.
     * 
     * No cropping is applied, and resulting image is JPEG.
     * 
     * @param url
     *            Original image url
     * @param width
     *            New width in pixels
     * @param height
     *            New height in pixels
     * @param resizeMode
     *            Resize mode (use i.e.
     *            ImageUrlUtils.RESIZE_MODE_BOUNDING_BOX)
     * @return String containing a valid url for referencing the resized image
     * @throws MalformedURLException
     */
    public static String getResizedImageUrl(String url, int width, int height,
            String resizeMode, Context context) throws MalformedURLException {
        // Passing -1 for all four crop values disables cropping. The output is fixed to JPEG.
        return getResizedImageUrl(url, width, height, resizeMode, -1, -1, -1,
                -1, OUTPUT_TYPE_JPEG, context);
    }

    /**
     * Generates a URL to use for retrieving a resized version of given url.
     * 
     * No cropping is applied.
     * 
     * @param url
     *            Original image url
     * @param width
     *            New width in pixels
     * @param height
     *            New height in pixels
     * @param resizeMode
     *            Resize mode (use i.e.
     *            ImageUrlUtils.RESIZE_MODE_BOUNDING_BOX)
     * @param outputType
     *            Output format (use i.e.
     *            ImageUrlUtils.OUTPUT_TYPE_JPEG)
     * @return String containing a valid url for referencing the resized image.
     * @throws MalformedURLException
     */
    public static String getResizedImageUrl(String url, int width, int height,
            String resizeMode, String outputType, Context context)
            throws MalformedURLException {
        // Same as the variant above, but the caller chooses the output type.
        return getResizedImageUrl(url, width, height, resizeMode, -1, -1, -1,
                -1, outputType, context);
    }

    /**
     * Generates a URL to use for retrieving a resized version of given url.
     * 
     * No cropping is applied.
     * 
     * @param url
     *            Original image
     * @param width
     *            New width in pixels
     * @param height
     *            New height in pixels
     * @param resizeMode
     *            Resize mode (use i.e.
     *            ImageUrlUtils.RESIZE_MODE_BOUNDING_BOX)
     * @param outputType
     *            Output format (use i.e.
     *            ImageUrlUtils.OUTPUT_TYPE_JPEG)
     * @return a valid url for referencing the resized image.
     * @throws MalformedURLException
     */
    public static URL getResizedImageUrl(URL url, int width, int height,
            String resizeMode, String outputType, Context context)
            throws MalformedURLException {
        // Converts to the string form and back. The resulting URL constructor throws
        // MalformedURLException if the configured base URL does not form a valid URL.
        return new URL(getResizedImageUrl(url.toExternalForm(), width, height,
                resizeMode, outputType, context));
    }

    /**
     * Generates a URL to use for retrieving a resized version of given url.
     * 
     * No cropping is applied, and output is JPEG.
     * 
     * @param url
     *            Original image
     * @param width
     *            New width in pixels
     * @param height
     *            New height in pixels
     * @param resizeMode
     *            Resize mode (use i.e.
     *            ImageUrlUtils.RESIZE_MODE_BOUNDING_BOX)
     * @return a valid url for referencing the resized image.
     * @throws MalformedURLException
     */
    public static URL getResizedImageUrl(URL url, int width, int height,
            String resizeMode, Context context) throws MalformedURLException {
        // Same round trip as above, with JPEG output and no cropping.
        return new URL(getResizedImageUrl(url.toExternalForm(), width, height,
                resizeMode, context));
    }
}
