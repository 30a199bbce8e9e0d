/*
 * Shows a dialog that runs discovery in a background SwingWorker, fills a JTree with the found
 * server and its three applications, and hands the chosen leaf back to the parent configuration
 * dialog. The constructor builds the widgets, then nInit sets icons, selection handling and
 * rendering, and starts the first discovery at once. startDiscover and stopDiscover switch the
 * Start/Stop buttons and the progress bar in opposite directions. The tree selection listener
 * keeps fSelectedNode and the Select button in step. Back, the window close button and Select all
 * stop discovery and dispose the dialog; only Select, or a double-click on a leaf, passes
 * fSelectedNode to the parent.
 */
package net.nornera.starter;

import java.awt.Component;
import java.awt.Container;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.GroupLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.LayoutStyle;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

import net.nornera.starter.NStarterApplication.ApplicationType;

public class NStarterFinderDialog extends JDialog {

	/**
	 * Receives serverConnectionSelected when a node is chosen; it is null when launched from main,
	 * and selectServer then skips the callback.
	 */
	private NStarterCreateNewConfigurationDialog fParent;

	/**
	 * User object of the selected leaf, or null when nothing or a non-leaf is selected, and after
	 * Back or close.
	 */
	protected TreeNode fSelectedNode;

	/**
	 * Current discovery worker; stopDiscover cancels it and sets it to null if it has not finished
	 * yet.
	 */
	private SwingWorker<?, ?> fSwingWorker;

	private JScrollPane fTreeScrollPane;

	private JTree fServersTree;

	private JPanel fButtonsPanel;

	private JPanel fButtonsPanel1;

	private JButton fStartButton;

	private JButton fStopButton;

	private JButton fBackButton;

	private JPanel fButtonsPanel2;

	private JButton fSelectButton;

	private JPanel fProgressBarPanel;

	private JProgressBar fProgressBar;

	private JLabel fServersLabel;

	public static void main(String[] args) {
		// Stand-alone launch with no parent, so a selection is only kept in fSelectedNode.
		new NStarterFinderDialog(null).setVisible(true);
	}

	public NStarterFinderDialog(NStarterCreateNewConfigurationDialog parent) {
		super(parent);
		fParent = parent;
		// initComponents must run first, because nInit uses the buttons and the tree it creates.
		initComponents();
		nInit();
	}

	private void nInit() {

		fStartButton.setIcon(NStarterIconFactrory.getImageIcon("resources/icons/start16.png"));
		fStopButton.setIcon(NStarterIconFactrory.getImageIcon("resources/icons/stop16.png"));
		fSelectButton.setIcon(NStarterIconFactrory.getImageIcon("resources/icons/select16.png"));
		fBackButton.setIcon(NStarterIconFactrory.getImageIcon("resources/icons/back16.png"));

		((DefaultTreeModel) fServersTree.getModel()).setRoot(null);
		// With single selection the new lead path is the whole selection, which is all the
		// listener below reads.
		fServersTree.getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
		fServersTree.addTreeSelectionListener(new TreeSelectionListener() {

			@Override
			public void valueChanged(TreeSelectionEvent evt) {
				// The lead path is null when the selection is cleared, for example when the next
				// discovery sets the root to null.
				TreePath path = evt.getNewLeadSelectionPath();
				DefaultMutableTreeNode node = path == null ? null : (DefaultMutableTreeNode) path.getLastPathComponent();
				// Only leaves count as results. In the tree built by updateServersTree the server
				// root has three children, so selecting it disables Select, while each application
				// node enables it.
				if (node != null && node.isLeaf()) {
					fSelectButton.setEnabled(true);
					fSelectedNode = (TreeNode) node.getUserObject();
				} else {
					fSelectButton.setEnabled(false);
					fSelectedNode = null;
				}
			}
		});
		// Every tree node's user object must be a TreeNode, or the casts below throw. Server nodes
		// show name and address, the three application types show fixed labels, and each node
		// shows its own icon.
		DefaultTreeCellRenderer demoRenderer = new DefaultTreeCellRenderer() {

			@Override
			public Component getTreeCellRendererComponent(JTree tree, Object value, boolean selected, boolean expanded, boolean leaf, int row, boolean hasFocus) {
				super.getTreeCellRendererComponent(tree, value, selected, expanded, leaf, row, hasFocus);
				DefaultMutableTreeNode mNode = (DefaultMutableTreeNode) value;
				TreeNode node = (TreeNode) mNode.getUserObject();
				if (node.fType == ApplicationType.Server) {
					setText(node.fName + " - " + node.fAddress);
				} else if (node.fType == ApplicationType.Observer) {
					setText("NORNERA Observer Client");
				} else if (node.fType == ApplicationType.NCT) {
					setText("NCT- Nornera Configuration Tool");
				} else if (node.fType == ApplicationType.LNT) {
					setText("NCT- Layout Navigation Tool");
				}
				setIcon(node.fIcon);
				return this;
			}
		};
		fServersTree.setCellRenderer(demoRenderer);
		// Discovery begins while the dialog is still being built, before it is shown.
		startDiscover(null);
	}

	/**
	 * Per-node data, stored as the DefaultMutableTreeNode user object and handed to the parent on
	 * selection.
	 */
	class TreeNode {

		ApplicationType fType;

		String fName, fAddress;

		ImageIcon fIcon;

		public TreeNode(ApplicationType type, String name, String address, ImageIcon icon) {
			fType = type;
			fName = name;
			fAddress = address;
			fIcon = icon;
		}

		/**
		 * Leaves fName null. The renderer reads fName only for Server nodes, which the shown code
		 * builds with the four-argument constructor.
		 */
		public TreeNode(ApplicationType type, String server, ImageIcon icon) {
			fType = type;
			fAddress = server;
			fIcon = icon;
		}
	}

	/**
	 * Replaces the model root, which drops any earlier result and selection; it is called on the
	 * event thread from the worker's finish step.
	 */
	protected void updateServersTree() {
		// Demo content
		DefaultMutableTreeNode root = new DefaultMutableTreeNode(new TreeNode(ApplicationType.Server, "Demo server", "192.168.7.12", NStarterIconFactrory.getImageIcon("resources/icons/server24.png")));
		DefaultMutableTreeNode child = new DefaultMutableTreeNode(new TreeNode(ApplicationType.Observer, "192.168.7.12", NStarterIconFactrory.getImageIcon("resources/icons/nornera24.png")));
		root.add(child);
		child = new DefaultMutableTreeNode(new TreeNode(ApplicationType.LNT, "192.168.7.12", NStarterIconFactrory.getImageIcon("resources/icons/lnt24.png")));
		root.add(child);
		child = new DefaultMutableTreeNode(new TreeNode(ApplicationType.NCT, "192.168.7.12", NStarterIconFactrory.getImageIcon("resources/icons/nct24.png")));
		root.add(child);
		((DefaultTreeModel) fServersTree.getModel()).setRoot(root);
	}

	/**
	 * Reached through windowClosing because the default close operation is DO_NOTHING_ON_CLOSE;
	 * clearing fSelectedNode first makes getSelected return null afterwards.
	 */
	protected void close(WindowEvent e) {// on window close button pressed
		fSelectedNode = null;
		stopDiscover(null);
		dispose();
	}

	/**
	 * Called from nInit and from the Start button. Disabling Start keeps a second worker from
	 * starting while this one runs, and clearing the root empties the tree, so the selection
	 * listener disables Select until new results arrive.
	 */
	protected void startDiscover(ActionEvent e) {
		fStartButton.setEnabled(false);
		fStopButton.setEnabled(true);
		fProgressBar.setIndeterminate(true);
		((DefaultTreeModel) fServersTree.getModel()).setRoot(null);
		fSwingWorker = new SwingWorker<Integer, Integer>() {

			/*
			 * Main task. Executed in background thread.
			 */
			@Override
			public Integer doInBackground() {
				try {
					// Waits five seconds; cancel(true) interrupts this sleep, the interrupt is
					// caught, and the worker still returns 0.
					Thread.sleep(5000);
				}
				catch (final Exception ex) {
				}
				return 0;
			}

			/*
			 * Executed in event dispatching thread
			 */
			@Override
			public void done() {
				// SwingWorker calls done on the event dispatch thread once doInBackground has
				// ended.
				finished();
			}

			public void finished() {
				// Queues the tree update and then resets the controls to the same stopped state
				// that stopDiscover sets.
				SwingUtilities.invokeLater(new Runnable() {

					@Override
					public void run() {
						updateServersTree();
						fStartButton.setEnabled(true);
						fStopButton.setEnabled(false);
						fProgressBar.setIndeterminate(false);
					}
				});
			}
		};
		fSwingWorker.execute();
	}

	protected void stopDiscover(ActionEvent e) {
		// Only an unfinished worker is cancelled and dropped; a finished one keeps its reference
		// until the next startDiscover replaces it. The buttons and the progress bar are reset
		// either way.
		if (fSwingWorker != null && (!fSwingWorker.isDone())) {
			fSwingWorker.cancel(true);
			fSwingWorker = null;
		}
		fStartButton.setEnabled(true);
		fStopButton.setEnabled(false);
		fProgressBar.setIndeterminate(false);
	}

	/**
	 * Same steps as close but triggered by Go Back; both leave getSelected returning null.
	 */
	protected void back(ActionEvent e) {// on Back button pressed
		fSelectedNode = null;
		stopDiscover(null);
		dispose();
	}

	/**
	 * Stops discovery before disposing, then passes fSelectedNode, which the enabled Select button
	 * or the double-click check keeps non-null.
	 */
	protected void selectServer(ActionEvent e) {
		stopDiscover(null);
		dispose();
		if (fParent != null) {
			fParent.serverConnectionSelected(fSelectedNode);
		}
	}

	public TreeNode getSelected() {
		return fSelectedNode;
	}

	/**
	 * A double-click acts like Select only when the listener has already recorded a leaf; single
	 * clicks are left to the selection listener.
	 */
	protected void nodeSelected(MouseEvent e) {
		if (e.getClickCount() == 2) {
			if (fSelectedNode != null) {
				selectServer(null);
			}
		}
	}

	private void initComponents() {
		fTreeScrollPane = new JScrollPane();
		fServersTree = new JTree();
		fButtonsPanel = new JPanel();
		fButtonsPanel1 = new JPanel();
		fStartButton = new JButton();
		fStopButton = new JButton();
		fBackButton = new JButton();
		fButtonsPanel2 = new JPanel();
		fSelectButton = new JButton();
		fProgressBarPanel = new JPanel();
		fProgressBar = new JProgressBar();
		fServersLabel = new JLabel();
		// Sends the close button to the windowClosing listener and close, which stops the worker
		// before disposing.
		setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
		setTitle("Discovering NORNERA Servers...");
		addWindowListener(new WindowAdapter() {

			@Override
			public void windowClosing(WindowEvent e) {
				close(e);
			}
		});

		Container contentPane = getContentPane();

		//---- fServersTree ----
		fServersTree.setShowsRootHandles(true);
		fServersTree.addMouseListener(new MouseAdapter() {

			@Override
			public void mouseClicked(MouseEvent e) {
				nodeSelected(e);
			}
		});
		fTreeScrollPane.setViewportView(fServersTree);
		//======== fButtonsPanel ========
		{
			fButtonsPanel.setLayout(new FlowLayout());

			//======== fButtonsPanel1 ========
			{
				fButtonsPanel1.setLayout(new FlowLayout(FlowLayout.CENTER, 25, 5));

				//---- fStartButton ----
				fStartButton.setText("Start");
				// Start begins disabled because nInit starts discovery right away.
				fStartButton.setEnabled(false);
				fStartButton.addActionListener(new ActionListener() {

					@Override
					public void actionPerformed(ActionEvent e) {
						startDiscover(e);
					}
				});
				fButtonsPanel1.add(fStartButton);

				//---- fStopButton ----
				fStopButton.setText("Stop");
				fStopButton.addActionListener(new ActionListener() {

					@Override
					public void actionPerformed(ActionEvent e) {
						stopDiscover(e);
					}
				});
				fButtonsPanel1.add(fStopButton);

				//---- fBackButton ----
				fBackButton.setText("Go Back");
				fBackButton.addActionListener(new ActionListener() {

					@Override
					public void actionPerformed(ActionEvent e) {
						back(e);
					}
				});
				fButtonsPanel1.add(fBackButton);
			}
			fButtonsPanel.add(fButtonsPanel1);

			//======== fButtonsPanel2 ========
			{
				fButtonsPanel2.setLayout(new FlowLayout(FlowLayout.CENTER, 25, 5));

				//---- fSelectButton ----
				fSelectButton.setText("Select");
				// Select stays disabled until a leaf is selected.
				fSelectButton.setEnabled(false);
				fSelectButton.addActionListener(new ActionListener() {

					@Override
					public void actionPerformed(ActionEvent e) {
						selectServer(e);
					}
				});
				fButtonsPanel2.add(fSelectButton);
			}
			fButtonsPanel.add(fButtonsPanel2);
		}

		//======== fProgressBarPanel ========
		{

			//---- fProgressBar ----
			fProgressBar.setIndeterminate(true);

			// The progress bar spans the panel width, preferred 524 and stretchable, and keeps its
			// preferred height at the top while the remaining space goes below it.
			GroupLayout fProgressBarPanelLayout = new GroupLayout(fProgressBarPanel);
			fProgressBarPanel.setLayout(fProgressBarPanelLayout);
			fProgressBarPanelLayout.setHorizontalGroup(fProgressBarPanelLayout.createParallelGroup().addComponent(fProgressBar, GroupLayout.DEFAULT_SIZE, 524, Short.MAX_VALUE));
			fProgressBarPanelLayout.setVerticalGroup(fProgressBarPanelLayout.createParallelGroup().addGroup(fProgressBarPanelLayout.createSequentialGroup().addComponent(fProgressBar, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE).addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)));
		}

		//---- fServersLabel ----
		fServersLabel.setText("Discovered NORNERA Servers:");

		GroupLayout contentPaneLayout = new GroupLayout(contentPane);
		contentPane.setLayout(contentPaneLayout);
		// Label, tree, progress bar and buttons sit in one column. linkSize below gives all four
		// the width of the widest of them, with the tree's scroll pane fixed at 524.
		contentPaneLayout.setHorizontalGroup(contentPaneLayout.createParallelGroup().addGroup(contentPaneLayout.createSequentialGroup().addContainerGap().addGroup(contentPaneLayout.createParallelGroup(GroupLayout.Alignment.LEADING, false).addComponent(fTreeScrollPane, GroupLayout.PREFERRED_SIZE, 524, GroupLayout.PREFERRED_SIZE).addComponent(fButtonsPanel, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE).addComponent(fProgressBarPanel, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE).addComponent(fServersLabel, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)).addContainerGap()));
		contentPaneLayout.linkSize(SwingConstants.HORIZONTAL, new Component[] { fButtonsPanel, fProgressBarPanel, fServersLabel, fTreeScrollPane });

		// Only the tree can grow vertically from its preferred 155; the progress bar panel stays
		// at 14 and the buttons panel at 48.
		contentPaneLayout.setVerticalGroup(contentPaneLayout.createParallelGroup().addGroup(contentPaneLayout.createSequentialGroup().addContainerGap().addComponent(fServersLabel).addPreferredGap(LayoutStyle.ComponentPlacement.RELATED).addComponent(fTreeScrollPane, GroupLayout.DEFAULT_SIZE, 155, Short.MAX_VALUE).addPreferredGap(LayoutStyle.ComponentPlacement.RELATED).addComponent(fProgressBarPanel, GroupLayout.PREFERRED_SIZE, 14, GroupLayout.PREFERRED_SIZE).addPreferredGap(LayoutStyle.ComponentPlacement.RELATED).addComponent(fButtonsPanel, GroupLayout.PREFERRED_SIZE, 48, GroupLayout.PREFERRED_SIZE).addContainerGap()));
		pack();
		// pack must come first so that the size used for centring is final.
		setLocationRelativeTo(getOwner());
	}
}
