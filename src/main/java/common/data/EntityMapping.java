package common.data;

import common.ddf.DistributedData;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

/**
 * Maps the entity id of an entity exported by another host (the exporter HID and its remote entity id) to the local entity id, which is the key (none while it is -1).
 */
public class EntityMapping extends DistributedData {
	private long fExporterHID;
	private int fRemoteEntityID;


	public EntityMapping() {
		super(true);
	}

	@Override
	public String getKey() {
		return getEntityID() == -1 ? null : String.valueOf(getEntityID());
	}

	@Override
	public void setKey(String key) {
		setEntityID(Integer.parseInt(key));
	}

	public long getExporterHID() {
		return fExporterHID;
	}

	public void setExporterHID(long value) {
		checkWrite();
		fExporterHID = value;
	}

	public int getRemoteEntityID() {
		return fRemoteEntityID;
	}

	public void setRemoteEntityID(int value) {
		checkWrite();
		fRemoteEntityID = value;
	}

	/** The caller's spelling of {@link #getRemoteEntityID()}. */
	public int getRemotelEntityID() {
		return fRemoteEntityID;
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
		out.writeLong(fExporterHID);
		out.writeInt(fRemoteEntityID);
	}

	@Override
	public void readObject(DataInputStream in) throws IOException {
		super.readObject(in);
		fExporterHID = in.readLong();
		fRemoteEntityID = in.readInt();
	}
}
