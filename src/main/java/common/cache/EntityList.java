package common.cache;

import common.data.Entity;
import common.ddf.CachedDataList;

/** Cached list of all {@link Entity} items. */
public class EntityList extends CachedDataList<Entity> {

	public EntityList() {
	}
}
