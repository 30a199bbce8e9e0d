package common.cache;

import common.data.IODevice;
import common.ddf.CachedDataList;

/** Cached list of all {@link IODevice} items. */
public class IODeviceList extends CachedDataList<IODevice> {

	public IODeviceList() {
	}
}
