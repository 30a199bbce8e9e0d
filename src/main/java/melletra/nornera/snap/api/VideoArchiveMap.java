package melletra.nornera.snap.api;

import java.util.Vector;

/**
 * Class to store the description of the archived video content of a camera.
 **/
public class VideoArchiveMap {
    /**
     * Exposed as getCameraID.
     */
    protected int fEntityID;

    /** Start time of the archive map as a string in the form: YYYY-MM-DDThh:mm:ss.mmm(XMLSchema). */
    protected String fStartDateTime;

    /** Time unit of the indices in an archive map.
     * This is e.g. needed, to interpret slots in a bar-map. */
    protected String fUnit;

    /** Collection of defined <code>VideoArchiveMapItem</code> instances.
     * These store frame-recording infos for that time-frame. */
    protected Vector fMapItems;

    /**
     * Keeps the given Vector itself, not a copy, and getMapItems returns that same object.
     */
    protected VideoArchiveMap(int eid, String sdt, String unit, Vector mi) {
        fEntityID = eid;
        fStartDateTime = sdt;
        fUnit = unit;
        fMapItems = mi;
    }

    public int getCameraID() {
        return fEntityID;
    }

    public String getStartDateTime() {
        return fStartDateTime;
    }

    public String getUnit() {
        return fUnit;
    }

    public Vector getMapItems() {
        return fMapItems;
    }
}
