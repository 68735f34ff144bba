package dk.melnetix.lib.infoobject.model;

/**
 * Implemented by model objects that keep the raw JSON they were parsed from.
 */
public interface JSONEncoding {
	public String getJsonString();
}
