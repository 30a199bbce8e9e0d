package server.ddf.commands;

import common.ddf.ChangedData;
import common.ddf.CommitListener;
import common.ddf.Core;
import common.ddf.DataPair;
import common.ddf.DistributedData;
import common.ddf.DistributedList;
import common.ddf.Response;
import common.ddf.Result;

/**
 * STAND-IN for the server program's commit command (not in this repository): the home service
 * writes the changes of the transaction through the DBAccessors, applies their new versions to its
 * cache with Cache.synchronize and tells the commit listeners the names of the changed lists.
 */
public class CommitTransaction extends common.ddf.commands.CommitTransaction {

	@Override
	public Response send(Response resp) {
		DistributedList changes = (DistributedList) getData();
		// the cache takes the new versions as they arrive over the wire: copies, not the clones
		DistributedList newVersions = Core.newDistributedList();
		for (int i = 0; i < changes.size(); i++) {
			ChangedData cd = (ChangedData) changes.elementAt(i);
			apply(cd.getInsertedList(), "insert");
			apply(cd.getDeletedList(), "delete");
			DistributedList<DataPair> modified = cd.getModifiedDataPairList();
			for (int j = 0; modified != null && j < modified.size(); j++)
				modified.elementAt(j).getNewData().update();
			if (!cd.listOperationHappend() && cd.getNewData() != null && cd.getNewData().isPersistentData())
				cd.getNewData().update();
			newVersions.addElement(asReceived(cd.getNewData() != null ? cd.getNewData().copyInstance() : newVersion(cd)));
		}
		Core.getCache().synchronize(getTransaction(), getHomeHID(), newVersions);
		for (CommitListener listener : Core.getCache().getCommitListeners())
			for (int i = 0; i < newVersions.size(); i++)
				listener.commitExecuted(((DistributedData) newVersions.elementAt(i)).getDataName());
		resp.setResult((Result) Core.instantiate("Result"));
		return resp;
	}

	/**
	 * A single changed item has no new data of its own: its new version is its modified pair's,
	 * set in place of the old one in a copy of its container (the change's old data), if it has one.
	 */
	private static DistributedData newVersion(ChangedData cd) {
		DistributedData item = cd.getModifiedDataPairList().elementAt(0).getNewData().copyInstance();
		if (cd.getOldData() == null)
			return item;
		DistributedList container = ((DistributedList) cd.getOldData()).copyInstance();
		container.setElementAt(item, container.indexOf(container.get(item.getKey())));
		return container;
	}

	/** A list's elements get the list as their container, as DistributedList.readObject gives them. */
	private static DistributedData asReceived(DistributedData version) {
		if (version instanceof DistributedList) {
			DistributedList list = (DistributedList) version;
			for (int i = 0; i < list.size(); i++)
				if (list.elementAt(i) instanceof DistributedData)
					((DistributedData) list.elementAt(i)).setContainer(list);
		}
		return version;
	}

	private static void apply(DistributedList items, String what) {
		for (int i = 0; items != null && i < items.size(); i++) {
			DistributedData dd = (DistributedData) items.elementAt(i);
			if (what.equals("insert"))
				dd.insert();
			else
				dd.delete();
		}
	}
}
