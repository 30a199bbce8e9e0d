package common.ddf;

/**
 * Interface to monitor distributed changes to domain data objects.
 *
 */
public interface ChangeListener {
	/**
	 * Called whenever distributed data has changed.
	 * @param data the changed data
	 */
	public void invalidate(ChangedData data);
}
