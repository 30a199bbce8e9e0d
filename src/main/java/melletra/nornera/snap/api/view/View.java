package melletra.nornera.snap.api.view;

/**
 * View
 */
public class View {
	/**
	 * These fields have no initializer, so they start at 0 rather than the -1 used by the other
	 * view classes.
	 */
	private int fViewID;
	private int fDelay;
	

	/**
	 * @return value of viewID
	 */
	public int getViewID() {
		return fViewID;
	}

	/**
	 * @param viewID the viewID to set
	 */
	public void setViewID(int viewID) {
		fViewID = viewID;
	}

	/**
	 * @return value of delay
	 */
	public int getDelay() {
		return fDelay;
	}

	/**
	 * @param delay the delay to set
	 */
	public void setDelay(int delay) {
		fDelay = delay;
	}
}
