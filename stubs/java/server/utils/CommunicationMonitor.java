package server.utils;

/**
 * STAND-IN for the server program's communication monitor (not in this repository): counts the
 * calls and bytes between beforeCall and afterCall.
 */
public class CommunicationMonitor {
	private final String fName;
	private long fCalls;
	private long fBytes;

	public CommunicationMonitor(String name) {
		fName = name;
	}

	public synchronized void beforeCall() {
		fCalls++;
	}

	public synchronized void afterCall(int bytes) {
		fBytes += bytes;
	}

	@Override
	public synchronized String toString() {
		return fName + " calls:" + fCalls + " bytes:" + fBytes;
	}
}
