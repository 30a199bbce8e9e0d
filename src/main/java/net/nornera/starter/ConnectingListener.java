/*
 * Reports whether a connection exists and receives the outcome of a connecting attempt as a
 * success flag.
 */
package net.nornera.starter;

public interface ConnectingListener {

	boolean isConnected();

	void connectingFinished(boolean success);

}
