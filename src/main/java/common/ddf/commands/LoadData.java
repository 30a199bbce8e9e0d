package common.ddf.commands;

import common.ddf.Request;

/**
 * Load requested data.
 *
 * @see Request
 */
public class LoadData extends Request {

	/**
	 * Content modifier: do not use the local HID cache.
	 */

	public static final int DO_NOT_USE_LOCAL_HID_CHACHE = 1;

}
