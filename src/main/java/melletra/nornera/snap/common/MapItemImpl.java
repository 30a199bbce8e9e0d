/*
 * Concrete MapItem that only passes its two arguments to the parent constructor.
 */
package melletra.nornera.snap.common;

import melletra.nornera.snap.api.MapItem;

public class MapItemImpl extends MapItem {

    public MapItemImpl(int fc, String slots) {
        super(fc, slots);
    }

}
