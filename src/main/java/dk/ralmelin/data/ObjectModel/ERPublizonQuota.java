/*
 * Builds loan and reservation counts from a JSON object with one section per source, each holding
 * a "data" object with integer "loans" and "reservations". The two sections are parsed
 * independently, so a broken ebook section leaves the audiobook counts intact.
 */
package dk.ralmelin.data.ObjectModel;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Loan and reservation counts for ebooks (the "ralmelin" section) and audiobooks (the "netlydbog"
 * section).
 */
public class ERPublizonQuota {

    private Integer mEbookLoans;
    private Integer mEbookReservations;
    private Integer mAudiobookLoans;
    private Integer mAudioReservations;

    public static ERPublizonQuota fromJson(JSONObject json) {
        ERPublizonQuota erPublizonQuota = new ERPublizonQuota();
        JSONObject data;
        // A missing section, a missing "data" object, or a missing or non-integer count throws
        // JSONException. The catch then sets both counts of that section to -1, overwriting any
        // loans value already read, so -1 marks an unreadable section.
        try {
            data = json.getJSONObject("ralmelin").getJSONObject("data");
            if (data != null) {
                erPublizonQuota.mEbookLoans = data.getInt("loans");
                erPublizonQuota.mEbookReservations = data.getInt("reservations");
            }
        } catch (JSONException e) {
            erPublizonQuota.mEbookLoans = -1;
            erPublizonQuota.mEbookReservations = -1;
        }

        try {
            data = json.getJSONObject("netlydbog").getJSONObject("data");
            if (data != null) {
                erPublizonQuota.mAudiobookLoans = data.getInt("loans");
                erPublizonQuota.mAudioReservations = data.getInt("reservations");
            }
        } catch (JSONException e) {
            erPublizonQuota.mAudiobookLoans = -1;
            erPublizonQuota.mAudioReservations = -1;
        }

        return erPublizonQuota;
    }

    public Integer getAudioReservations() {
        return mAudioReservations;
    }

    public Integer getEbookLoans() {
        return mEbookLoans;
    }

    public Integer getAudiobookLoans() {
        return mAudiobookLoans;
    }

    public Integer getEbookReservations() {
        return mEbookReservations;
    }
}
