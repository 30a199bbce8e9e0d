/*
 * Wraps one byte array under a soft reference, together with its size-class index and the times it
 * was last handed out and returned.
 */
package common.utils.objectpool;

import java.lang.ref.SoftReference;

public class ByteArrayContainer {

	private SoftReference<byte[]> fByteArray;
	/**
	 * -1 marks a container outside the pool's size classes.
	 */
	private int fSizeIndex;
	private int fSize;
	private int fReuseCount;

	private long fLastReleaseStamp;
	private long fLastAllocatedStamp;

	public ByteArrayContainer(int size, int sidx) {
		fSizeIndex = sidx;
		fSize = size;
		fByteArray = new SoftReference<byte[]>(new byte[size]);
		fLastAllocatedStamp = System.currentTimeMillis();
	}

	public byte[] getByteArray() {

		// If the collector cleared the array, a new zeroed one of the same size replaces it and
		// earlier contents are lost, so callers keep the returned array referenced while using it.
		byte[] buf = fByteArray.get();
		if (buf == null) {
			buf = new byte[fSize];
			fByteArray = new SoftReference<byte[]>(buf);
		}
		return buf;
	}

	public int getSizeIdx() {
		return fSizeIndex;
	}

	public void incrReuseCount() {
		fReuseCount++;
	}

	@Override
	public String toString() {
		return " BAC:" + hashCode() + " size:" + getByteArray().length + " idx:" + fSizeIndex + " ruc:" + fReuseCount;
	}

	public void allocated() {
		fLastAllocatedStamp = System.currentTimeMillis();
	}

	public void released() {
		fLastReleaseStamp = System.currentTimeMillis();
	}

	public long getLastReleaseStamp() {
		return fLastReleaseStamp;
	}

	public long getLastAllocatedStamp() {
		return fLastAllocatedStamp;
	}

}
