package server.utils;

/**
 * STAND-IN for the server program's registry of communication monitors (not in this repository).
 */
public class CommunicationMonitorServer {
	public static CommunicationMonitor createCommunicationMonitor(String name) {
		return new CommunicationMonitor(name);
	}
}
