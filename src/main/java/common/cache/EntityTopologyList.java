package common.cache;

import common.data.EntityTopology;
import common.ddf.CachedDataList;

/** Cached list of all {@link EntityTopology} items. */
public class EntityTopologyList extends CachedDataList<EntityTopology> {

	public EntityTopologyList() {
	}

	/**
	 * @return the subtree of the entity: its own entry first, then the entries below it, each
	 *         after its parent; null if the entity is not in this list
	 */
	public EntityTopologyList getChildrenFor(int eid) {
		EntityTopology root = get(eid);
		if (root == null)
			return null;
		EntityTopologyList result = new EntityTopologyList();
		result.addElement(root);
		for (int done = 0; done < result.size(); done++) {
			int parent = result.elementAt(done).getChildID();
			for (int i = 0; i < size(); i++) {
				EntityTopology et = elementAt(i);
				if (et.getParentID() == parent && result.get(et.getChildID()) == null)
					result.addElement(et);
			}
		}
		return result;
	}
}
