/*
 * Builds a modal, undecorated, fixed-size notice showing one wait message, centred on its owner
 * frame; the window close action is ignored, and quitDialog disposes it.
 */
package support.starter;

import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;

public class MessageDialog extends JDialog
{
	private static final long serialVersionUID = -2044746426082700453L;

	public MessageDialog(JFrame frame, String title)
	{
		// The true argument makes the dialog modal, so making it visible blocks the calling thread
		// until it is disposed.
		super(frame, title, true);
		
		add(new JLabel("Please wait until connection to server is re-established..."));
		
		setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
		setResizable(false);
	    setUndecorated(true);
		setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);	    
		pack();
		setLocationRelativeTo(frame);
	}
	
	public void quitDialog()
	{
		dispose();		
	}
}
