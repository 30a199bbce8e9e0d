/*
 * Shows download progress as a message, a percentage bar with its own caption, and a speed and
 * time-left line, and lets the user cancel. A downloader calls setMessageAndClear to start a
 * phase, then calls setDownloadValues repeatedly from any thread; calls made off the event
 * dispatch thread are queued onto it with invokeLater. A cancel from the button or the window
 * close hides the dialog and sets the flag that isCancelled returns. It then calls userCancelled
 * on the Helper, or, when no Helper is set, interrupts the thread given to setDownloadThread. Each
 * constructor ends up with the title set in initComponents, which replaces the title passed to
 * super.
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
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;

import support.starter.Helper;

public class NStarterDownloadDialog extends JDialog {
	private static final long serialVersionUID = -7518001117670672988L;

	/**
	 * When non-null, a cancel is sent here and the download thread is not interrupted, even if one
	 * is set.
	 */
	private Helper fHelper;
	/**
	 * Time in milliseconds of the last speed label update, used to limit that label to one change
	 * per second. It is reset to 0 so the first update of a phase shows at once.
	 */
	protected long fLastUpdate;
	private Thread fDownloadThread;
	/**
	 * Set only by cancel and cleared by setMessageAndClear.
	 */
	private boolean fCancelled;

	public NStarterDownloadDialog() {
		// A new hidden JFrame serves as owner when no owner is given.
		super(new JFrame(), "Starter - Download", false);
		initComponents();
		nInit();
		setModal(false);
	}

	public NStarterDownloadDialog(JDialog owner) {
		super(owner, "Download");

		initComponents();
		nInit();
	}

	public NStarterDownloadDialog(NStarterDialog parent, Helper helper) {
		super(parent, "Starter - Download", false);
		fHelper = helper;
		initComponents();
		nInit();
		setModal(false);
	}

	public void setHelper(Helper helper) {
		fHelper = helper;
	}

	public void setDownloadThread(Thread thread) {
		fDownloadThread = thread;
	}

	private void nInit() {
	}

	/**
	 * Clears the cancel flag, so the same dialog can be reused for a new download after a cancel.
	 * It also resets the bar to 0 and blanks the speed figure.
	 */
	public void setMessageAndClear(String message) {
		fCancelled = false;
		fLastUpdate = 0;
		fDownloadProgressBar.setValue(0);
		fSpeedLabel.setText(" " + "KBytes/sec");
		fInfoLabel.setText(message);
	}

	/**
	 * Hides the dialog before notifying, so it disappears even if the Helper call or the interrupt
	 * is slow. The Helper takes priority over the thread.
	 */
	protected void cancel() {
		setVisible(false);
		fCancelled = true;
		if (fHelper != null) {
			Log.debug("cancelClientEnvironmentChecking on "+fHelper.hashCode());
			fHelper.userCancelled();
		} else
			if (fDownloadThread != null) {
				Log.debug("interrupting download thread");
				fDownloadThread.interrupt();
			}
	}

	public boolean isCancelled() {
		return fCancelled;
	}

    public void setText(String text) {
        fInfoLabel.setText(text);
    }

    /**
     * Splits the estimated seconds into hours, minutes and seconds. For example, 3725 gives hour
     * 1, min (3725-3600)/60 = 2 and sec 5, shown as "1:2:5 secs left"; 125 gives "2:5 secs left".
     * Parts are not zero-padded. Both branches do the same work: one runs directly on the event
     * thread and the other is queued onto it.
     */
    public void setDownloadValues(final int percent, final int kBytePerSec, final int estimated, final String text) {
    	final int hour = estimated/3600;
    	final int min = (estimated-hour*3600)/60;
    	final int sec = estimated-hour*3600-min*60;
        // Swing components must be changed on the event dispatch thread, so a call from the
        // download thread is wrapped in a Runnable over the final copies of the arguments.
        if (!SwingUtilities.isEventDispatchThread()) {
        	SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					fDownloadProgressBar.setString(text);
					fDownloadProgressBar.setValue(percent);
					long most = System.currentTimeMillis();
					// The bar's caption and percent change on every call, but the speed line
					// changes only when more than 1000 ms have passed since its last change, and
					// never for a negative speed. Calls that are throttled drop their speed and
					// time values.
					if (kBytePerSec >= 0 && most-fLastUpdate > 1000) {
						fSpeedLabel.setText((kBytePerSec >= 0 ? Integer.toString(kBytePerSec) : "")+" "+"KBytes/sec "+(hour>0 ? hour+":" : "")+(min>0 ? min+":" : "")+sec+" "+"secs left");
						fLastUpdate = most;
					}
				}
        	});
        } else {
			fDownloadProgressBar.setString(text);
			fDownloadProgressBar.setValue(percent);
			long most = System.currentTimeMillis();
			if (kBytePerSec >= 0 && most-fLastUpdate > 1000) {
				fSpeedLabel.setText((kBytePerSec >= 0 ? Integer.toString(kBytePerSec) : "")+" "+"KBytes/sec "+(hour>0 ? hour+":" : "")+(min>0 ? min+":" : "")+sec+" "+"secs left");
				fLastUpdate = most;
			}
        }
    }

	private void initComponents() {
		// JFormDesigner - Component initialization - DO NOT MODIFY  //GEN-BEGIN:initComponents
		fDownloadPanel = new JPanel();
		fInfoLabelPanel = new JPanel();
		fInfoLabel = new JLabel();
		fProgressBarPanel = new JPanel();
		fDownloadProgressBar = new JProgressBar();
		fSpeedLabelPanel = new JPanel();
		fSpeedLabel = new JLabel();
		fButtonPanel = new JPanel();
		fCancelButton = new JButton();

		//======== this ========
		setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
		setTitle("Starter - Client Downloader");
		addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				cancel();
			}
		});
		Container contentPane = getContentPane();
		contentPane.setLayout(new FlowLayout(FlowLayout.CENTER, 5, 15));

		//======== fDownloadPanel ========
		{
			// A single column with four rows stacked from top to bottom: message, progress bar,
			// speed line and Cancel button.
			fDownloadPanel.setLayout(new GridBagLayout());
			((GridBagLayout)fDownloadPanel.getLayout()).columnWidths = new int[] {0, 0};
			((GridBagLayout)fDownloadPanel.getLayout()).rowHeights = new int[] {0, 0, 0, 0, 0};
			((GridBagLayout)fDownloadPanel.getLayout()).columnWeights = new double[] {1.0, 0.0001};
			((GridBagLayout)fDownloadPanel.getLayout()).rowWeights = new double[] {1.0, 1.0, 1.0, 1.0, 0.0001};

			//======== fInfoLabelPanel ========
			{
				fInfoLabelPanel.setLayout(new FlowLayout(FlowLayout.CENTER, 10, 10));

				//---- fInfoLabel ----
				fInfoLabel.setText("Installing client please stand by...");
				fInfoLabelPanel.add(fInfoLabel);
			}
			fDownloadPanel.add(fInfoLabelPanel, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0,
				GridBagConstraints.CENTER, GridBagConstraints.BOTH,
				new Insets(0, 0, 0, 0), 0, 0));

			//======== fProgressBarPanel ========
			{
				fProgressBarPanel.setLayout(new FlowLayout());

				//---- fDownloadProgressBar ----
				fDownloadProgressBar.setStringPainted(true);
				fDownloadProgressBar.setPreferredSize(new Dimension(350, 20));
				fProgressBarPanel.add(fDownloadProgressBar);
			}
			fDownloadPanel.add(fProgressBarPanel, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0,
				GridBagConstraints.CENTER, GridBagConstraints.BOTH,
				new Insets(0, 0, 0, 0), 0, 0));

			//======== fSpeedLabelPanel ========
			{
				fSpeedLabelPanel.setLayout(new FlowLayout());

				//---- fSpeedLabel ----
				fSpeedLabel.setText("kBytes/sec");
				fSpeedLabel.setFont(new Font("Dialog", Font.PLAIN, 10));
				fSpeedLabelPanel.add(fSpeedLabel);
			}
			fDownloadPanel.add(fSpeedLabelPanel, new GridBagConstraints(0, 2, 1, 1, 0.0, 0.0,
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
			fDownloadPanel.add(fButtonPanel, new GridBagConstraints(0, 3, 1, 1, 0.0, 0.0,
				GridBagConstraints.CENTER, GridBagConstraints.BOTH,
				new Insets(0, 0, 0, 0), 0, 0));
		}
		contentPane.add(fDownloadPanel);
		pack();
		setLocationRelativeTo(getOwner());
		// JFormDesigner - End of component initialization  //GEN-END:initComponents
	}

	// JFormDesigner - Variables declaration - DO NOT MODIFY  //GEN-BEGIN:variables
	private JPanel fDownloadPanel;
	private JPanel fInfoLabelPanel;
	private JLabel fInfoLabel;
	private JPanel fProgressBarPanel;
	private JProgressBar fDownloadProgressBar;
	private JPanel fSpeedLabelPanel;
	private JLabel fSpeedLabel;
	private JPanel fButtonPanel;
	private JButton fCancelButton;
	// JFormDesigner - End of variables declaration  //GEN-END:variables
}
