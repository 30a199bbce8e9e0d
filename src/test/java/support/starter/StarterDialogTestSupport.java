package support.starter;

import javax.swing.JDialog;
import javax.swing.JOptionPane;

import testsupport.Gui;

/** Presses the default button of a JOptionPane dialog. */
final class StarterDialogTestSupport {
	private StarterDialogTestSupport() {
	}

	static void pressOk(JDialog d) throws Exception {
		Gui.run(() -> {
			((JOptionPane) d.getContentPane().getComponent(0)).setValue(JOptionPane.OK_OPTION);
			d.setVisible(false);
		});
	}
}
