package melletra.nornera.snap.api.view;

/**
 * This is a plain result holder whose public fields callers read and set directly.
 */
public class ReturnCode {
	/** 
	 * Code = 0 -> ok
	 */
	public int fCode = 0;
	/**
	 * true if the view needs to be reconfigured
	 */
	public boolean fReconfig = false;
}
