/*
 * Shows a wait dialog with an indeterminate progress bar and a countdown while a connection to a
 * host is attempted elsewhere, and reports a cancel or timeout to a ConnectingListener. A
 * one-second Swing timer counts down 30 seconds measured from construction. When the countdown
 * runs out, when Cancel is pressed, or when the window close is requested, close() runs. close
 * calls connectingFinished only if the listener is not yet connected, passing true for a user
 * cancel and false for a timeout, then stops the timer and disposes the dialog. The listener must
 * be non-null, because both the timer and close call it.
 */
package net.nornera.starter;

import common.utils.Log;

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
import javax.swing.Timer;
import javax.swing.WindowConstants;

/**
 * Dialog shown while waiting for a connection to a host; the user can cancel it.
 *
 */
public class NStarterConnectionDialog extends JDialog {

	private static final long serialVersionUID = -1113303081267126947L;

	/**
	 * Asked isConnected on timeout and in close, and given connectingFinished when the dialog
	 * closes without a connection.
	 */
	protected ConnectingListener fListener;
	private String fHost;
    /**
     * Wall-clock time at construction; the countdown is computed from it on each tick, not by
     * counting ticks.
     */
    protected long fStart;
    private Timer fTimer;
    /**
     * Set only when the countdown expires with no connection. While it is false, any close counts
     * as a user cancel.
     */
    protected boolean fNotUserCancelled;

    public NStarterConnectionDialog(String host, ConnectingListener listener) {
        super();
        this.fHost = host;
        fListener = listener;
        fStart = System.currentTimeMillis();
        // Must run before the timer is created and before the label texts below are set, because
        // the timer callback and those calls use the labels it creates.
        initComponents();
        fTimer = new Timer(1000, new ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent e) {
                // Integer division drops partial seconds. For example, 12.4 s after construction
                // gives 12, so left is 18 and the label reads "18 seconds left". At 30 s left is
                // 0, and the else branch closes the dialog.
                int left = 30 - (int) ((System.currentTimeMillis() - fStart) / 1000);
                if (left > 0) {
                    fTimeLabel.setText(left
                        + " seconds left"); //$NON-NLS-1$
                } else {
                    // A connected listener is not marked as timed out; the dialog is still closed
                    // below just to dismiss it.
                    if (!fListener.isConnected()) {
                        Log.debug("Connection timeout!");
                        fNotUserCancelled = true;
                    }
                    close();
                }
            }
        });
        fTimer.setRepeats(true);
        fTimer.start();
        // Set directly because a Swing timer's first tick comes only one full delay (one second)
        // after start.
        fTimeLabel.setText("30 seconds left");
        fInfoLabel.setText("Connecting to host: " + host + " please stand by...");
    }

	/**
	 * Every way out of the dialog comes here. The listener is notified only when no connection was
	 * made, so a dialog that closes after connecting reports nothing.
	 */
	protected synchronized void close() {
	    if (!fListener.isConnected()) {
	        Log.debug("Connection to host: " + fHost + " cancelled");
	        // The argument is true for a user cancel and false for a timeout.
	        fListener.connectingFinished(!fNotUserCancelled);
	    }
	    fTimer.stop();
        setVisible(false);
        dispose();
	}

    /**
     * Also true while the dialog is still open, or when it closed after a connection, since only a
     * timeout sets the flag.
     */
    public boolean isUserCancelled() {
        return !fNotUserCancelled;
    }


	private void initComponents() {

		fConnectingPanel = new JPanel();
		fInfoLabelPanel = new JPanel();
		fInfoLabel = new JLabel();
		fProgressBarPanel = new JPanel();
		fDownloadProgressBar = new JProgressBar();
		fTimeLabelPanel = new JPanel();
		fTimeLabel = new JLabel();
		fButtonPanel = new JPanel();
		fCancelButton = new JButton();

		//======== this ========
		setTitle("Starter - Waiting for connection...");
		// The window's close button must not just hide the dialog; the listener below sends it
		// through close() so the listener is told and the timer is stopped.
		setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
		addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				close();
			}
		});
		Container contentPane = getContentPane();
		contentPane.setLayout(new FlowLayout());

		//======== fConnectingPanel ========
		{
			// A single column with four rows stacked from top to bottom: message, progress bar,
			// countdown and Cancel button.
			fConnectingPanel.setLayout(new GridBagLayout());
			((GridBagLayout)fConnectingPanel.getLayout()).columnWidths = new int[] {0, 0};
			((GridBagLayout)fConnectingPanel.getLayout()).rowHeights = new int[] {0, 0, 0, 0, 0};
			((GridBagLayout)fConnectingPanel.getLayout()).columnWeights = new double[] {0.0, 0.0001};
			((GridBagLayout)fConnectingPanel.getLayout()).rowWeights = new double[] {0.0, 0.0, 0.0, 0.0, 0.0001};

			//======== fInfoLabelPanel ========
			{
				fInfoLabelPanel.setLayout(new FlowLayout(FlowLayout.CENTER, 10, 10));

				//---- fInfoLabel ----
				fInfoLabel.setText("Connecting to server please stand by...");
				fInfoLabelPanel.add(fInfoLabel);
			}
			fConnectingPanel.add(fInfoLabelPanel, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0,
				GridBagConstraints.CENTER, GridBagConstraints.BOTH,
				new Insets(0, 0, 0, 0), 0, 0));

			//======== fProgressBarPanel ========
			{
				fProgressBarPanel.setLayout(new FlowLayout());

				//---- fDownloadProgressBar ----
				fDownloadProgressBar.setPreferredSize(new Dimension(400, 20));
				// Indeterminate, because waiting for a connection has no measurable fraction done;
				// the countdown label shows the time instead.
				fDownloadProgressBar.setIndeterminate(true);
				fProgressBarPanel.add(fDownloadProgressBar);
			}
			fConnectingPanel.add(fProgressBarPanel, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0,
				GridBagConstraints.CENTER, GridBagConstraints.BOTH,
				new Insets(0, 0, 0, 0), 0, 0));

			//======== fTimeLabelPanel ========
			{
				fTimeLabelPanel.setLayout(new FlowLayout());

				//---- fTimeLabel ----
				fTimeLabel.setText("seconds left");
				fTimeLabel.setFont(new Font("Dialog", Font.PLAIN, 10));
				fTimeLabelPanel.add(fTimeLabel);
			}
			fConnectingPanel.add(fTimeLabelPanel, new GridBagConstraints(0, 2, 1, 1, 0.0, 0.0,
				GridBagConstraints.CENTER, GridBagConstraints.BOTH,
				new Insets(0, 0, 0, 0), 0, 0));

			//======== fButtonPanel ========
			{
				fButtonPanel.setLayout(new FlowLayout(FlowLayout.CENTER, 5, 15));

				//---- fCancelButton ----
				fCancelButton.setText("Cancel");
				fCancelButton.addActionListener(new ActionListener() {
					public void actionPerformed(ActionEvent e) {
						close();
					}
				});
				fButtonPanel.add(fCancelButton);
			}
			fConnectingPanel.add(fButtonPanel, new GridBagConstraints(0, 3, 1, 1, 0.0, 0.0,
				GridBagConstraints.CENTER, GridBagConstraints.BOTH,
				new Insets(0, 0, 0, 0), 0, 0));
		}
		contentPane.add(fConnectingPanel);
		pack();
		setLocationRelativeTo(getOwner());
	}

	private JPanel fConnectingPanel;
	private JPanel fInfoLabelPanel;
	private JLabel fInfoLabel;
	private JPanel fProgressBarPanel;
	private JProgressBar fDownloadProgressBar;
	private JPanel fTimeLabelPanel;
	private JLabel fTimeLabel;
	private JPanel fButtonPanel;
	private JButton fCancelButton;
}
