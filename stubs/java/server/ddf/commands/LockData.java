package server.ddf.commands;

import common.ddf.CachedDataList;
import common.ddf.Core;
import common.ddf.DistributedData;
import common.ddf.LockDetails;
import common.ddf.LockItem;
import common.ddf.Response;
import common.ddf.Result;

/**
 * STAND-IN for the server program's lock command (not in this repository): the home service
 * grants every lock of its own data and hands out the next free id for a list.
 */
public class LockData extends common.ddf.commands.LockData {

	@Override
	public Response send(Response resp) {
		LockDetails details = (LockDetails) getData();
		for (int i = 0; i < details.getLockItems().size(); i++) {
			LockItem item = (LockItem) details.getLockItems().elementAt(i);
			DistributedData data = item.getLockKeyData();
			if (data instanceof CachedDataList)
				item.setNextID(((CachedDataList) data).getNextID());
			item.setLockSucceeded(true);
		}
		resp.setResult((Result) Core.instantiate("Result"));
		resp.setData(details);
		return resp;
	}
}
