package dk.melnetix.lib.infoobject.model;

/**
 * Geo location of an info object. Not parsed; used only as a list element type.
 */
public class InfoGalleryGeoLocation {
}
