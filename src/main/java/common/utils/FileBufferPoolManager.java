package common.utils;

/**
 * A fixed number of reusable buffers for FILE_TRANSFER messages. A message takes a free buffer
 * while it is received; the consumer releases it when it is done.
 */
public class FileBufferPoolManager {
	private final FileBuffer[] fBuffers;

	public FileBufferPoolManager(int count) {
		fBuffers = new FileBuffer[count];
		for (int i = 0; i < count; i++) {
			fBuffers[i] = new FileBuffer();
		}
	}

	/** @return a buffer marked as used, or null if all are in use */
	public synchronized FileBuffer getFreeBuffer() {
		for (FileBuffer fb : fBuffers) {
			if (!fb.fInUse) {
				fb.fInUse = true;
				return fb;
			}
		}
		return null;
	}

	public static class FileBuffer {
		private volatile boolean fInUse;
		private int fSessionID;
		private int fMode;
		private int fSize;
		private byte[] fBuffer = new byte[0];

		public void setSessionID(int id) {
			fSessionID = id;
		}

		public int getSessionID() {
			return fSessionID;
		}

		public void setMode(int mode) {
			fMode = mode;
		}

		public int getMode() {
			return fMode;
		}

		public void setSize(int size) {
			fSize = size;
		}

		public int getSize() {
			return fSize;
		}

		/** @return the buffer, grown to hold at least size bytes */
		public byte[] getBuffer(int size) {
			if (fBuffer.length < size) {
				fBuffer = new byte[size];
			}
			return fBuffer;
		}

		public void release() {
			synchronized (this) {
				fInUse = false;
			}
		}
	}
}
