/*
 * Shares one pool of ReusableBufferedOutputStream objects so streams are handed out again instead
 * of rebuilt. allocate reuses the oldest pooled stream, rebinding it to the new target and size,
 * or builds one when the pool is empty; release hands the stream's buffer back to ByteArrayCache
 * and appends the stream. Purging and logging run only from allocate, at most once per ten
 * seconds.
 */
package common.utils.objectpool;

import common.utils.Log;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class BufferedOutputStreamCache {

	public static final BufferedOutputStreamCache POOL = new BufferedOutputStreamCache();
	private static final long CHECKING_PERIOD = 10000L;
	private static final long MAX_AGE = 60000L;

	private final List<ReusableBufferedOutputStream> fPool = new ArrayList<>();
	private long fLastCheckStamp = System.currentTimeMillis();
	private int fAllocated;
	private int fReused;
	private int fReleased;

	/**
	 * Holds this pool's lock while init or the constructor allocates from ByteArrayCache, so the
	 * two locks are always taken in that order.
	 */
	public synchronized ReusableBufferedOutputStream allocate(OutputStream os, int size) {

		ReusableBufferedOutputStream rbas = null;

		if (fPool.isEmpty()) {
			rbas = new ReusableBufferedOutputStream(os, size);
			fAllocated++;
		} else {
			rbas = fPool.remove(0);
			rbas.init(os, size);
			fReused++;
		}

		if (System.currentTimeMillis() - fLastCheckStamp > CHECKING_PERIOD) {
			fLastCheckStamp = System.currentTimeMillis();
			check();
		}
		return rbas;
	}

	public synchronized void release(ReusableBufferedOutputStream rbas) {
		fReleased++;
		rbas.releaseBuffer();
		fPool.add(rbas);
	}

	private void check() {

		long now = System.currentTimeMillis();
		int purgedItems = 0;

		for (Iterator<ReusableBufferedOutputStream> it = fPool.iterator(); it.hasNext();) {
			ReusableBufferedOutputStream rbos = it.next();
			// Age counts from the last allocation, not the release, so a stream allocated 70 s ago
			// and released 5 s ago is still purged.
			if (now - rbos.getLastAllocationStamp() > MAX_AGE) {
				rbos.releaseBuffer();
				purgedItems++;
				it.remove();
			}
		}

		log("all/reu/rel/purged: " + fAllocated + "/" + fReused + "/" + fReleased + "/" + purgedItems);
		// Counters restart after each log line, so every line covers one interval.
		fAllocated = 0;
		fReused = 0;
		fReleased = 0;

	}

	private void log(String txt) {
		Log.debug("BOSC: " + txt);
	}
}
