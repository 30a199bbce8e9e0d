package common.data;

import common.ddf.Core;
import common.ddf.DistributedData;
import common.ddf.HidPath;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

/**
 * One edge of the entity tree: the entity (child id, the key; none while it is 0) below its parent. An entry mounted
 * from another host records the hosts it came through in its mount path, whose target is its
 * home HID.
 */
public class EntityTopology extends DistributedData {
	private int fParentID;
	private int fChildID;
	private HidPath fMountPath;

	public EntityTopology() {
		super(true);
	}

	@Override
	public String getKey() {
		return fChildID == 0 ? null : String.valueOf(fChildID);
	}

	@Override
	public void setKey(String key) {
		setChildID(Integer.parseInt(key));
	}

	public int getParentID() {
		return fParentID;
	}

	public void setParentID(int value) {
		checkWrite();
		fParentID = value;
	}

	public int getChildID() {
		return fChildID;
	}

	public void setChildID(int value) {
		checkWrite();
		fChildID = value;
	}

	/** @return the child entity, looked up in the cache of this entry's home host, or null */
	public Entity getEntity() {
		return (Entity) Core.getCache().get(getHomeHID(), "Entity", fChildID);
	}

	public HidPath getMountPath() {
		return fMountPath;
	}

	/** Records that this entry is mounted through the host; the path starts at the home HID. */
	public void addMountPointHID(long hid) {
		if (fMountPath == null) {
			fMountPath = new HidPath();
			fMountPath.addHid(getHomeHID());
		}
		if (!fMountPath.contains(hid))
			fMountPath.addHid(hid);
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
		out.writeInt(fParentID);
		out.writeInt(fChildID);
		out.writeBoolean(fMountPath != null);
		if (fMountPath != null)
			fMountPath.writeObject(out);
	}

	@Override
	public void readObject(DataInputStream in) throws IOException {
		super.readObject(in);
		fParentID = in.readInt();
		fChildID = in.readInt();
		if (in.readBoolean()) {
			fMountPath = new HidPath();
			fMountPath.readObject(in);
		} else {
			fMountPath = null;
		}
	}
}
