package server.utils;

/**
 * STAND-IN for the server program's service interface (not in this repository); MSManager asks it
 * for the version sent with messages to the peer.
 */
public interface InfrastructureProvider {
	String getArmsVersion();
}
