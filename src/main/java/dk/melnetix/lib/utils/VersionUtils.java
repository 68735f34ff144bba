/*
 * Holds process-wide version strings that callers set once and others read, e.g. the image cache's
 * User-Agent.
 */
package dk.melnetix.lib.utils;

public class VersionUtils {

    /**
     * These defaults remain until the setters run.
     */
    private static String version = "0.0.0";
    private static String versionNickName = "No nick";

    public static void setVersion(String v) {
        version = v;
    }

    public static void setVersionNickName(String name) {
        versionNickName = name;
    }

    public static String getVersion() {
        return version;
    }

    public static String getVersionNickName() {
        return versionNickName;
    }
}
