package common.cache;

import common.data.Configuration;
import common.ddf.CachedDataList;

/** Cached list of all {@link Configuration} items. */
public class ConfigurationList extends CachedDataList<Configuration> {

	public ConfigurationList() {
	}
}
