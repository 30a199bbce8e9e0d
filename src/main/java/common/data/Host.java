/*
 * Describes a host by six fields on top of the shared distributed-data record. Every setter calls
 * checkWrite before changing its field. writeObject and readObject move the fields after the base
 * record in one fixed order.
 */
package common.data;

import common.ddf.DistributedData;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

/**
 * A server host: its HID (the key; a host with no HID has no key), name, address, cluster id, state bits and NNS group.
 */
public class Host extends DistributedData {
	private long fHID;
	private String fName = "";
	private String fAddress = "";
	private int fCID;
	private int fState;
	private String fNNSGroupName = "";


	public Host() {
		super(true);
	}

	@Override
	public String getKey() {
		// For example, HID 123456789012 gives the key "123456789012". HostList.getHost builds its
		// lookup key with String.valueOf in the same way, so the two match.
		return fHID == 0 ? null : String.valueOf(fHID);
	}

	@Override
	public void setKey(String key) {
		// Long.parseLong is used because HIDs are 64-bit; a key that is not a number or is out of
		// long range throws NumberFormatException.
		setHID(Long.parseLong(key));
	}

	public long getHID() {
		return fHID;
	}

	public void setHID(long value) {
		// checkWrite comes before the assignment, so if it throws, the old HID stays.
		checkWrite();
		fHID = value;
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
		checkWrite();
		fAddress = value;
	}

	public int getCID() {
		return fCID;
	}

	public void setCID(int value) {
		checkWrite();
		fCID = value;
	}

	public int getState() {
		return fState;
	}

	public void setState(int value) {
		checkWrite();
		fState = value;
	}

	public String getNNSGroupName() {
		return fNNSGroupName;
	}

	public void setNNSGroupName(String value) {
		checkWrite();
		fNNSGroupName = value;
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
		// The types go long, UTF, UTF, int, int, UTF. readObject must read the same types in the
		// same order, or every later field is misread.
		out.writeLong(fHID);
		// writeUTF throws UTFDataFormatException if a string's encoded form is longer than 65535
		// bytes.
		out.writeUTF(fName);
		out.writeUTF(fAddress);
		out.writeInt(fCID);
		out.writeInt(fState);
		out.writeUTF(fNNSGroupName);
	}

	@Override
	public void readObject(DataInputStream in) throws IOException {
		super.readObject(in);
		fHID = in.readLong();
		fName = in.readUTF();
		fAddress = in.readUTF();
		fCID = in.readInt();
		fState = in.readInt();
		fNNSGroupName = in.readUTF();
	}
}
