/*
 * Concrete VideoArchiveMap that passes its four arguments, including a raw Vector, unchanged to
 * the parent constructor.
 */
package melletra.nornera.snap.common;

import java.util.Vector;

import melletra.nornera.snap.api.VideoArchiveMap;

public class VideoArchiveMapImpl extends VideoArchiveMap {

    public VideoArchiveMapImpl(int eid, String sdt, String unit, Vector mi) {
        super(eid, sdt, unit, mi);
    }

}
