package common.cache;

import common.data.Camera;
import common.ddf.CachedDataList;

/** Cached list of all {@link Camera} items. */
public class CameraList extends CachedDataList<Camera> {

	public CameraList() {
	}
}
