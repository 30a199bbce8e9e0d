package common.ddf.commands;

import common.ddf.Request;

/**
 * Lock request with already contained data.
 */
public class LockData extends Request {
}
