/*
 * Carries an entity ID and a stream key over a binary stream; the stream constructor reads back an
 * int and a modified-UTF string in the order writeTo writes them, and equality and hashing use
 * both fields.
 */
package common.utils;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Objects;

/**
 * Body of a STREAM_NOT_FOUND message: the entity and stream key that were asked for.
 */
public class StreamNotFound {
	private final int fEntityID;
	private final String fStreamKey;

	public StreamNotFound(int entityID, String streamKey) {
		fEntityID = entityID;
		fStreamKey = streamKey;
	}

	public StreamNotFound(DataInputStream in) throws IOException {
		this(in.readInt(), in.readUTF());
	}

	public void writeTo(DataOutputStream out) throws IOException {
		out.writeInt(fEntityID);
		// writeUTF puts a two-byte length first, so a key whose encoded form exceeds 65535 bytes
		// throws UTFDataFormatException.
		out.writeUTF(fStreamKey);
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof StreamNotFound && fEntityID == ((StreamNotFound) o).fEntityID
				&& fStreamKey.equals(((StreamNotFound) o).fStreamKey);
	}

	@Override
	public int hashCode() {
		return Objects.hash(fEntityID, fStreamKey);
	}

	@Override
	public String toString() {
		return "StreamNotFound eid:" + fEntityID + " key:" + fStreamKey;
	}
}
