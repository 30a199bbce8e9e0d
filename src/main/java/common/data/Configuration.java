/*
 * Stores one name/value setting on top of the shared distributed-data record. Both strings are
 * serialized after the base fields, name first. setKey goes through setName, so changing the key
 * passes the same write check as any other write.
 */
package common.data;

import common.ddf.DistributedData;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

/**
 * A server setting: its name (the key) and value, for example SERVER_COMM_TIMEOUT in seconds.
 */
public class Configuration extends DistributedData {
	private String fName = "";
	private String fValue = "";


	public Configuration() {
		super(true);
	}

	@Override
	public String getKey() {
		// A new Configuration has the name "", so its key is null until a name is set.
		return fName.isEmpty() ? null : fName;
	}

	@Override
	public void setKey(String key) {
		setName(key);
	}

	public String getName() {
		return fName;
	}

	public void setName(String value) {
		checkWrite();
		fName = value;
	}

	public String getValue() {
		return fValue;
	}

	public void setValue(String value) {
		// checkWrite comes before the assignment, so if it throws, the old value stays.
		checkWrite();
		fValue = value;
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
		// readObject reads these in the same order, name then value; swapping one side would
		// exchange the two strings.
		super.writeObject(out);
		out.writeUTF(fName);
		out.writeUTF(fValue);
	}

	@Override
	public void readObject(DataInputStream in) throws IOException {
		super.readObject(in);
		fName = in.readUTF();
		fValue = in.readUTF();
	}
}
