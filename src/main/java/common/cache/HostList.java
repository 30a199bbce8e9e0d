package common.cache;

import common.data.Host;
import common.ddf.CachedDataList;

/** Cached list of all {@link Host} items. */
public class HostList extends CachedDataList<Host> {

	public HostList() {
	}

	/** @return the host with the HID, or null */
	public Host getHost(long hid) {
		return (Host) get(String.valueOf(hid));
	}

	/** @return the HID of the host whose entity id is id (1 is the local host's record), or 0 */
	public long getHID(int id) {
		for (int i = 0; i < size(); i++) {
			Host h = elementAt(i);
			if (h.getEntityID() == id)
				return h.getHID();
		}
		return 0;
	}
}
