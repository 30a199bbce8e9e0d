package common.data;

import common.ddf.Core;
import common.ddf.DistributedData;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

/**
 * An entity of the system tree; the key is its entity id (none while it is -1). A camera entity has a Camera with the same id; an entity of a NES node has the NES id and the base added to its original ids.
 */
public class Entity extends DistributedData {
	private String fName = "";
	private int fNESID;
	private int fNESEidBase;


	public Entity() {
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

	public String getName() {
		return fName;
	}

	public void setName(String value) {
		checkWrite();
		fName = value;
	}

	public int getNESID() {
		return fNESID;
	}

	public void setNESID(int value) {
		checkWrite();
		fNESID = value;
	}

	public int getNESEidBase() {
		return fNESEidBase;
	}

	public void setNESEidBase(int value) {
		checkWrite();
		fNESEidBase = value;
	}

	/** @return the camera with this entity's id, looked up in the cache, or null */
	public Camera getCamera() {
		return (Camera) Core.getCache().get(getHomeHID(), "Camera", getEntityID());
	}

	public boolean isCamera() {
		return getCamera() != null;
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
		out.writeInt(fNESID);
		out.writeInt(fNESEidBase);
	}

	@Override
	public void readObject(DataInputStream in) throws IOException {
		super.readObject(in);
		fName = in.readUTF();
		fNESID = in.readInt();
		fNESEidBase = in.readInt();
	}
}
