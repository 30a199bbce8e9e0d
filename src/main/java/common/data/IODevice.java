/*
 * Adds an IO device's name and address to the shared distributed-data record. Both strings are
 * written after the base fields, name first, and read back in that order.
 */
package common.data;

import common.ddf.DistributedData;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

/**
 * An IO device of a host; the key is its entity id (none while it is -1).
 */
public class IODevice extends DistributedData {
	private String fName = "";
	private String fAddress = "";


	public IODevice() {
		super(true);
	}

	@Override
	public String getKey() {
		// For example, entity id 5 gives the key "5", and setKey("5") sets that id back; a key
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
		checkWrite();
		fName = value;
	}

	public String getAddress() {
		return fAddress;
	}

	public void setAddress(String value) {
		// checkWrite comes before the assignment, so if it throws, the old address stays.
		checkWrite();
		fAddress = value;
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
		// readObject reads the name before the address; changing the order on only one side would
		// swap the two strings.
		out.writeUTF(fName);
		out.writeUTF(fAddress);
	}

	@Override
	public void readObject(DataInputStream in) throws IOException {
		super.readObject(in);
		fName = in.readUTF();
		fAddress = in.readUTF();
	}
}
