package common.utils;

import java.nio.ByteBuffer;

/**
 * Header of a non-JPEG (audio/video) frame in an IMAGE_RESULT buffer: frame counter (long),
 * time stamp (long), key-frame flag (byte), in this order at the start of the buffer.
 */
public class AVFrame {
	public static final int HEADER_SIZE = 17;

	private long fCounter = -1;
	private long fTimestamp;
	private boolean fKeyFrame;

	/** Reads the header; a buffer shorter than the header leaves the counter at -1. */
	public void readHeader(byte[] buf) {
		if (buf == null || buf.length < HEADER_SIZE)
			return;
		ByteBuffer bb = ByteBuffer.wrap(buf);
		fCounter = bb.getLong();
		fTimestamp = bb.getLong();
		fKeyFrame = bb.get() != 0;
	}

	public long getCounter() {
		return fCounter;
	}

	@Override
	public String toString() {
		return "cnt:" + fCounter + " stamp:" + fTimestamp + (fKeyFrame ? " KEY" : "");
	}
}
