package server.site;

/**
 * STAND-IN for the server program's master/slave manager (not in this repository): the names of
 * the MASTER_SLAVE_HANDSHAKE steps, for log lines.
 */
public class MasterSlaveManager {
	public static final String[] fMasterSlaveHandshake = { "HELLO", "GET_STATE", "STATE", "TAKE_OVER", "RELEASE" };
}
