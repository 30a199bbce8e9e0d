/*
 * Pools byte arrays in 16 KB size classes up to 2 MB, one Slot per class. allocate rounds a
 * request up to a whole chunk and reuses a released container from that class or up to nineteen
 * larger ones, otherwise it creates one; release stores containers under soft references. Larger
 * requests get exact-size containers that are never pooled. check, run from allocate at most every
 * ten seconds, purges containers idle over a minute and logs usage.
 */
package common.utils.objectpool;

import common.ddf.Core;
import common.utils.Log;

import java.lang.ref.SoftReference;
import java.util.List;
import java.util.Vector;

public class ByteArrayCache {

	public static final ByteArrayCache POOL = new ByteArrayCache();

	private static final int SHIFT = 14;
	private static final int BUFFER_CHUNK = 1 << SHIFT;
	private static final int BUFFER_SIZE_LIMIT = 2 * 1024 * 1024;
	private static final int MAX_LOOKUP_DISTANCE = 20;

	private static final long MAX_AGE = 60 * 1000;
	private static final long CHECKING_PERIOD = 10000L;

	private final Slot[] fPool;
	private long fLastCheckStamp;
	private long fRequestedBufferBytes; // for usage estimation
	private long fRealBufferBytes; // for usage estimation
	private long fAllocatedBytes; // for usage estimation
	private int fAllocated;
	private int fReused;
	private int fReleased;
	private int fSoftReferenceBroken;
	private int fAllocatedOutsideOfPool;
	private int fBiggestRequest = 0;

	public ByteArrayCache() {
		fPool = new Slot[BUFFER_SIZE_LIMIT / BUFFER_CHUNK];
		for (int i = 0; i < fPool.length; i++) {
			fPool[i] = new Slot();
		}
	}

	public synchronized ByteArrayContainer allocate(int size) {

		// Requests over 50 MB are logged with a stack trace and get null.
		if (size > 50 * 1024 * 1024) { // no more than 50 MBytes
			log("ERROR: Try to allocate " + size + " buffer at\n" + Core.getStackWithForcedCrash());
			return null;
		}

		if (size > fBiggestRequest)
			fBiggestRequest = size;

		ByteArrayContainer bac = null;

		if (size <= BUFFER_SIZE_LIMIT) {

			// Decrementing first keeps exact multiples in their own class: 16384 gives index 0 and
			// a 16384-byte array, while 20000 gives index 1 and 32768 bytes.
			size--;
			int startidx = size >> SHIFT;
			int maxIx = Math.min(fPool.length, startidx + MAX_LOOKUP_DISTANCE);

			for (int ix = startidx; bac == null && ix < maxIx; ix++) {
				// Scans from the tail, so the most recently released container is taken first;
				// entries whose referent was collected are dropped and counted on the way.
				for (int count = fPool[ix].fBACList.size(); count > 0; count--) {
					SoftReference<ByteArrayContainer> bacr = fPool[ix].fBACList.remove(count - 1);
					bac = bacr.get();
					bacr.clear();

					if (bac != null) {
						fReused++;
						break;
					} else
						fSoftReferenceBroken++;
				}
			}

			if (bac == null) {
				int asize = (startidx + 1) * BUFFER_CHUNK;
				fAllocated++;
				fAllocatedBytes += asize;
				bac = new ByteArrayContainer(asize, startidx);
				fPool[bac.getSizeIdx()].allocated++;
			} else {
				bac.allocated();
				// Statistics go to the container's own slot, which for a reuse can be larger than
				// startidx.
				fPool[bac.getSizeIdx()].reused++;
			}

		} else {
			// Sized exactly and indexed -1, so release never puts it back into a slot.
			bac = new ByteArrayContainer(size, -1);
			fAllocatedOutsideOfPool++;
		}

		fRequestedBufferBytes += size;
		fRealBufferBytes += bac.getByteArray().length;

		if (System.currentTimeMillis() - fLastCheckStamp > CHECKING_PERIOD) {
			fLastCheckStamp = System.currentTimeMillis();
			check();
		}

		return bac;

	}

	public synchronized void release(ByteArrayContainer bac) {
		fReleased++;
		bac.released();
		// Only containers with a size class are kept; others are left to the garbage collector.
		if (bac.getSizeIdx() >= 0) {
			fPool[bac.getSizeIdx()].released++;
			// The soft reference lets the collector reclaim idle buffers under memory pressure;
			// allocate counts such entries as broken.
			SoftReference<ByteArrayContainer> bacr = new SoftReference<ByteArrayContainer>(bac);
			fPool[bac.getSizeIdx()].fBACList.add(bacr);
		}
	}

	private void check() {

		log("=== CHECK ===");
		long purgedBytes = 0;
		long now = System.currentTimeMillis();
		int softReferenceBroken = 0;
		long age;

		for (int i = 0; i < fPool.length; i++) {

			List<SoftReference<ByteArrayContainer>> bcv = fPool[i].fBACList;
			ByteArrayContainer bac;

			int purgedItems = 0;
			softReferenceBroken = 0;
			// Releases append to the tail, so the head is the oldest entry; the loop stops at the
			// first one younger than a minute.
			while (!(bcv.isEmpty())) {
				bac = bcv.get(0).get();
				if (bac == null) {
					softReferenceBroken++;
					bcv.remove(0);
					continue;
				}
				age = now - bac.getLastReleaseStamp();
				if (age > MAX_AGE) {
					SoftReference<ByteArrayContainer> bacr = bcv.remove(0);
					bac = bacr.get();
					bacr.clear();
					if (bac != null) {
						purgedBytes += bac.getByteArray().length;
						purgedItems++;
					} else
						softReferenceBroken++;
				} else
					break;
			}

			if (!bcv.isEmpty()) {
				bac = bcv.get(0).get();
				if (bac != null)
					age = now - bac.getLastReleaseStamp();
				else
					age = -1;

				// Per-slot lines appear only for slots still holding entries; an age of -1 means
				// the head's referent is gone.
				log(" " + BUFFER_CHUNK * (i + 1) / 1024 + " kB " + bcv.size() + "#  " + age + " ms, " + "all/reu/rel/pur/sbr: "
						+ fPool[i].allocated + "/" + fPool[i].reused + "/" + fPool[i].released + "/" + purgedItems + "/"
						+ softReferenceBroken);
			}
			fPool[i].allocated = 0;
			fPool[i].reused = 0;
			fPool[i].released = 0;
		}

		// The usage percentage is requested bytes over real bytes, or -1 when nothing was
		// allocated this interval.
		log("all/reu/rel/srb/all+: " + fAllocated + "/" + fReused + "/" + fReleased + "/" + fSoftReferenceBroken + "/"
				+ fAllocatedOutsideOfPool + " MEM all:" + (fAllocatedBytes / 1024) + " kB" + " purge:" + (purgedBytes / 1024)
				+ " kB" + " u:" + (fRealBufferBytes > 0 ? fRequestedBufferBytes * 100 / fRealBufferBytes : -1) + " %"
				+ " top:" + (fBiggestRequest / 1024) + " kB");

		fAllocated = 0;
		fReused = 0;
		fAllocatedBytes = 0;
		fRequestedBufferBytes = 0;
		fRealBufferBytes = 0;
		fReleased = 0;
		fSoftReferenceBroken = 0;
		fAllocatedOutsideOfPool = 0;

	}

	protected void log(String txt) {
		if (Core.isServerSide()
				&& (Core.getServiceID() == 9 ||
					Core.getServiceID() == 8))
			Log.debug("BAC: " + txt);
	}

	/**
	 * Holds one size class's released containers plus per-interval counts of allocations, reuses
	 * and releases.
	 */
	private class Slot {

		private List<SoftReference<ByteArrayContainer>> fBACList;
		private int allocated;
		private int reused;
		private int released;

		public Slot() {
			fBACList = new Vector<SoftReference<ByteArrayContainer>>(100);
		}

	}
}
