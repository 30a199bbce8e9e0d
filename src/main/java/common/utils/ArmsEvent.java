package common.utils;

/**
 * Names of the SYSTEM_EVENT codes, indexed by code, for message logs. The events themselves are
 * the server program's; here each code is named by its number.
 */
public class ArmsEvent {
	public static final String[] fSYSTEM_EVENT = ARMS.names("SYSTEM_EVENT_", 256);
}
