/*
 * A BufferedOutputStream whose buffer comes from ByteArrayCache, so the stream and its buffer can
 * be pooled and rebound to new targets.
 */
package common.utils.objectpool;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class ReusableBufferedOutputStream extends BufferedOutputStream {

	private long fLastAllocationStamp;
	private ByteArrayContainer fBAC;

	public ReusableBufferedOutputStream(OutputStream out, int size) {

		super(out);

		if (size <= 0) {
			throw new IllegalArgumentException("Buffer size <= 0");
		}

		allocateBuffer(size);
	}

	public void init(OutputStream os, int size) {
		releaseBuffer();
		allocateBuffer(size);
		// Resetting count drops any unflushed bytes left from the previous use.
		this.count = 0;
		this.out = os;
	}

	public void releaseBuffer() {
		if (fBAC != null) {
			ByteArrayCache.POOL.release(fBAC);
			fBAC = null;
			// Until init runs again buf is null, so the stream cannot be written.
			super.buf = null;
		}
	}

	private void allocateBuffer(int size) {
		fBAC = ByteArrayCache.POOL.allocate(size);
		super.buf = fBAC.getByteArray();
		fLastAllocationStamp = System.currentTimeMillis();
	}

	@Override
	public void close() throws IOException {
		try {
			flush();
		} finally {
			out.close();
		}
	}

	public byte[] getBuffer() {
		return buf;
	}

	public int getCount() {
		return count;
	}

	public int getSize() {
		return buf.length;
	}

	public long getLastAllocationStamp() {
		return fLastAllocationStamp;
	}

	public String getDetails() {
		return "RBOS: size: " + buf.length;
	}
}
