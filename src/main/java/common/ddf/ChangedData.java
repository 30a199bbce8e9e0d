/*
 * Describes one distributed change as optional old and new object snapshots plus optional lists of
 * deleted entries, inserted entries and modified pairs. A null part means that part is absent, and
 * the *Happend queries just test these fields for null. writeObject emits the five parts in a
 * fixed order, each behind a boolean flag. Old and new objects are also prefixed by their data
 * name so readObject can rebuild them through Core.instantiate, while the lists are rebuilt
 * through Core.newDistributedList. convertToLocal and convertToRemote forward to each part that is
 * present.
 */
package common.ddf;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class ChangedData extends Instantiable implements Routable {
	private DistributedData fOldData;
	private DistributedData fNewData;
	private DistributedList fDeletedData;
	private DistributedList fInsertedData;
	private DistributedList<DataPair> fModifiedDataPair;

	public ChangedData() {
	}

	/**
	 * Any argument may be null to mark that part of the change as absent.
	 */
	public ChangedData(DistributedData od, DistributedData nd, DistributedList dd,
			DistributedList id, DistributedList<DataPair> mdp) {
		this.fOldData = od;
		this.fNewData = nd;
		this.fDeletedData = dd;
		this.fInsertedData = id;
		this.fModifiedDataPair = mdp;
	}

	public DistributedData getOldData() {
		return fOldData;
	}

	public DistributedData getNewData() {
		return fNewData;
	}

	public DistributedList getDeletedList() {
		return fDeletedData;
	}

	public DistributedList getInsertedList() {
		return this.fInsertedData;
	}

	public DistributedList<DataPair> getModifiedDataPairList() {
		return fModifiedDataPair;
	}

	@Override
	public void log() {
		this.log(this.toString());
	}

	@Override
	public String toString() {
		String result = "ChangedData:\n";
		if (fOldData != null) {
			result += "Old data: " + fOldData + "\n";
		} else {
			result += "No old data!\n";
		}
		if (fNewData != null) {
			result += "New data: " + fNewData + "\n";
		} else {
			result += "No New data!\n";
		}

		if (fDeletedData != null) {
			// Each list part adds its record count followed by the list's own string form.
			result += "Deleted: " + fDeletedData.size() + " records\n" + fDeletedData;
		}

		if (fInsertedData != null) {
			result += "Inserted: " + fInsertedData.size() + " records\n" + fInsertedData;
		}

		if (fModifiedDataPair != null)
			result += "Modified: " + fModifiedDataPair.size() + " records\n" + fModifiedDataPair;

		return result;
	}

	public boolean listOperationHappend() {
		// Only deletions or insertions count as a list operation; a change carrying only modified
		// pairs returns false.
		return fDeletedData != null || fInsertedData != null;
	}

	public boolean dataModificationHappend() {
		return fModifiedDataPair != null;
	}

	public boolean dataInsertionHappend() {
		return fInsertedData != null;
	}

	public boolean dataDeletionHappend() {
		return fDeletedData != null;
	}

	@Override
	public void writeObject(DataOutputStream out) throws IOException {
		// An old or new object that is a CachedDataList is written with a false flag, so the
		// receiving side reads it back as absent.
		if (fOldData != null && !(fOldData instanceof CachedDataList)) {
			out.writeBoolean(true);
			out.writeUTF(fOldData.getDataName());
			fOldData.writeObject(out);
		} else {
			out.writeBoolean(false);
		}
		if (fNewData != null && !(fNewData instanceof CachedDataList)) {
			out.writeBoolean(true);
			out.writeUTF(fNewData.getDataName());
			fNewData.writeObject(out);
		} else {
			out.writeBoolean(false);
		}
		if (fDeletedData != null) {
			out.writeBoolean(true);
			// Lists are written without a data name, because the reader always recreates them with
			// Core.newDistributedList.
			fDeletedData.writeObject(out);
		} else {
			out.writeBoolean(false);
		}
		if (fInsertedData != null) {
			out.writeBoolean(true);
			fInsertedData.writeObject(out);
		} else {
			out.writeBoolean(false);
		}
		if (fModifiedDataPair != null) {
			out.writeBoolean(true);
			fModifiedDataPair.writeObject(out);
		} else {
			out.writeBoolean(false);
		}
	}

	@Override
	@SuppressWarnings("unchecked")
	public void readObject(DataInputStream in) throws IOException {
		boolean rec;
		// Flags and bodies must be read in the write order: old, new, deleted, inserted, modified.
		rec = in.readBoolean();
		if (rec) {// readOldData
			String name = in.readUTF();
			// When a flag is false, the field keeps whatever value it held before this call.
			fOldData = (DistributedData) Core.instantiate(name);
			fOldData.readObject(in);
		}
		rec = in.readBoolean();
		if (rec) {// readNewData
			String name = in.readUTF();
			fNewData = (DistributedData) Core.instantiate(name);
			fNewData.readObject(in);
		}
		rec = in.readBoolean();
		if (rec) {
			// An existing list is cleared before reading, so entries from an earlier read are not
			// mixed with the new ones.
			if (fDeletedData == null) {
				fDeletedData = Core.newDistributedList();
			} else {
				fDeletedData.clear();
			}
			fDeletedData.readObject(in);
		}
		rec = in.readBoolean();
		if (rec) {
			if (fInsertedData == null) {
				fInsertedData = Core.newDistributedList();
			} else {
				fInsertedData.clear();
			}
			fInsertedData.readObject(in);
		}
		rec = in.readBoolean();
		if (rec) {
			if (fModifiedDataPair == null) {
				fModifiedDataPair = Core.newDistributedList();
			} else {
				fModifiedDataPair.clear();
			}
			fModifiedDataPair.readObject(in);
		}
	}

	@Override
	public void convertToLocal(boolean ce) {
		// Each present part converts itself; null parts are skipped.
		if (fOldData != null)
			fOldData.convertToLocal(ce);
		if (fNewData != null)
			fNewData.convertToLocal(ce);
		if (fDeletedData != null)
			fDeletedData.convertToLocal(ce);
		if (fInsertedData != null)
			fInsertedData.convertToLocal(ce);
		if (fModifiedDataPair != null)
			fModifiedDataPair.convertToLocal(ce);
	}

	@Override
	public void convertToRemote() {
		if (fOldData != null)
			fOldData.convertToRemote();
		if (fNewData != null)
			fNewData.convertToRemote();
		if (fDeletedData != null)
			fDeletedData.convertToRemote();
		if (fInsertedData != null)
			fInsertedData.convertToRemote();
		if (fModifiedDataPair != null)
			fModifiedDataPair.convertToRemote();
	}
}
