/*
 * Sends a message, either with no argument or addressed by a customer display name.
 */
package net.nornera.observer.gui.components.compound;

public interface QAMessageDisplayer {

	void sendMessage();

	void sendMessage(String customerDisplayedName);

}
