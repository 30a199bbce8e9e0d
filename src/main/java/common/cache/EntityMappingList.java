package common.cache;

import common.data.EntityMapping;
import common.ddf.CachedDataList;

/** Cached list of all {@link EntityMapping} items. */
public class EntityMappingList extends CachedDataList<EntityMapping> {

	public EntityMappingList() {
	}
}
