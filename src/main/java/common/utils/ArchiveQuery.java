package common.utils;

/**
 * Read-only view of a GENERAL_ARCHIVE_QUERY message (query id, body length, body bytes), used to
 * log it.
 */
public class ArchiveQuery {
	private final int fQueryID;
	private final int fLength;

	public ArchiveQuery(ArmsMessage msg) {
		fQueryID = (Integer) msg.get(0);
		fLength = (Integer) msg.get(1);
	}

	@Override
	public String toString() {
		return "[GENERAL_ARCHIVE_QUERY] query:" + LogToken.getQueryIDToken(fQueryID) + " bytes:" + fLength;
	}
}
