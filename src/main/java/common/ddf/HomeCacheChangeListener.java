/*
 * Callback for a cache event affecting a distributed list within a transaction.
 */
package common.ddf;

import common.cache.CacheEvent;

public interface HomeCacheChangeListener {

  void handleHomeCacheChangeEvent(CacheEvent event, DistributedList list, Transaction tr);

}
