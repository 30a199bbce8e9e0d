/*
 * Shows a read-only text report of the JVM heap and of the starter's running sessions. setVisible
 * rebuilds the report before showing the dialog, and Refresh rebuilds it on demand. Close only
 * hides the dialog, so the same instance can be shown again with fresh figures. getInfoText reads
 * the Runtime and the task manager at the moment it is called.
 */
package net.nornera.starter;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.WindowConstants;

import support.starter.NorneRaStarter;

/**
 * Memory use of the starter and its running client sessions (tray menu "Memory Usage Info",
 * enabled by -MemInfo). The figures are taken each time the dialog is shown, and by Refresh.
 */
public class NStarterMemInfoDialog extends JDialog {
	private static final long serialVersionUID = 1L;
	/**
	 * Divisor from bytes to megabytes; integer division truncates, so 1.9 MB shows as 1 MB.
	 */
	private static final long MEGA = 1024 * 1024;

	private final NorneRaStarter.TaskManager fTaskManager;
	private JTextArea fInfoArea;
	private JButton fRefreshButton;
	private JButton fCloseButton;

	public NStarterMemInfoDialog(NStarterDialog owner, NorneRaStarter.TaskManager taskManager) {
		super(owner);
		fTaskManager = taskManager;
		initComponents();
	}

	@Override
	public void setVisible(boolean b) {
		// Refreshing before super.setVisible means the dialog never appears with old figures.
		if (b)
			refresh();
		super.setVisible(b);
	}

	/** @return the current figures as shown in the dialog */
	public String getInfoText() {
		Runtime rt = Runtime.getRuntime();
		StringBuilder sb = new StringBuilder();
		sb.append("Max heap:   ").append(rt.maxMemory() / MEGA).append(" MB\n");
		sb.append("Total heap: ").append(rt.totalMemory() / MEGA).append(" MB\n");
		sb.append("Free heap:  ").append(rt.freeMemory() / MEGA).append(" MB\n");
		// Used heap is derived as total minus free; for example, 256 MB total and 100 MB free
		// shows 156 MB used.
		sb.append("Used heap:  ").append((rt.totalMemory() - rt.freeMemory()) / MEGA).append(" MB\n\n");
		// The count is read once, and the loop expects the task manager to hold that many tasks
		// while it iterates.
		int count = fTaskManager.getTaskCount();
		sb.append("Running sessions: ").append(count).append('\n');
		for (int i = 0; i < count; i++) {
			NStarterSession session = fTaskManager.getTask(i).getSession();
			sb.append("  ").append(session.getSessionID()).append(": ").append(session.getConfig().getName())
					.append(" (").append(session.getConfig().getHostAddress()).append(")\n");
		}
		return sb.toString();
	}

	private void refresh() {
		fInfoArea.setText(getInfoText());
	}

	private void initComponents() {
		fInfoArea = new JTextArea();
		fRefreshButton = new JButton("Refresh");
		fCloseButton = new JButton("Close");

		setTitle("Memory Usage Info");
		// HIDE_ON_CLOSE keeps the dialog alive, like the Close button does, so a later
		// setVisible(true) reuses it.
		setDefaultCloseOperation(WindowConstants.HIDE_ON_CLOSE);
		Container contentPane = getContentPane();
		contentPane.setLayout(new BorderLayout());

		fInfoArea.setEditable(false);
		fInfoArea.setFont(new Font(Font.MONOSPACED, Font.PLAIN, 12));
		JScrollPane scroll = new JScrollPane(fInfoArea);
		scroll.setPreferredSize(new Dimension(420, 260));
		contentPane.add(scroll, BorderLayout.CENTER);

		JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		fRefreshButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				refresh();
			}
		});
		fCloseButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				setVisible(false);
			}
		});
		buttonPanel.add(fRefreshButton);
		buttonPanel.add(fCloseButton);
		contentPane.add(buttonPanel, BorderLayout.SOUTH);
		// pack sizes the window from the scroll pane's 420x260 preferred size plus the button row,
		// before the dialog is centred on its owner.
		pack();
		setLocationRelativeTo(getOwner());
	}
}
