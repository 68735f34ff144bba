package dk.melnetix.lib.utils;

import android.content.Context;
import android.content.res.AssetManager;
import android.os.Environment;
import android.os.StatFs;
import android.support.annotation.NonNull;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Helper functions for file manipulation and access. All static.
 *
 */
public class FileManager {

    /**
     * Class.toString prefixes "class ", so the tag reads "class dk.melnetix.lib.utils.FileManager".
     */
    private static final String TAG = FileManager.class.toString();

    /**
     * Reads a file from the assets into a string.
     *
     * @param fileName Path relative to the assets folder, eg. "products/p1"
     *                 Not the absolute path on the virtual file system.
     * @param context Some activity or application to access the assets from.
     * @return String. Empty string if the file could not be found.
     */
    @NonNull
    public static String readFileAsStringFromAssets(String fileName, Context context) {
        // On a read error, whatever was read so far is returned. The result is empty if the asset
        // could not be opened.
        ByteArrayOutputStream output = new ByteArrayOutputStream();

        try {
            BufferedInputStream buffer = new BufferedInputStream(
                    context.getAssets().open(fileName)
            );

            byte[] bytes = new byte[1024];
            int count;
            while ( (count = buffer.read(bytes, 0, bytes.length)) != -1) {
                // The bytes are decoded at the end, as a whole, with the platform default charset.
                output.write(bytes, 0, count);
            }
        }
        catch (IOException e) {
            Log.e(TAG, "Could not retrieve " + fileName +
                ", because: " + e.getMessage()
            );
        }

        return output.toString();
    }

    /**
     * File system access.
     *
     * DO NOT use this for retrieving files distributed as assets.
     * To retrieve asset files, use readFileAsStringFromAssets method.
     *
     * @param fileName Absolute path on the file system to the file to read
     * @return String.
     * @throws IOException if unable to read the file.
     */
    @NonNull
    public static String readFileAsString(String fileName) throws IOException
    {
        if (fileName == null) throw new IOException("File name is null.");

        BufferedReader reader = new BufferedReader(new FileReader(fileName));
        try {
            StringBuilder out = new StringBuilder();
            // readLine strips terminators and a "\n" is added after each line. Files with "\r\n"
            // therefore come back with "\n", and a last line without a terminator gains one.
            String line = reader.readLine();
            while (line != null) {
                out.append(line);
                out.append("\n");
                line = reader.readLine();
            }


            return out.toString();
        }
        finally {
            reader.close();
        }
    }

    /**
     * Overwrites an existing file from the start, since FileOutputStream is opened without append.
     * Failures are only logged, so the caller gets no signal.
     */
    public static void writeStringToFile(String content, String fileName) {
        try {
            File file = new File(fileName);

            if (!file.exists()) {
                boolean fileCreated = file.createNewFile();
                if (!fileCreated) throw new IOException("File does not exist and can not be created!");
            }

            FileOutputStream outputStream;

            outputStream = new FileOutputStream(file);

            OutputStreamWriter writer = new OutputStreamWriter(outputStream);

            writer.write(content);

            // The writer buffers encoded characters and must be closed before the stream, or the
            // tail of the content is lost.
            writer.close();
            outputStream.flush();
            outputStream.close();

        } catch (IOException e) {
            Log.e(TAG, "Could not write file " + fileName +
                " because " + e.toString());
        }
    }

    /**
     * Like writeStringToFile, this truncates an existing file, and errors are only logged.
     */
    public static void writeBytesToFile(byte[] bytes, String fileName) {
        try {
            File file = new File(fileName);
            if (!file.exists()) {
                boolean fileCreated = file.createNewFile();
                if (!fileCreated) throw new IOException("File does not exist and can not be created!");
            }

            FileOutputStream outputStream;

            outputStream = new FileOutputStream(file);

            outputStream.write(bytes);

            outputStream.flush();
            outputStream.close();
        } catch (IOException e) {
            Log.e(TAG, "Could not write file " + fileName +
                " because " + e.toString());
        }
    }

    public static void unpackZipFromAssets(String zipFile, String destination, AssetManager assetManager) {
        try {
            InputStream stream = assetManager.open(zipFile);
            unpackZipFromInputStream(stream,destination);
        } catch (IOException e) {
            Log.e(TAG, e.getMessage());
        }
    }
    private static void unpackZipFromInputStream(InputStream stream, String destination) {
        try  {
            ZipInputStream zipIn = new ZipInputStream(stream);
            ZipEntry fileInZip;

            byte[] buffer = new byte[1024];
            int count;

            // Every entry path passes entryFile before anything is written. An entry resolving
            // outside destination throws, which stops the remaining entries but leaves already
            // extracted files in place.
            while ((fileInZip = zipIn.getNextEntry()) != null) {
                if (fileInZip.isDirectory()) {
                    dirChecker(entryFile(destination,
                            destination + "/" + fileInZip.getName()).getPath());
                } else {
                    // UnZipFile
                    FileOutputStream fout = new FileOutputStream(entryFile(destination,
                            destination + "/" + fileInZip.getName()));
                    // Returns -1 at the end of the current entry, not of the whole archive.
                    while ((count = zipIn.read(buffer)) != -1) {
                        fout.write(buffer, 0, count);
                    }
                    zipIn.closeEntry();
                    fout.close();
                }

            }
            zipIn.close();
        } catch (IOException e) {
            Log.e(TAG, e.getMessage());
        }
    }

    /**
     * Canonical paths resolve ".." and symbolic links before the containment check. The prefix
     * carries a trailing separator, so with base "/data/out" the path "/data/output/x" is
     * rejected.
     */
    private static File entryFile(String destination, String path) throws IOException {
        String basePath = new File(destination).getCanonicalPath();
        String entryPath = new File(path).getCanonicalPath();
        String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
        if (!entryPath.equals(basePath) && !entryPath.startsWith(prefix)) {
            throw new IOException("Zip entry is outside of destination: " + path);
        }
        // Returns the path as given, which was just verified to resolve inside destination.
        return new File(path);
    }
    /**
     * If dir does not exist: Create dir at the given path.
     * If any intermediate directories do not exist, these will also be created.
     *
     * @param dirName absolute path of the directory to check
     * @return If creation was successful or in case directory already exists: true
     */
    public static boolean dirChecker(String dirName) {
        File f = new File(dirName);
        // isDirectory is tested first because mkdirs returns false when the directory already
        // exists. A regular file at the path yields false.
        return f.isDirectory() || f.mkdirs();
    }

    /**
     * Unpacks a zip file given a full path to an empty directory.
     *
     * @param zipFile absolute path to the zip archive
     * @param destination absolute path to directory where files will be unpacked
     * @return false if the zip file could not be found, otherwise true
     */
    public static boolean unpackZip(String zipFile, String destination) {
        // Only a missing zip file yields false. Errors while extracting are logged inside
        // unpackZipFromInputStream and still return true.
        try {
            dirChecker(destination);
            FileInputStream stream = new FileInputStream(zipFile);
            unpackZipFromInputStream(stream, destination);
        } catch (FileNotFoundException e) {
            Log.e(TAG, e.getMessage());
            return false;
        }
        return true;
    }

    /**
     * Reads until end of stream and decodes with the default charset. The caller owns and closes
     * the stream.
     */
    public static String readStream(BufferedInputStream stream) throws IOException {
        ByteArrayOutputStream sb =  new ByteArrayOutputStream();
        byte[] bytes = new byte[1024];
        int count;
        while ( (count = stream.read(bytes, 0, bytes.length)) != -1) {
            sb.write(bytes, 0, count);
        }
        return sb.toString();
    }

    /**
     * If file does not exist: Create file at absolute path with received name.
     *
     * @param fileName absolute path of the file to check
     * @return If a file at the requested position already exists: false
     *         If file is missing but could be created: true
     *         If file is missing but could not be created: false
     */

    public static boolean fileChecker(String fileName) {
        File file = new File(fileName);

        if (!file.exists()) {
            try {
                return file.createNewFile();
            } catch (IOException e) {
                Log.e(TAG, "Could not create file: " + fileName);
                Log.e(TAG, e.getMessage());
                return false;
            }
        }

        return false;
    }

    public static double getAvailableExternalDiskspace() {
        StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getPath());
        // Doubles keep the product from overflowing. 262,144 free blocks of 4096 bytes give
        // 1,073,741,824 bytes, which returns 1.0.
        double sdAvailSize = (double) stat.getAvailableBlocks()
                * (double) stat.getBlockSize();
        //One binary gigabyte equals 1,073,741,824 bytes.
        return sdAvailSize / 1073741824;
    }


    public static double getAvailableInternalDiskspace() {
        StatFs stat = new StatFs(Environment.getDataDirectory().getPath());
        double sdAvailSize = (double) stat.getBlockSize()
                * (double) stat.getAvailableBlocks();
        //One binary gigabyte equals 1,073,741,824 bytes.
        return sdAvailSize / 1073741824;
    }

    public static boolean fileExistsAtRelativePath(String relativePath, Context context) {
        // The base path always ends in "/", so relativePath is appended directly.
        File file = new File(getAbsoluteFilesPath(context) + relativePath);
        return file.exists() && !file.isDirectory();
    }

    public static boolean dirExistsAtRelativePath(String relativePath, Context context) {
        File directory = new File(getAbsoluteFilesPath(context) + relativePath);

        return directory.exists() && directory.isDirectory();
    }

    /**
     * Returns "/" when external storage is mounted but the context or its external files dir is
     * null. Without external storage the context must not be null.
     */
    public static String getAbsoluteFilesPath(Context context) {
        if (hasExternalStorage()) {
            if (context == null) return "/";

            if (context.getExternalFilesDir(null) == null) {
                return "/";
            }

            return context.getExternalFilesDir(null).getAbsolutePath() + "/";
        } else {
            return context.getFilesDir().getAbsolutePath() + "/";
        }
    }

    public static boolean hasExternalStorage() {
        return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
    }

    public static boolean deleteDirAtPath(String relativePath, Context context) {
        String absoluteDirPath = getAbsoluteFilesPath(context) + relativePath;
        return deleteDirAtAbsolutePath(absoluteDirPath);
    }

    public static boolean deleteDirAtAbsolutePath(String absoluteDirPath) {
        File file = new File(absoluteDirPath);

        // Also returns false when the path does not exist.
        if (!file.isDirectory()) {
            Log.e(TAG, "Could not delete: '" + file.getAbsolutePath() + "' is not a directory.");
            return false;
        }

        // listFiles returns null on an I/O error, as well as for a non-directory.
        if (file.listFiles() == null) {
            Log.e(TAG, "Could not delete: '" + file.getAbsolutePath() +
                    "'. listFiles returns null.");
            return false;
        }

        File[] files = file.listFiles();
        for (File f : files) {
            // Non-empty subdirectories recurse, and the recursion deletes the subdirectory itself.
            // Empty ones are deleted directly. Any child that survives leaves this directory
            // non-empty, so the final delete returns false.
            if (f.isDirectory() && f.list().length != 0) {
                // recursive call if directory is not empty
                deleteDirAtAbsolutePath(f.getAbsolutePath());
            } else {
                boolean isDeleted = f.delete();
                if (!isDeleted) {
                    Log.d(TAG, "Delete dir at path failed: " + f.getName());
                }
            }
        }

        // Now delete the current dir.
        return file.delete();
    }

    public static boolean deleteFileAtPath(String absoluteFilePath, Context context) {
        // The argument is joined onto the app files directory, so it is treated as relative to it.
        // delete returns false when nothing exists there.
        File file = new File(getAbsoluteFilesPath(context) + "/" + absoluteFilePath);

        boolean isDeleted = file.delete();

        if (isDeleted) return true;

        Log.d(TAG, "Delete file at path failed: " + file.getName());
        return false;
    }
}
