/*
 * Holds the command, entity id, stream key and time of a channel message. It is built either from
 * values or from a stream. writeTo writes the four fields in the order the stream constructor
 * reads them. Equality and hashing both use all four fields.
 */
package common.utils;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Objects;

/**
 * Body of a CONTROL_CHANNEL message (after the channel id): what to do with the channel's stream.
 */
public class ControlChannel {
	private final int fCommand;
	private final int fEntityID;
	private final String fStreamKey;
	private final long fTime;

	public ControlChannel(int command, int entityID, String streamKey, long time) {
		fCommand = command;
		fEntityID = entityID;
		fStreamKey = streamKey;
		fTime = time;
	}

	public ControlChannel(DataInputStream in) throws IOException {
		// Java evaluates the arguments left to right, so the reads run int, int, UTF, long,
		// matching writeTo.
		this(in.readInt(), in.readInt(), in.readUTF(), in.readLong());
	}

	public void writeTo(DataOutputStream out) throws IOException {
		out.writeInt(fCommand);
		out.writeInt(fEntityID);
		out.writeUTF(fStreamKey);
		out.writeLong(fTime);
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof ControlChannel))
			return false;
		ControlChannel c = (ControlChannel) o;
		// All four fields must match. For example, two bodies that differ only in time are not
		// equal.
		return fCommand == c.fCommand && fEntityID == c.fEntityID && fStreamKey.equals(c.fStreamKey) && fTime == c.fTime;
	}

	@Override
	public int hashCode() {
		// This hashes the same four fields that equals compares, so equal objects get equal hashes
		// in hash-based collections.
		return Objects.hash(fCommand, fEntityID, fStreamKey, fTime);
	}

	@Override
	public String toString() {
		return "ControlChannel cmd:" + fCommand + " eid:" + fEntityID + " key:" + fStreamKey + " time:" + fTime;
	}
}
