/*
 * Shows a non-resizable progress window, owned by another dialog, with a main and a secondary
 * status line above an endless progress bar and a Cancel button. The Cancel button and the
 * window's close box both call cancel(). cancel() sets the cancelled flag, hides and disposes the
 * window, then tells the DialogExitListener. While work runs, callers change the two lines through
 * setStatusMessage and setSecondaryStatusMessage. They check isCancelled() to learn whether the
 * user gave up. The flag is only ever set, never cleared, so one instance serves one run.
 */
package net.nornera.client.gui.components.compound;

import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.WindowConstants;

/**
 * Dialog displays transaction progress messages
 * if user presses Cancel button the transaction is aborted 
 * @see DialogExitListener
 */
public class InterraptableProgressDialog extends JDialog {

	
	private static final long serialVersionUID = 4578377007617996577L;
	
	/** Cancelled flag */
	private boolean fCancelled;
	/**
	 * May be null; cancel() checks for null before notifying.
	 */
	private DialogExitListener fListener;
	
	/*
	 * GUI components
	 */
	private JPanel fConnectingPanel;
    private JPanel fMessageLabelPanel;
    private JLabel fMessageLabel;
    private JPanel fSecondaryMessageLabelPanel;
    private JLabel fSecondaryMessageLabel;
    private JPanel fProgressBarPanel;
    private JProgressBar fDownloadProgressBar;
    private JPanel fButtonPanel;
    private JButton fCancelButton;

	/**
	 * Initializes dialog components
	 */
	public InterraptableProgressDialog(JDialog modalDialog, DialogExitListener listener) {
		// The passed dialog becomes the owner, and initComponents later centres the window on it
		// through getOwner().
		super(modalDialog);

		/*
		 * Init components
		 */
		initComponents();
		
		/*
		 * Set common params
		 */
		fListener = listener;
	}

	/** 
	 * Cancel button handler
	 */
	protected void cancel() {
		/*
		 * Set transaction canccelled flag
		 */
		fCancelled = true;

		/*
		 * Close dialog and notify listener
		 */
		close();
		// With no listener, cancelling still closes the window and sets the flag, but nobody is
		// notified.
		if (fListener != null) {
			// Runs after close(), so the listener gets a dialog that is already hidden and
			// disposed. 2 is the only exit code this class ever passes.
			fListener.dialogHasBeenClosed(this, 2);			
		}
	}


	/**
	 * Closes dialog
	 */
	private synchronized void close() {
		/*
		 * Close dialog
		 */
		setVisible(false);
		// Releases the window's native resources after hiding it. Showing it again would rebuild
		// them, but isCancelled() would still report true.
		dispose();
	}
	
	/**
	 * Works like a getter
	 * @return <code>true</code> if transation has been cancelled
	 */
	public boolean isCancelled() {
		// Turns true only through cancel() and is never reset.
		return fCancelled;
	}

	/**
	 * Works like a setter
	 * @param message status message to be displayed
	 */
	public void setStatusMessage(String message) {
		// Replaces the default "Connecting to server please stand by..." text. pack() is not
		// called again, so a much longer message keeps the size computed at construction.
		fMessageLabel.setText(message);
	}
	
	/**
	 * The secondary line starts empty and is drawn in a smaller plain 10-point font below the main
	 * message.
	 */
	public void setSecondaryStatusMessage(String message) {
		fSecondaryMessageLabel.setText(message);
	}


	/**
	 * Creates a dialog
	 */
    private void initComponents() {
        fConnectingPanel = new JPanel();
        fMessageLabelPanel = new JPanel();
        fMessageLabel = new JLabel();
        fSecondaryMessageLabelPanel = new JPanel();
        fSecondaryMessageLabel = new JLabel();
        fProgressBarPanel = new JPanel();
        fDownloadProgressBar = new JProgressBar();
        fButtonPanel = new JPanel();
        fCancelButton = new JButton();

        //======== this ========
        setTitle("Waiting for connection...");
        // The window does not close itself. Instead, the windowClosing listener below calls
        // cancel(), so the close box has the same effect as the Cancel button, listener
        // notification included.
        setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
        setResizable(false);
        addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent e) {
            	cancel();
            }
        });
        Container contentPane = getContentPane();
        contentPane.setLayout(new FlowLayout());

        //======== fConnectingPanel ========
        {
            // One column, four stacked rows: message, secondary message, progress bar, button. The
            // extra column and row with weight 1.0E-4 take up any spare space.
            fConnectingPanel.setLayout(new GridBagLayout());
            ((GridBagLayout)fConnectingPanel.getLayout()).columnWidths = new int[] {0, 0};
            ((GridBagLayout)fConnectingPanel.getLayout()).rowHeights = new int[] {0, 0, 0, 0, 0};
            ((GridBagLayout)fConnectingPanel.getLayout()).columnWeights = new double[] {0.0, 1.0E-4};
            ((GridBagLayout)fConnectingPanel.getLayout()).rowWeights = new double[] {0.0, 0.0, 0.0, 0.0, 1.0E-4};

            //======== fMessageLabelPanel ========
            {
                fMessageLabelPanel.setLayout(new FlowLayout(FlowLayout.CENTER, 10, 10));

                //---- fMessageLabel ----
                fMessageLabel.setText("Connecting to server please stand by...");
                fMessageLabelPanel.add(fMessageLabel);
            }
            fConnectingPanel.add(fMessageLabelPanel, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0,
                GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                new Insets(0, 0, 0, 0), 0, 0));

            //======== fSecondaryMessageLabelPanel ========
            {
                fSecondaryMessageLabelPanel.setLayout(new FlowLayout());

                //---- fSecondaryMessageLabel ----
                fSecondaryMessageLabel.setFont(new Font("Dialog", Font.PLAIN, 10));
                fSecondaryMessageLabelPanel.add(fSecondaryMessageLabel);
            }
            fConnectingPanel.add(fSecondaryMessageLabelPanel, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0,
                GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                new Insets(0, 0, 0, 0), 0, 0));

            //======== fProgressBarPanel ========
            {
                fProgressBarPanel.setLayout(new FlowLayout());

                //---- fDownloadProgressBar ----
                fDownloadProgressBar.setPreferredSize(new Dimension(400, 20));
                // Indeterminate because this class never sets a value or maximum, so the bar only
                // shows that work is going on.
                fDownloadProgressBar.setIndeterminate(true);
                fProgressBarPanel.add(fDownloadProgressBar);
            }
            fConnectingPanel.add(fProgressBarPanel, new GridBagConstraints(0, 2, 1, 1, 0.0, 0.0,
                GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                new Insets(0, 0, 0, 0), 0, 0));

            //======== fButtonPanel ========
            {
                fButtonPanel.setLayout(new FlowLayout(FlowLayout.CENTER, 5, 15));

                //---- fCancelButton ----
                fCancelButton.setText("Cancel");
                fCancelButton.addActionListener(new ActionListener() {
                    public void actionPerformed(ActionEvent e) {
                    	cancel();
                    }
                });
                fButtonPanel.add(fCancelButton);
            }
            fConnectingPanel.add(fButtonPanel, new GridBagConstraints(0, 3, 1, 1, 0.0, 0.0,
                GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                new Insets(0, 0, 0, 0), 0, 0));
        }
        contentPane.add(fConnectingPanel);
        // Sizes the window to its children's preferred sizes. The 400x20 progress bar mostly sets
        // the width.
        pack();
		// Comes after pack() so the final size is known when centring over the owner dialog.
		setLocationRelativeTo(getOwner());
    }
}
