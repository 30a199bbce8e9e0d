/*
 * Builds a SystemSnapshot stamped with the current wall-clock time, whose host map is copied from
 * the cache's host list, keyed by HID and kept in list order.
 */
package net.nornera.common.ruleengine;

import common.cache.HostList;
import common.data.Host;
import common.ddf.Core;

import java.util.LinkedHashMap;
import java.util.Map;

import net.nornera.common.application.SystemSnapshot;
import net.nornera.common.application.SystemSnapshotProvider;

/**
 * Takes the system snapshot from what the ddf cache holds now; it loads nothing.
 */
public class CacheBasedSystemSnapshotProvider implements SystemSnapshotProvider {

	@Override
	public SystemSnapshot getSystemSnapshot() {
		Map<Long, String> hosts = new LinkedHashMap<>();
		// With no cache, or no host list in it yet, the snapshot has an empty host map instead of
		// failing.
		HostList hl = Core.getCache() == null ? null : Core.getCache().getHostListDontLoad();
		if (hl != null) {
			for (Host h : hl.elements()) {
				hosts.put(h.getHID(), h.getName());
			}
		}
		return new SystemSnapshot(System.currentTimeMillis(), hosts);
	}
}
