package dk.melnetix.lib.utils;

/**
 * Base64 helpers with the flags and behaviour of android.util.Base64 (0 = DEFAULT, 2 = NO_WRAP),
 * to which they delegate.
 */
public class Base64 {

    public static byte[] encode(byte[] input, int flags) {
        return android.util.Base64.encode(input, flags);
    }

    public static String encodeToString(byte[] input, int flags) {
        return android.util.Base64.encodeToString(input, flags);
    }

    public static byte[] decode(String str, int flags) {
        return android.util.Base64.decode(str, flags);
    }
}
