package common.ddf.commands;

import common.ddf.Request;

/**
 * Request for synchronizing data.
 */
public class SyncRequest extends Request {
}
