package server.utils;

/**
 * STAND-IN for the server program's service states (not in this repository): the names of states
 * 1, 2, ... for log lines.
 */
public class State {
	public static final String[] fStateNames = { "STARTING", "RUNNING", "STOPPING", "STOPPED", "ERROR" };
}
