/*
 * Callback interface through which a listener receives each CacheEvent passed to it.
 */
package common.ddf;

import common.cache.CacheEvent;

public interface CacheEventListener {
	public void handleCacheEvent(CacheEvent evt);
}
