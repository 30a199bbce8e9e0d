package common.cache;

import common.ddf.DistributedList;

import java.util.EventObject;

/**
 * Tells cache listeners which data changed: the list of changed data of one synchronisation.
 */
public class CacheEvent extends EventObject {
	private static final long serialVersionUID = 1L;

	public CacheEvent(DistributedList changeDataList) {
		super(changeDataList);
	}

	public DistributedList getChangeDataList() {
		return (DistributedList) getSource();
	}
}
