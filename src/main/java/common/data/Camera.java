/*
 * Adds a camera name to the shared distributed-data record. The name is written after the base
 * fields and read back in the same order.
 */
package common.data;

import common.ddf.DistributedData;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

/**
 * A camera entity; the key is its entity id (none while it is -1).
 */
public class Camera extends DistributedData {
	private String fName = "";


	public Camera() {
		super(true);
	}

	@Override
	public String getKey() {
		// For example, entity id 42 gives the key "42", and setKey("42") sets that id back; a key
		// that is not a number makes parseInt throw NumberFormatException.
		return getEntityID() == -1 ? null : String.valueOf(getEntityID());
	}

	@Override
	public void setKey(String key) {
		setEntityID(Integer.parseInt(key));
	}

	public String getName() {
		return fName;
	}

	public void setName(String value) {
		// checkWrite runs before the assignment, so if it throws, the old name stays.
		checkWrite();
		fName = value;
	}

	@Override
	public Vector getChildren() {
		return null;
	}

	@Override
	public void resetChildren() {
	}

	@Override
	public void writeObject(DataOutputStream out) throws IOException {
		super.writeObject(out);
		out.writeUTF(fName);
	}

	@Override
	public void readObject(DataInputStream in) throws IOException {
		super.readObject(in);
		fName = in.readUTF();
	}
}
