/*
 * Shows one session's configuration and command line above the client's output and error text, and
 * then appends new lines as the session's stream gobblers report them. Opening the dialog
 * registers one listener on each gobbler and marks the session as showing its info. dispose
 * removes the listeners and clears the mark, and a window listener clears the mark too. Closing
 * disposes the dialog, so a closed instance has no listeners left.
 */
package net.nornera.starter;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;

import support.starter.NorneRaStarter;

/**
 * Information on one running session (tray menu, active sessions): its configuration, the client's
 * command line without the password, and the client's output and error as they come. While it is
 * open the session is marked as showing its info, so a second click opens no second dialog.
 */
public class NStarterSessionInfoDialog extends JDialog {
	private static final long serialVersionUID = 1L;

	private final NStarterSession fSession;
	private JTextArea fInfoArea;
	private JTextArea fOutputArea;
	private JButton fCloseButton;
	/**
	 * The append is queued on the Swing event thread, where Swing components are to be changed,
	 * whatever thread reports the line.
	 */
	private final NorneRaStarter.StreamGlobblerListener fListener = new NorneRaStarter.StreamGlobblerListener() {
		@Override
		public void outputChanged(final String newLine) {
			SwingUtilities.invokeLater(new Runnable() {
				@Override
				public void run() {
					fOutputArea.append(newLine);
				}
			});
		}
	};

	public NStarterSessionInfoDialog(NStarterSession session) {
		fSession = session;
		initComponents();
	}

	@Override
	public void setVisible(boolean b) {
		// The isVisible check keeps a second setVisible(true) from adding the listener twice and
		// reloading the text.
		if (b && !isVisible()) {
			fSession.setInfoShowing(true);
			fInfoArea.setText(getInfoText());
			// Moving the caret to 0 scrolls the info area back to the top after setText.
			fInfoArea.setCaretPosition(0);
			StringBuilder out = new StringBuilder();
			// Output comes first, then error, and a gobbler that is null is skipped.
			for (NorneRaStarter.StreamGobbler g : new NorneRaStarter.StreamGobbler[] { fSession.getOutput(), fSession.getError() }) {
				if (g != null) {
					out.append(g.getString());
					g.addListener(fListener);
				}
			}
			fOutputArea.setText(out.toString());
		}
		super.setVisible(b);
	}

	@Override
	public void dispose() {
		// The listeners are removed before the mark is cleared and the window is released, so no
		// further output reaches this dialog.
		for (NorneRaStarter.StreamGobbler g : new NorneRaStarter.StreamGobbler[] { fSession.getOutput(), fSession.getError() }) {
			if (g != null)
				g.removeListener(fListener);
		}
		fSession.setInfoShowing(false);
		super.dispose();
	}

	/** @return the session's configuration and command line, as shown in the dialog */
	public String getInfoText() {
		NStarterConfiguration config = fSession.getConfig();
		StringBuilder sb = new StringBuilder();
		sb.append("Session:    ").append(config.getName()).append(" (").append(fSession.getSessionID()).append(")\n");
		sb.append("Server:     ").append(config.getHostAddress()).append(config.fUseSecureConnection ? " (secure)" : "").append('\n');
		sb.append("User:       ").append(config.fUser == null ? "" : config.fUser).append('\n');
		sb.append("Command line:\n");
		String[] tasks = fSession.getTasks();
		if (tasks != null) {
			for (String p : tasks) {
				// For example, the tasks user=a, pwd=b, host=h show only the user and host lines;
				// the match is case-sensitive.
				if (!p.startsWith("pwd="))
					sb.append("  ").append(p).append('\n');
			}
		}
		return sb.toString();
	}

	private void initComponents() {
		fInfoArea = new JTextArea();
		fOutputArea = new JTextArea();
		fCloseButton = new JButton("Close");

		setTitle("Session " + fSession.getConfig().getName());
		// DISPOSE_ON_CLOSE sends the frame's close button through dispose, so the listeners are
		// removed the same way as with Close.
		setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
		Container contentPane = getContentPane();
		contentPane.setLayout(new BorderLayout());

		Font mono = new Font(Font.MONOSPACED, Font.PLAIN, 12);
		fInfoArea.setEditable(false);
		fInfoArea.setFont(mono);
		fOutputArea.setEditable(false);
		fOutputArea.setFont(mono);
		JSplitPane split = new JSplitPane(JSplitPane.VERTICAL_SPLIT, new JScrollPane(fInfoArea), new JScrollPane(fOutputArea));
		split.setPreferredSize(new Dimension(640, 480));
		// A resize weight of 0.4 gives the info pane 40 percent of any extra height and the output
		// pane 60 percent.
		split.setResizeWeight(0.4);
		contentPane.add(split, BorderLayout.CENTER);

		JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		fCloseButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				dispose();
			}
		});
		buttonPanel.add(fCloseButton);
		contentPane.add(buttonPanel, BorderLayout.SOUTH);
		addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosed(WindowEvent e) {
				fSession.setInfoShowing(false);
			}
		});
		pack();
		// A null relative component centres the dialog on the screen.
		setLocationRelativeTo(null);
	}
}
