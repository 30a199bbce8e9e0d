package melletra.nornera.snap.common;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public abstract class ChannelObject {
	private int fStreamID;
	
	public ChannelObject() {
		// The stream ID stays -1 until it is set or read.
		fStreamID = -1;
	}

	/**
	 * Get the streamID for this channel object
	 * @return The streamID
	 */
	public int getStreamID() {
		return fStreamID;
	}
	/**
	 * Set the streamID for this channel object
	 * @param streamID The streamID
	 */
	public void setStreamID(int streamID) {
		fStreamID = streamID;
	}
	
	/**
	 * Write this object to the specified data output stream
	 * @param out	The data output stream
	 * @throws IOException	In case there's a problem with the data output stream
	 */
	public void writeObject(DataOutputStream out) throws IOException {
		// The stream ID is written first; readObject must read fields back in the same order that
		// writeObject writes them.
		out.writeInt(fStreamID);
	}

	/**
	 * Read an object from the specified data input stream
	 * @param in	The data input stream
	 * @throws IOException	In case there's a problem reading from the data input stream
	 */
	public void readObject(DataInputStream in) throws IOException {
		fStreamID = in.readInt();
	}
}
