package common.cache;

import common.data.IDMapping;
import common.ddf.CachedDataList;
import common.data.IDType;

/** Cached list of all {@link IDMapping} items. */
public class IDMappingList extends CachedDataList<IDMapping> {

	public IDMappingList() {
	}

	/** @return the mapping of the local id of that kind, or null */
	public IDMapping get(IDType idType, int localID) {
		return (IDMapping) get(IDMapping.createKey(idType, localID));
	}
}
