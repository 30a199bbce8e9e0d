package common.cache;

import common.data.ExternalDevice;
import common.ddf.CachedDataList;

/** Cached list of all {@link ExternalDevice} items. */
public class ExternalDeviceList extends CachedDataList<ExternalDevice> {

	public ExternalDeviceList() {
	}
}
