/*
 * Plain Gson-mapped record for one playlist track; isDownloaded starts false.
 */
package dk.ralmelin.data.OfflineMode.Model;

public class EROfflineAudioPart {
    public int position;
    public int duration;
    public String src;
    public int sequence;
    public boolean isDownloaded = false;
}
