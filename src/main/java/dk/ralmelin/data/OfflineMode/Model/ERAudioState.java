/*
 * Holds one book's audio playback state under three identifier strings, with a nested night-mode
 * and position record. Both objects serialize their public fields to JSON through Gson, and a new
 * instance starts with dirty set to true.
 */
package dk.ralmelin.data.OfflineMode.Model;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

public class ERAudioState
{
    /**
     * Inner class holding night mode and playback position, both starting at false and 0;
     * ERAudioState.toJson writes it as a nested JSON object.
     */
    public class EPubAudioState {
        public boolean nightmode = false;
        public int position = 0;

        public String toJson(){
            Gson gson = new GsonBuilder().create();
            return gson.toJson(this);
        }
    }

    public String mCvo;
    public String mIsbn;
    public String mPhid;
    public EPubAudioState ePubAudioState;
    public boolean dirty;

    public ERAudioState(String cvo, String isbn, String phid) {
        this.dirty = true;
        this.ePubAudioState = new EPubAudioState();
        this.mCvo = cvo;
        this.mIsbn = isbn;
        this.mPhid = phid;
    }

    public String toJson() {
        Gson gson = new GsonBuilder().create();
        return gson.toJson(this);
    }
}
