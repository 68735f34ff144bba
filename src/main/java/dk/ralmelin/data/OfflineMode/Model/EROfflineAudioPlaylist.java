/*
 * Holds an offline audio playlist (tracks, total duration, expiry text) and stores it encrypted in
 * the app's private SharedPreferences. persist turns the object into JSON and encrypts it with
 * AES/CBC using the key bytes in mDroids and an IV generated by the cipher. persistToDisk then
 * writes the ciphertext and the IV as Base64 strings under keys ending in the cvo. loadFromDisk
 * reverses the path: it reads both entries, decrypts them with decryptJson and parses the JSON
 * back. Caught exceptions are logged, and they end in nothing being written or in a null result
 * rather than reaching the caller.
 */
package dk.ralmelin.data.OfflineMode.Model;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import dk.ralmelin.helper.DateHelper;
import dk.melnetix.lib.utils.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.util.Date;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * EROfflineAudioPlaylist class holds the offline playlist
 *
 * Instances can be converted to and from JSON
 */
public class EROfflineAudioPlaylist
{
    /**
     * Class.toString() puts "class " before the fully qualified name, so log lines carry that tag.
     */
    private static final String TAG = EROfflineAudioPlaylist.class.toString();

    /**
     * Preference-key prefixes; appending the cvo gives each book its own ciphertext entry and IV
     * entry.
     */
    private static final String mPrefKey = "dk.ralmelin.playlist.";
    private static final String mIvKey = "dk.ralmelin.playlist.iv.";
    /**
     * Serves both as the Cipher transformation and as the SecretKeySpec algorithm name; persist
     * and decryptJson must use the same value.
     */
    private static String mALGORITHM = "AES/CBC/PKCS7Padding";
    /**
     * Key bytes, decoded once when the class loads; persist and decryptJson both build their key
     * from them, so changing them leaves playlists stored earlier impossible to decrypt.
     */
    private static byte[] mDroids = Base64.decode("H7rmc3RJ9HI2HtXnZhhcz6DA3/gyYek1DQRmYwtPfOI=", 0);

    public EROfflineAudioPart[] tracks;
    public int duration;
    /**
     * Kept as text and parsed only on demand by getExpireDateAsDate.
     */
    public String expiredate;

    /**
     * Get the expire date parsed to Java date
     * @return expiredate as Date
     * @throws ParseException
     */
    public Date getExpireDateAsDate() throws ParseException {
        // DateHelper tries several patterns, from millisecond precision down to a bare date, and
        // throws ParseException only when the bare-date pattern fails too.
        return DateHelper.parseDate(expiredate);
    }

    /**
     * Convert JSON to offlineAudioPlaylist
     * @return offlineAudioPlaylist
     */
    public static EROfflineAudioPlaylist fromJSON(String json) {

        Gson gson = new GsonBuilder().create();
        return gson.fromJson(json , EROfflineAudioPlaylist.class);
    }

    /**
     * Convert this object to JSON string
     * @return JSON string
     */
    public String toJSON() {
        Gson gson = new GsonBuilder().create();
        return gson.toJson(this);
    }

    /**
     * Persist playlist for offline use
     */
    public void persist(Context ctx, String cvo) {
        // Make JSON
        String json = this.toJSON();

        // Make key
        SecretKeySpec key = new SecretKeySpec(mDroids, mALGORITHM);

        // Create cipher
        Cipher cipher;
        try {
            cipher = Cipher.getInstance(mALGORITHM);
            // Initialising CBC encryption without an IV makes the provider generate a random one,
            // which getIV returns; it has to be stored because decryption needs the same IV.
            cipher.init(Cipher.ENCRYPT_MODE, key);

            // Get generated IV
            byte[] iv = cipher.getIV();

            // Create streams
            ByteArrayOutputStream baos  = new ByteArrayOutputStream();
            // json.getBytes() here and baos.toString() in decryptJson both use the platform
            // default charset, so the two must stay paired.
            CipherOutputStream encrypted = new CipherOutputStream(baos, cipher);

            // Encrypt
            encrypted.write(json.getBytes());
            encrypted.flush();
            // Closing the stream finishes the cipher and writes the final padded block; reading
            // baos before this would drop that block.
            encrypted.close();

            // Persist to disk
            this.persistToDisk(ctx, cvo, baos.toByteArray(), iv);
        } catch (NoSuchAlgorithmException e1) {
            // persistToDisk is the last step in the try, so on any caught exception nothing is
            // stored, and the caller is not told.
            Log.e(TAG, e1.toString() + ": " + e1.getMessage());
        } catch (NoSuchPaddingException e2) {
            Log.e(TAG, e2.toString() + ": " + e2.getMessage());
        } catch (InvalidKeyException e3) {
            Log.e(TAG, e3.toString() + ": " + e3.getMessage());
        } catch (IOException e4) {
            Log.e(TAG, e4.toString() + ": " + e4.getMessage());
        }
    }

    /**
     * Writes into the private "offlineAudioPlaylist" preferences file and overwrites any earlier
     * entries for the same cvo. apply updates the in-memory values at once and writes to disk in
     * the background.
     */
    private void persistToDisk(Context ctx, String cvo, byte[] data, byte[] iv) {
        SharedPreferences prefs = ctx.getSharedPreferences("offlineAudioPlaylist", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();

        String p = Base64.encodeToString(data, 0);
        String i = Base64.encodeToString(iv, 0);

        editor.putString(mPrefKey + cvo, p);
        editor.putString(mIvKey + cvo, i);
        editor.apply();
    }

    /**
     * Load playlist from offline storage
     *
     * @param cvo for the book
     * @return playlist object
     */
    public static EROfflineAudioPlaylist loadFromDisk(Context ctx, String cvo) {
        // Has to open the same preferences file name that persistToDisk writes to.
        SharedPreferences prefs = ctx.getSharedPreferences("offlineAudioPlaylist", Context.MODE_PRIVATE);

        String p = prefs.getString(mPrefKey + cvo, null);
        String i = prefs.getString(mIvKey + cvo, null);
        // Both the ciphertext and the IV must be present; if either is missing, for example
        // because nothing was ever persisted for this cvo, the method returns null without
        // decrypting.
        if(p != null && i != null) {
            byte[] iv = Base64.decode(i, 0);
            String json = decryptJson(Base64.decode(p, 0), iv);

            // Could not get decrypted json
            if(json == null) {
                Log.e(TAG, "Decryption failed: could not load playlist");
                return null;
            }

            return EROfflineAudioPlaylist.fromJSON(json);
        }

        return null;
    }

    private static String decryptJson(byte[] cipherData, byte[] iv){

        SecretKeySpec key = new SecretKeySpec(mDroids, mALGORITHM);

        Cipher cipher;
        try {
            cipher = Cipher.getInstance(mALGORITHM);
            // The stored IV is passed in explicitly; CBC decryption with a different IV corrupts
            // the first block.
            cipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(iv));

            ByteArrayOutputStream baos  = new ByteArrayOutputStream();
            ByteArrayInputStream bais = new ByteArrayInputStream(cipherData);

            CipherInputStream cis = new CipherInputStream(bais, cipher);

            // Copies whatever byte count each read returns, so short reads are handled, and stops
            // when read returns -1 at end of stream.
            byte[] buffer = new byte[1024];
            int i = cis.read(buffer);
            while (i != -1) {
                baos.write(buffer, 0 , i);
                i = cis.read(buffer);
            }

            baos.flush();
            baos.close();
            bais.close();

            return baos.toString();
        } catch (NoSuchAlgorithmException e1) {
            // Every caught exception is logged and falls through to return null, which
            // loadFromDisk reports as a decryption failure.
            Log.e(TAG, e1.toString() + ": " + e1.getMessage());
        } catch (NoSuchPaddingException e2) {
            Log.e(TAG, e2.toString() + ": " + e2.getMessage());
        } catch (InvalidKeyException e3) {
            Log.e(TAG, e3.toString() + ": " + e3.getMessage());
        } catch (IOException e4) {
            Log.e(TAG, e4.toString() + ": " + e4.getMessage());
        } catch (InvalidAlgorithmParameterException e5) {
            Log.e(TAG, e5.toString() + ": " + e5.getMessage());
        }

        return null;
    }
}
