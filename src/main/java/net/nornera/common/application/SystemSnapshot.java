package net.nornera.common.application;

import java.util.Collections;
import java.util.Map;

import org.eclipse.jdt.annotation.NonNullByDefault;

/**
 * State of the system at one moment: when it was taken and the known hosts (HID to name).
 */
@NonNullByDefault
public class SystemSnapshot {
	private final long fTimestamp;
	private final Map<Long, String> fHosts;

	public SystemSnapshot(long timestamp, Map<Long, String> hosts) {
		fTimestamp = timestamp;
		fHosts = Collections.unmodifiableMap(hosts);
	}

	public long getTimestamp() {
		return fTimestamp;
	}

	public Map<Long, String> getHosts() {
		return fHosts;
	}
}
