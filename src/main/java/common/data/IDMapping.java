package common.data;

import common.ddf.DistributedData;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

/**
 * Maps an id of one kind (IO device, external device) that another host (the exporter) gave to
 * the local id of the same object. The key is the kind and the local id, as
 * {@link common.cache.IDMappingList#get(IDType, int)} looks it up.
 */
public class IDMapping extends DistributedData {
	private IDType fIDType;
	private int fLocalID;
	private int fRemoteID;
	private long fExporterHID;

	public IDMapping() {
		super(true);
	}

	public static String createKey(IDType idType, int localID) {
		return idType.name() + "-" + localID;
	}

	@Override
	public String getKey() {
		return fIDType == null ? null : createKey(fIDType, fLocalID);
	}

	@Override
	public void setKey(String key) {
		int dash = key.lastIndexOf('-');
		setIDType(IDType.valueOf(key.substring(0, dash)));
		setLocalID(Integer.parseInt(key.substring(dash + 1)));
	}

	public IDType getIDType() {
		return fIDType;
	}

	public void setIDType(IDType value) {
		checkWrite();
		fIDType = value;
	}

	public int getLocalID() {
		return fLocalID;
	}

	public void setLocalID(int value) {
		checkWrite();
		fLocalID = value;
	}

	public int getRemoteID() {
		return fRemoteID;
	}

	public void setRemoteID(int value) {
		checkWrite();
		fRemoteID = value;
	}

	public long getExporterHID() {
		return fExporterHID;
	}

	public void setExporterHID(long value) {
		checkWrite();
		fExporterHID = value;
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
		out.writeUTF(fIDType == null ? "" : fIDType.name());
		out.writeInt(fLocalID);
		out.writeInt(fRemoteID);
		out.writeLong(fExporterHID);
	}

	@Override
	public void readObject(DataInputStream in) throws IOException {
		super.readObject(in);
		String type = in.readUTF();
		fIDType = type.isEmpty() ? null : IDType.valueOf(type);
		fLocalID = in.readInt();
		fRemoteID = in.readInt();
		fExporterHID = in.readLong();
	}
}
