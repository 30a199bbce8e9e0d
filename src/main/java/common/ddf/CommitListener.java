package common.ddf;

/**
 * Interface to monitor distributed commit events.
 *
 */
public interface CommitListener {
	/**
	 * Called after a commit with the list given as a string.
	 */
	public void commitExecuted(String list);
}
