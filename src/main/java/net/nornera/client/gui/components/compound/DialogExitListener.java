package net.nornera.client.gui.components.compound;

import java.awt.Window;

/**
 * Is told when a dialog has been closed, with the dialog's exit code (2 = cancelled).
 */
public interface DialogExitListener {
	void dialogHasBeenClosed(Window dialog, int code);
}
