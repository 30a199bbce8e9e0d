/*
 * A distributed list whose contents are selected through a filter-key object of the contained
 * type. The key is created lazily from the list's data name with its last four characters dropped,
 * and it receives the list's home HID. load, getKey, setKey and getNextID all work through this
 * key. writeObject appends the key after the parent's data, behind a presence flag and its data
 * name, and readObject reads them back in that same order. markAsChanged builds a throwaway
 * instance of the contained type only to reach its database accessor.
 */
package common.ddf;

import common.utils.Log;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class CachedDataList<T extends Instantiable & Routable> extends DistributedList<T> {
	private String fContainedDataName = null;
	private DistributedData fFilterKeyData;
	private int fNextKey;

	public CachedDataList() {
	}

	public Result load() {
		log("Load started:");
		incrLogLevel();

		// A previously set or read key is reused; otherwise a new key of the contained type is
		// created and stored, so later calls see the same key.
		DistributedData key = getFilterKeyData();
		if (key == null) {
			key = createFilterKeyData();
		}

		incrLogLevel();
		key.log();
		decrLogLevel();

		Result res = super.load(key);

		decrLogLevel();
		return res;
	}

	private String getContainedDataName() {
		if (this.fContainedDataName == null) {
			String listName = this.getDataName();
			// The name is derived once and cached; for example, a list named "OrderList" (9
			// characters) yields "Order". Calling setContainedDataName beforehand overrides the
			// derivation, and a name shorter than four characters makes substring throw.
			this.fContainedDataName = listName.substring(0, listName.length() - 4);
		}
		return fContainedDataName;
	}

	public void setContainedDataName(String name) {
		this.fContainedDataName = name;
	}

	public DistributedData getFilterKeyData() {
		return fFilterKeyData;
	}

	private void setFilterKeyData(DistributedData key) {
		fFilterKeyData = key;
		// Copies the list's current home HID onto the key, so the key must be non-null here.
		fFilterKeyData.setHomeHID(getHomeHID());
	}

	@Override
	public String getKey() {
		// The list has no key of its own and reports its filter key's key, or null when no filter
		// key exists yet.
		if (fFilterKeyData != null) {
			return fFilterKeyData.getKey();
		}
		return null;
	}

	@Override
	public void setKey(String key) {
		// A null key is ignored and leaves any existing filter key unchanged, rather than creating
		// one.
		if (key == null) {
			return;
		}
		if (fFilterKeyData == null) {
			createFilterKeyData();
		}
		if (fFilterKeyData != null) {
			fFilterKeyData.setKey(key);
		}
	}

	public DistributedData createFilterKeyData() {
		DistributedData keyObject = (DistributedData) Core.instantiate(
				this.getContainedDataName());
		setFilterKeyData(keyObject);
		return this.getFilterKeyData();
	}

	@Override
	public void log() {
		log("FilterKey:");
		incrLogLevel();
		if (fFilterKeyData != null) {
			fFilterKeyData.log();
		} else {
			log("NO FILTER KEY!");
		}
		decrLogLevel();
		super.log();
	}

	@Override
	public void logFull() {
		log("FilterKey:");
		incrLogLevel();
		if (fFilterKeyData != null) {
			fFilterKeyData.log();
		} else {
			log("NO FILTER KEY!");
		}
		decrLogLevel();
		super.logFull();
	}

	@Override
	public void writeObject(DataOutputStream out) throws IOException {
		// The stream layout is the parent's data, a boolean, then the key's data name and body
		// only when the boolean is true; readObject must consume it in exactly this order.
		super.writeObject(out);
		if (fFilterKeyData != null) {
			if (fDebug)
				Log.debug("---writeObject:\n" + toString());
			out.writeBoolean(true);
			out.writeUTF(fFilterKeyData.getDataName());
			fFilterKeyData.writeObject(out);
		} else {
			out.writeBoolean(false);
		}
	}

	@Override
	@SuppressWarnings("unchecked")
	public void readObject(DataInputStream in) throws IOException {
		super.readObject(in);
		boolean rec = in.readBoolean();
		if (rec) {
			String filterKeyDataName = in.readUTF();
			// The data name written before the key lets the reader instantiate the right concrete
			// type before reading its fields.
			fFilterKeyData = (DistributedData) Core.instantiate(filterKeyDataName);
			fFilterKeyData.readObject(in);

			// The home HID is not part of the stream, so it is reapplied from this list after
			// reading.
			fFilterKeyData.setHomeHID(this.getHomeHID());

			if (fDebug)
				Log.debug("---readObject:\n" + toString());
		}
	}

	public int getNextID() {
		if (fFilterKeyData == null) {
			createFilterKeyData();
		}
		// ID generation is delegated to the filter key's database accessor; -1 signals that no
		// accessor exists.
		if (fFilterKeyData.getDBAccessor() != null) {
			return fFilterKeyData.getDBAccessor().getNextID(fFilterKeyData);
		} else {
			log("FATAL: no db accessor found for object " + fFilterKeyData.getDataName());
			return -1;
		}
	}

	/**
	 * fNextKey is an independent counter, separate from getNextID, carried over only through clone
	 * and setNextKey.
	 */
	public int getNextKey() {
		return fNextKey;
	}

	public void setNextKey(int key) {
		this.fNextKey = key;
	}

	@Override
	public DistributedData clone(Transaction tr) {
		DistributedData cloned = super.clone(tr);
		((CachedDataList) cloned).setNextKey(this.getNextKey());
		return cloned;
	}

	public boolean markAsChanged() {
		// instantiate a contained object to mark its table as changed
		DistributedData containedData = (DistributedData) Core.instantiate(
				this.getContainedDataName());
		// Returns true only when a contained instance exists and has a database accessor; every
		// other path logs the reason and returns false.
		if (containedData != null) {
			log("markAsChanged: " + containedData.getDataName());
			if (containedData.getDBAccessor() == null) {
				log("markAsChanged: no db accessor found for object " + containedData.getDataName());
				return false;
			}
			containedData.getDBAccessor().markAsChanged();
			return true;
		} else {
			log("markAsChanged: no " + this.getContainedDataName() + " object could be instantiated");
			return false;
		}
	}

	public int getChangePropagationOrder() {
		return 1000;
	}

	@Override
	public void convertToLocal(boolean ce) {
		// The filter key is converted before the list's own contents, in both directions.
		if (fFilterKeyData != null)
			fFilterKeyData.convertToLocal(ce);
		super.convertToLocal(ce);
	}

	@Override
	public void convertToRemote() {
		if (fFilterKeyData != null)
			fFilterKeyData.convertToRemote();
		super.convertToRemote();
	}
}
