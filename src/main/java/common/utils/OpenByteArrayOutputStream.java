package common.utils;

import java.io.ByteArrayOutputStream;

/**
 * A ByteArrayOutputStream that gives access to its internal buffer without copying it.
 * Only the first size() bytes of the buffer are valid.
 */
public class OpenByteArrayOutputStream extends ByteArrayOutputStream {

	public OpenByteArrayOutputStream(int size) {
		super(size);
	}

	/** @return the live buffer, not a copy */
	public byte[] getBuffer() {
		return buf;
	}
}
