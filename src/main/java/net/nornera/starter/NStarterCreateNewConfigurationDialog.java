/*
 * Implements a modal Swing dialog for entering or editing one session: its name, application type,
 * host, credentials, alternative session, reconnect count and an optional block of window-layout
 * settings. The constructor builds every widget in initComponents and then wires icons, the
 * application combo, validation listeners and compatibility visibility in nInitComponent. The
 * parent fills the fields through the setters and then calls showDialog, which blocks because the
 * dialog is modal. Document listeners on the text fields keep Save enabled only while host and
 * username are non-blank. saveConfiguration sets fIsValidConfiguration, lets getConfiguration
 * assemble an NStarterConfiguration from the field contents, passes it to the parent as new or
 * modified depending on fOriginalConfigurationName, and hides the dialog.
 */
package net.nornera.starter;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GraphicsEnvironment;
import java.awt.Rectangle;
import java.awt.event.FocusEvent;
import java.awt.event.ItemEvent;
import java.awt.event.KeyEvent;
import java.util.Locale;
import java.util.Vector;

import javax.swing.DefaultListCellRenderer;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.ListCellRenderer;
import javax.swing.MenuSelectionManager;
import javax.swing.UIManager;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * class implements the dialog, where a new connection can be created or an existing one can be
 * modified.
 *
 */
public class NStarterCreateNewConfigurationDialog extends JDialog {

	/**
	 * Fixed serialization id for the Serializable contract that JDialog inherits through
	 * Component.
	 */
	private static final long	serialVersionUID	= 4664686621941268433L;

	/**
	 * reference to the parent dialog
	 */
	private NStarterDialog		fParent;

	/**
	 * flag signaling whether a valid connection has been created with this dialog
	 */
	private boolean				fIsValidConfiguration;

	/**
	 * configuration name, if the configuration should be modified
	 */
	private String				fOriginalConfigurationName;

	/**
	 * warning icon
	 */
	private Icon				fWarningIcon;

	/**
	 * application definitions
	 */
	private NStarterApplication[]	fApplications		= {
			new NStarterApplication(
					NStarterApplication.ApplicationType.Observer,
					"Observer Client",
					new Font("Helvetica", Font.PLAIN, 12),
					Color.BLACK,
					NStarterIconFactrory
							.getImageIcon(NStarterWhiteLabelingManager
									.getMapping("STARTER_OBSERVER_ICON16")), 0),
			new NStarterApplication(NStarterApplication.ApplicationType.LNT,
					"Layout Navigation Tool", new Font("Helvetica",
							Font.PLAIN, 12), Color.BLUE, NStarterIconFactrory
							.getImageIcon(NStarterWhiteLabelingManager
									.getMapping("STARTER_LNT_ICON16")), 1), };

	private JMenuBar			fDialogMenuBar;

	private JMenu				fFileMenu;

	/**
	 * Created disabled and hidden in initComponents and placed in a menu bar that is itself
	 * hidden, so findServer is not reachable through this item unless those flags change.
	 */
	private JMenuItem			fFindServerMenuItem;

	/**
	 * Its enabled state is switched together with fSaveButton by updateConnectionComponents, so
	 * both entry points to saveConfiguration follow the same host and username rule.
	 */
	private JMenuItem			fSaveMenuItem;

	private JMenuItem			fCancelMenuItem;

	private JMenu				fExtrasMenu;

	/**
	 * Its action runs changeCompatibilityMode, which decides visibility from the state of
	 * fCompatibilityCheckBox and not from this item; showDialog clears both.
	 */
	private JCheckBoxMenuItem	fCompatibilityMenuItem;

	private JPanel				fConnectionSettingsPanel;

	private JLabel				fSettingsLabel;

	private JPanel				fSettingsPanel;

	private JPanel				fConnectionSettingsGridPanel;

	private JPanel				fGeneralSettingsPanel;

	private JPanel				fSettingsGridPanel;

	private JLabel				fConfigurationLabel;

	private JTextField			fConfigurationName;

	private JLabel				fApplicationLabel;

	/**
	 * Items are the fApplications entries in array order, so index 0 is the Observer entry and
	 * index 1 the LNT entry; setType, showDialog, applicationSelected and serverConnectionSelected
	 * all select or test by these indices.
	 */
	private JComboBox			fApplication;

	private JLabel				previousConnectionsLabel;

	/**
	 * Holds NStarterConnection objects supplied through setPrevoiusConnections; choosing one
	 * copies its host, user and password into the fields below.
	 */
	private JComboBox			fPreviousConnections;

	private JLabel				fHostnameLabel;

	/**
	 * One of the two fields whose trimmed content must be non-empty before Save is enabled; it is
	 * passed to the configuration untrimmed.
	 */
	private JTextField			fHostname;

	private JCheckBox			fUseSecureConnection;

	private JLabel				fUsernameLabel;

	/**
	 * The second field checked by checkIfAllConnectionFieldsAreValid; blank or whitespace-only
	 * text keeps Save disabled.
	 */
	private JTextField			fUsername;

	private JLabel				fPasswordLabel;

	private JPasswordField		fPassword;

	private JCheckBox			fRememberPassword;

	private JLabel				fAlternativeConfigurationLabel;

	/**
	 * Holds String items; the first is always the empty string, which getConfiguration turns into
	 * a null alternative, and the rest are the names of the parent's other configurations.
	 */
	private JComboBox			fAlternativeConfiguration;

	private JCheckBox			fAlternativeNotification;

	private JLabel				fCompatibilityLabel;

	private JCheckBox			fAutomaticClientDownloadChkBox;

	private JLabel				fReconnectCountLabel;

	/**
	 * Free text; getConfiguration trims and parses it and keeps 1 when it is empty or not an
	 * integer.
	 */
	private JTextField			fReconnectCount;

	private JLabel				fWindowWidthLabel;

	/**
	 * This and the width, height, corner and view-name fields below are shown and read only while
	 * fCompatibilityCheckBox is selected.
	 */
	private JTextField			fWindowWidth;

	private JLabel				fWindowHeightLabel;

	private JTextField			fWindowHeight;

	private JLabel				fUpperLeftXLabel;

	private JTextField			fUpperLeftX;

	private JLabel				fUpperLeftYLabel;

	private JTextField			fUpperLeftY;

	private JLabel				fInitialViewNameLabel;

	private JTextField			fInitialViewName;

	private JCheckBox			fWindowDecoration;

	private JCheckBox			fToolControlBarVisible;

	private JCheckBox			fEventBarVisible;

	private JCheckBox			fOnlineMonitorBarVisible;

	private JCheckBox			fOverlayPaintingEnabled;

	private JPanel				fCompatibilityCheckBoxPanel;

	/**
	 * Drives both which settings rows are visible and whether getConfiguration reads the
	 * window-layout fields or uses screen-derived defaults.
	 */
	private JCheckBox			fCompatibilityCheckBox;

	private JPanel				fButtonPanel;

	private JPanel				fSettingsButtonPanel;

	/**
	 * Starts disabled; updateConnectionComponents enables it once host and username both hold
	 * non-blank text.
	 */
	private JButton				fSaveButton;

	private JButton				fFindButton;

	private JButton				fCancelButton;

	/**
	 * Created invisible, so the warning label inside it is not shown on screen.
	 */
	private JPanel				fWarningPanel;

	private JLabel				fWarningLabel;

	/**
	 * Cell renderer for the application (sub-product) selector.
	 *
	 */
	class ApplicationSelectorCellRenderer implements ListCellRenderer {

		/**
		 * default Renderer
		 */
		protected DefaultListCellRenderer	defaultRenderer	= new DefaultListCellRenderer();

		/**
		 * Delegates to a DefaultListCellRenderer for the look-and-feel selection background and
		 * border, then replaces text, font, icon and, when not selected, the foreground with the
		 * values of the NStarterApplication being drawn. It is used both for the popup rows and
		 * for the closed combo box.
		 */
		@Override
		public Component getListCellRendererComponent(final JList list,
				final Object value, final int index,
				final boolean isSelected, final boolean cellHasFocus) {
			// The cast holds because DefaultListCellRenderer is itself a JLabel and returns
			// itself, so the same label instance is configured on every call.
			final JLabel renderer = (JLabel) this.defaultRenderer
					.getListCellRendererComponent(list, value, index, isSelected,
							cellHasFocus);
			// Every item in fApplication is an NStarterApplication, so the cast succeeds for each
			// cell the combo draws.
			final NStarterApplication app = (NStarterApplication) value;
			// A selected row keeps the look-and-feel selection foreground so its text stays
			// readable against the selection background; other rows get the application's own
			// colour, e.g. blue for the LNT entry.
			if (!isSelected) {
				renderer.setForeground(app.fForeground);
			}
			// An application without an icon keeps whatever icon the default renderer set for this
			// value.
			if (app.fIcon != null) {
				renderer.setIcon(app.fIcon);
			}
			// The entry's fName is shown instead of the object's toString text that the default
			// renderer put there.
			renderer.setText(app.fName);
			renderer.setFont(app.fFont);
			return renderer;
		}
	}

	/**
	 * initialization method, called from the dialog creation
	 */
	private void nInitComponent() {
		// Cleared so that getConfiguration returns null until saveConfiguration has passed its
		// validation.
		this.fIsValidConfiguration = false;

		// set the window title and icon
		String product = NStarterWhiteLabelingManager
				.getMapping("STARTER_PRODUCT_NAME");
		// When the white-labeling mapping has no product name, the title falls back to "Starter",
		// giving "Starter - Session Editor".
		if (product == null) {
			product = "Starter";
		}
		setTitle(product + " - Session Editor");
		// The icon is looked up through the white-labeling mapping and its image becomes the
		// dialog's window icon; this replaces the plain title set in initComponents.
		setIconImage(NStarterIconFactrory.getImageIcon(
				NStarterWhiteLabelingManager.getMapping("STARTER_TITLE_ICON"))
				.getImage());

		// gets the warning icon from the system
		this.fWarningIcon = UIManager.getIcon("OptionPane.warningIcon");

		// set the button icons
		this.fFindButton.setIcon(NStarterIconFactrory
				.getImageIcon("resources/icons/find16.png"));
		// The menu items receive the same icons as the matching buttons so both forms of each
		// action look alike.
		this.fFindServerMenuItem.setIcon(NStarterIconFactrory
				.getImageIcon("resources/icons/find16.png"));
		this.fSaveButton.setIcon(NStarterIconFactrory
				.getImageIcon("resources/icons/save16.png"));
		this.fSaveMenuItem.setIcon(NStarterIconFactrory
				.getImageIcon("resources/icons/save16.png"));
		this.fCancelButton.setIcon(NStarterIconFactrory
				.getImageIcon("resources/icons/cancel16.png"));
		this.fCancelMenuItem.setIcon(NStarterIconFactrory
				.getImageIcon("resources/icons/cancel16.png"));

		// fill the application selection combobox with
		// the application types, and set the respective
		// cell renderer
		this.fApplication.removeAllItems();
		// Items are added in array order, which fixes the index-to-type mapping that the
		// index-based selections elsewhere depend on.
		for (final NStarterApplication item : this.fApplications) {
			this.fApplication.addItem(item);
		}
		// The renderer draws the NStarterApplication items with their own name, font, colour and
		// icon.
		final ApplicationSelectorCellRenderer renderer =
				new ApplicationSelectorCellRenderer();
		this.fApplication.setRenderer(renderer);

		// add document listener to each text field to track and validate the
		// connection data
		this.fConfigurationName.getDocument().addDocumentListener(
				new ConnectionValidationDocumentListener());
		// Each field gets its own listener instance; any insert, remove or attribute change in
		// host, username, password, name or reconnect count re-evaluates whether Save is enabled,
		// even though only host and username decide it.
		this.fHostname.getDocument().addDocumentListener(
				new ConnectionValidationDocumentListener());
		this.fUsername.getDocument().addDocumentListener(
				new ConnectionValidationDocumentListener());
		this.fPassword.getDocument().addDocumentListener(
				new ConnectionValidationDocumentListener());
		this.fReconnectCount.getDocument().addDocumentListener(
				new ConnectionValidationDocumentListener());

		// disable the compatibility settings and hide their fields
		this.fCompatibilityCheckBox.setSelected(false);
		// With the checkbox cleared this hides every compatibility row and packs, so the first
		// layout of the dialog shows only the basic session settings.
		changeCompatibilityMode();
		// Packing again after hiding the rows shrinks the non-resizable dialog to the visible
		// components before it is centred.
		pack();
		// initially, center on the parent's location
		setLocationRelativeTo(this.fParent);
		// Focus starts in the session name field, the first element of the focus chain set up in
		// initComponents.
		this.fConfigurationName.requestFocus();
	}

	/**
	 * default constructor, sets the parameters to the given values
	 *
	 * @param parent
	 *            - parent dialog
	 */
	public NStarterCreateNewConfigurationDialog(final NStarterDialog parent) {
		// Modal dialog owned by the parent, so setVisible(true) in showDialog blocks the caller
		// until the dialog is hidden by save or cancel.
		super(parent, true);
		this.fParent = parent;
		// initComponents must run first because nInitComponent sets icons, items and listeners on
		// the widgets it creates.
		initComponents();
		nInitComponent();
	}

	/**
	 * sets the previous connections vector for the dialog drop-down box
	 *
	 * @param connections
	 *            - vector with previous connections
	 */
	public void setPrevoiusConnections(final Vector<NStarterConnection> connections) {
		// The list is cleared before refilling so repeated calls replace the entries instead of
		// appending; the resulting deselection yields a null item, which
		// previousConnectionSelected ignores.
		this.fPreviousConnections.removeAllItems();
		for (final NStarterConnection conn : connections) {
			// Adding the first element to an empty combo model selects it, so the first
			// connection's host, user and password are copied into the fields through
			// previousConnectionSelected as soon as this loop starts.
			this.fPreviousConnections.addItem(conn);
		}
	}

	/**
	 * sets the default host for the dialog text field
	 *
	 * @param host
	 *            - host
	 */
	public void setHost(final String host) {
		this.fHostname.setText(host);
	}

	/**
	 * sets the default alternative configuration for the dialog combo box
	 *
	 * @param config
	 *            - configuration name
	 */
	public void setAlternativeConfiguration(final String config) {
		if (config == null) {
			// A null name selects the empty first item; on this non-editable combo a value not in
			// the list leaves the selection unchanged, so setConfigurationName, which rebuilds the
			// list, has to be called before this method.
			this.fAlternativeConfiguration.setSelectedItem("");
		} else {
			this.fAlternativeConfiguration.setSelectedItem(config);
		}
	}

	/**
	 * sets the default value for the alternative notification checkbox
	 *
	 * @param notify
	 *            - flag if alternative notification should be used
	 */
	public void setAlternativeNotification(final boolean notify) {
		// Only sets the checkbox; the value reaches the configuration through getConfiguration.
		this.fAlternativeNotification.setSelected(notify);
	}

	/**
	 * sets the default user name for the dialog text field
	 *
	 * @param user
	 *            - user name
	 */
	public void setUserName(final String user) {
		// Editing this field fires the validation listener, so setting a non-blank user together
		// with a host enables Save.
		this.fUsername.setText(user);
	}

	/**
	 * sets the default password for the dialog text field
	 *
	 * @param psw
	 *            - password
	 */
	public void setPassword(final String psw) {
		// The password is not part of the Save rule; getConfiguration copies it out of the field's
		// char array.
		this.fPassword.setText(psw);
	}

	/**
	 * sets the default application for the dialog combo box
	 *
	 * @param type
	 *            - application type
	 */
	public void setType(final NStarterApplication.ApplicationType type) {
		if (type == NStarterApplication.ApplicationType.Observer) {
			// Observer maps to index 0 and LNT to index 1, matching the order of fApplications;
			// any other type leaves the current selection as it is.
			this.fApplication.setSelectedIndex(0);
		} else
			if (type == NStarterApplication.ApplicationType.LNT) {
				this.fApplication.setSelectedIndex(1);
			}
	}

	/**
	 * sets the default configuration name for the dialog text field
	 *
	 * @param name
	 *            - configuration name
	 */
	public void setConfigurationName(final String name) {
		// Stored so saveConfiguration can decide between creating and modifying; null or "default"
		// means the result is treated as a new configuration.
		this.fOriginalConfigurationName = name;
		if (name == null) {
			this.fConfigurationName.setText("");
		} else {
			this.fConfigurationName.setText(name);
		}
		// Rebuilding the alternative list after the name is set excludes this session from its own
		// alternatives; the rebuild also resets the selection to the empty item, so
		// setAlternativeConfiguration must follow this call.
		refreshAlternativeConfigurations();
	}

	/**
	 * sets the default password remember flag for the dialog checkbox
	 *
	 * @param set
	 *            - flag for remembering the user's password
	 */
	public void setRemember(final boolean set) {
		// Checked by default in initComponents and in showDialog(true); the flag is handed
		// unchanged to the configuration.
		this.fRememberPassword.setSelected(set);
	}

	/**
	 * sets the default secure connection flag for the dialog checkbox
	 *
	 * @param set
	 *            - secure connection flag
	 */
	public void setSecureConnection(final boolean set) {
		// The flag goes directly into the configuration; the dialog applies no rule to it.
		this.fUseSecureConnection.setSelected(set);
	}

	/**
	 * sets the default automatic download enabled flag for the dialog checkbox
	 * @param enabled - automatic client download flag
	 */
	public void setAutomaticClientDownloadEnabled(final boolean enabled) {
		// This checkbox is not part of the compatibility block, so it stays visible and is always
		// read by getConfiguration.
		this.fAutomaticClientDownloadChkBox.setSelected(enabled);
	}

	/**
	 * sets the default connection retry count for the dialog text field
	 *
	 * @param value
	 *            - reconnect count
	 */
	public void setReconnectCount(final int value) {
		// Stored as decimal text, e.g. 3 becomes "3", which getConfiguration parses back after
		// trimming.
		this.fReconnectCount.setText(Integer.toString(value));
	}

	/**
	 * sets the default window decoration flag for the dialog checkbox
	 *
	 * @param set
	 *            - window decoration flag
	 */
	public void setDecoration(final boolean set) {
		// Although this checkbox is hidden outside compatibility mode, getConfiguration reads it
		// in both modes.
		this.fWindowDecoration.setSelected(set);
	}

	/**
	 * sets the default width for the dialog text field
	 *
	 * @param value
	 *            - window width
	 */
	public void setWidth(final int value) {
		// Written as text; getConfiguration uses it only in compatibility mode and only when it
		// parses to a value above zero.
		this.fWindowWidth.setText(Integer.toString(value));
	}

	/**
	 * sets the default height for the dialog text field
	 *
	 * @param value
	 *            - window height
	 */
	public void setHeight(final int value) {
		// Same rule as the width: a non-positive or non-numeric value falls back to the
		// screen-derived height.
		this.fWindowHeight.setText(Integer.toString(value));
	}

	/**
	 * sets the default upper-left corner x value for the dialog text field
	 *
	 * @param value
	 *            - window upper left corner x value
	 */
	public void setULX(final int value) {
		// In compatibility mode any integer is accepted, including negative values; non-numeric
		// text becomes 0.
		this.fUpperLeftX.setText(Integer.toString(value));
	}

	/**
	 * sets the default upper-left corner y value for the dialog text field
	 *
	 * @param value
	 *            - window upper left corner y value
	 */
	public void setULY(final int value) {
		// Parsed with the same rule as the x value.
		this.fUpperLeftY.setText(Integer.toString(value));
	}

	/**
	 * sets the default initial name for the dialog text field
	 *
	 * @param name
	 *            - initial view name
	 */
	public void setInitialName(final String name) {
		// Trimmed by getConfiguration before it is stored in the configuration.
		this.fInitialViewName.setText(name);
	}

	/**
	 * sets the default tool control bar visible flag for the dialog checkbox
	 *
	 * @param set
	 *            - tool control bar visible flag
	 */
	public void setToolBarControlVisible(final boolean set) {
		// Read only in compatibility mode; otherwise getConfiguration passes true.
		this.fToolControlBarVisible.setSelected(set);
	}

	/**
	 * sets the default event bar visible flag for the dialog checkbox
	 *
	 * @param set
	 *            - event bar visible flag
	 */
	public void setEventBarVisible(final boolean set) {
		// Read only in compatibility mode; otherwise getConfiguration passes true.
		this.fEventBarVisible.setSelected(set);
	}

	/**
	 * sets the default online monitor control bar visible flag for the dialog checkbox
	 *
	 * @param set
	 *            - online monitor control bar visible flag
	 */
	public void setOnlineMonitorControlBarVisible(final boolean set) {
		// Read only in compatibility mode; otherwise getConfiguration passes true.
		this.fOnlineMonitorBarVisible.setSelected(set);
	}

	/**
	 * sets the default overlay painting enabled flag the dialog checkbox
	 *
	 * @param set
	 *            - overlay painting enabled flag
	 */
	public void setOverlayPaintingEnabled(final boolean set) {
		// Read only in compatibility mode; otherwise getConfiguration passes true.
		this.fOverlayPaintingEnabled.setSelected(set);
	}

	/**
	 * method returns the maximum window size depending on the OS size of the
	 * given working area (e.g. taskbar is not included)
	 *
	 * @return - max window size
	 */
	private Dimension getMaxWindowSize() {
		// The local graphics environment reports the usable desktop area, which excludes areas
		// such as a taskbar.
		final GraphicsEnvironment ge = GraphicsEnvironment
				.getLocalGraphicsEnvironment();
		// Bounds of the usable area on the default screen, used as the starting point for the
		// window size.
		final Rectangle rect = ge.getMaximumWindowBounds();
		// Both sides are reduced by fixed amounts, e.g. bounds of 1920 by 1040 give 1910 by 1005.
		return new Dimension(rect.width - 10, rect.height - 35);
	}

	/**
	 * parses the given text as an integer, or returns the fallback value if it is not numeric
	 */
	private int parseIntOrDefault(final String text, final int fallback) {
		// Integer.parseInt throws NumberFormatException for empty, null, non-numeric,
		// surrounding-space or out-of-range text, so "abc", " 12" and "" all produce the fallback
		// while "-5" parses to -5.
		try {
			return Integer.parseInt(text);
		} catch (final NumberFormatException e) {
			return fallback;
		}
	}

	/**
	 * the method creates a configuration object depending on the values given
	 * in the dialog
	 *
	 * @return - the configuration object or null
	 */
	public NStarterConfiguration getConfiguration() {
		// Returns null unless saveConfiguration has just validated the fields, so a caller reading
		// the result after a cancel or a window close gets null.
		if (!this.fIsValidConfiguration) {
			return null;
		}

		// the method creates a configuration object depending on the values
		// given in the dialog
		final NStarterApplication app =
				(NStarterApplication) this.fApplication.getSelectedItem();
		// Stays null for any application type other than Observer and LNT.
		ImageIcon icon = null;

		// load the correct icon
		if (app.fType == NStarterApplication.ApplicationType.Observer) {
			// The configuration carries the larger icon variant from the white-labeling mapping,
			// while the combo box shows the small one.
			icon = NStarterIconFactrory
					.getImageIcon(NStarterWhiteLabelingManager
							.getMapping("STARTER_OBSERVER_ICON32"));
		} else
			if (app.fType == NStarterApplication.ApplicationType.LNT) {
				icon = NStarterIconFactrory
						.getImageIcon(NStarterWhiteLabelingManager
								.getMapping("STARTER_LNT_ICON32"));
			}

		// Outside compatibility mode the window fills the reduced desktop area at the origin, with
		// every bar visible and overlay painting enabled.
		final Dimension windowSize = getMaxWindowSize();
		int width = windowSize.width;
		int height = windowSize.height;
		int ulx = 0;
		int uly = 0;
		String initial = "";
		boolean tcbVisible = true;
		boolean ebVisible = true;
		boolean omcbVisible = true;
		boolean opEnabled = true;

		// in compatibility mode, the dimensions are taken from the
		// corresponding fields
		if (this.fCompatibilityCheckBox.isSelected()) {
			// A positive number is used as given, anything else falls back to the screen width:
			// "800" gives 800, while "", "0", "-5" or "abc" (parsed to 0) give windowSize.width.
			width = this.fWindowWidth.getText().length() > 0 &&
					parseIntOrDefault(this.fWindowWidth.getText(), 0) > 0 ?
					parseIntOrDefault(this.fWindowWidth.getText(), 0) : windowSize.width;
			// Same rule for the height: only a value above zero replaces windowSize.height.
			height = this.fWindowHeight.getText().length() > 0 &&
					parseIntOrDefault(this.fWindowHeight.getText(), 0) > 0 ?
					parseIntOrDefault(this.fWindowHeight.getText(), 0) : windowSize.height;
			// No range check here, so "-20" gives -20; empty or non-numeric text gives 0.
			ulx = this.fUpperLeftX.getText().length() > 0 ?
					parseIntOrDefault(this.fUpperLeftX.getText(), 0) : 0;
			uly = this.fUpperLeftY.getText().length() > 0 ?
					parseIntOrDefault(this.fUpperLeftY.getText(), 0) : 0;
			// Empty text stays empty; the trim happens when the configuration is built.
			initial = this.fInitialViewName.getText().length() > 0 ?
					this.fInitialViewName.getText() : "";
			// These four flags come from the checkboxes only in compatibility mode; otherwise the
			// defaults of true above are kept.
			tcbVisible = this.fToolControlBarVisible.isSelected();
			ebVisible = this.fEventBarVisible.isSelected();
			omcbVisible = this.fOnlineMonitorBarVisible.isSelected();
			opEnabled = this.fOverlayPaintingEnabled.isSelected();
		}

		// Default used when the field is empty or not an integer.
		int reconnectCount = 1;
		// Trimmed first so " 3 " parses to 3; "x" keeps 1, while "0" and negative numbers are
		// accepted as typed.
		final String rc = this.fReconnectCount.getText().trim();
		if (rc != null && !rc.equals("")) {
			try {
				reconnectCount = Integer.parseInt(rc);
			} catch (final NumberFormatException e) {
				// keep the default reconnect count
			}
		}

		// return the corresponding configuration
		final String altConfig =
				this.fAlternativeConfiguration.getSelectedItem() != null &&
				((String) this.fAlternativeConfiguration.getSelectedItem())
						.trim().length() != 0 ?
						((String) this.fAlternativeConfiguration.getSelectedItem())
								.trim() : null;
		// The name is trimmed but host and username are passed as typed; the password is copied
		// from the field's char array into a new String, and the alternative is null when the
		// empty item or blank text is selected.
		return new NStarterConfiguration(
				app.fType,
				this.fConfigurationName.getText().trim(),
				this.fHostname.getText(),
				this.fUseSecureConnection.isSelected(),
				icon,
				this.fUsername.getText(),
				new String(this.fPassword.getPassword()),
				this.fRememberPassword.isSelected(),
				altConfig,
				this.fAlternativeNotification.isSelected(),
				this.fWindowDecoration.isSelected(),
				width,
				height,
				ulx,
				uly,
				initial.trim(),
				tcbVisible,
				ebVisible,
				omcbVisible,
				opEnabled,
				this.fAutomaticClientDownloadChkBox.isSelected(),
				reconnectCount);
	}

	/**
	 * warning label update hook; currently does nothing
	 *
	 * @param text
	 *            - warning text
	 * @param icon
	 *            - warning icon
	 */
	private void updateWarningLabel(final String text, final Icon icon) {
	}

	/**
	 * mouse click event slot, clicking the warning label will cause a
	 * clearing of the text and icon
	 */
	protected void clearWarningLabel() {
		// Passing nulls asks for an empty text and no icon.
		updateWarningLabel(null, null);
	}

	/**
	 * private method to refresh the alternative configurations
	 */
	private void refreshAlternativeConfigurations() {
		// The list is rebuilt from the parent's current configurations on every call, which drops
		// the previous selection.
		this.fAlternativeConfiguration.removeAllItems();
		// The empty first item stands for no alternative and is the one selected right after the
		// rebuild, because the first item added to an empty combo is selected automatically.
		this.fAlternativeConfiguration.addItem("");
		// Reads the field's current text, so setConfigurationName sets the text before calling
		// this method.
		final String configName = this.fConfigurationName.getText().trim();
		// Each configuration known to the parent is offered in the parent's order.
		for (final NStarterConfiguration config : this.fParent
				.getConfigurations()) {
			// Skips only the session being edited: with name "A" and configurations A and B the
			// list becomes "", "B"; with a blank name every configuration is listed.
			if (configName.length() != 0 && configName.equals(config.fName)) {
				continue;
			}
			this.fAlternativeConfiguration.addItem(config.fName);
		}
	}

	/**
	 * application selector event slot, updates the warning for the selected application
	 * @param evt - event
	 */
	protected void applicationSelected(final ItemEvent evt) {
		// A selection change fires a deselect and a select event, both with ID ITEM_STATE_CHANGED,
		// so the body runs twice for one change; each pass reads the new selection and arrives at
		// the same result.
		if (evt.getSource() == this.fApplication &&
				evt.getID() == ItemEvent.ITEM_STATE_CHANGED) {
			// Index 1 is the LNT entry; the os.name property is upper-cased with Locale.ENGLISH so
			// the check does not depend on the default locale's case rules, e.g. "Linux" becomes
			// "LINUX", has no "WINDOWS" and produces the warning.
			if (this.fApplication.getSelectedIndex() == 1 &&
					System.getProperty("os.name").toUpperCase(Locale.ENGLISH)
							.indexOf("WINDOWS") == -1) {
				// if LNT is the selected application, it is only allowed to run
				// under windows OS
				updateWarningLabel("LNT is allowed to run only under Windows OS!",
						this.fWarningIcon);
			} else
				if (this.fApplication.getSelectedIndex() == 2) {
					this.fApplication.setSelectedIndex(0);
					updateWarningLabel("NCT is not yet available!",
							this.fWarningIcon);
				} else {
					updateWarningLabel(null, null);
				}
			// After any application change focus moves to Save so Enter or Space can confirm
			// directly.
			this.fSaveButton.requestFocus();
		}
	}

	/**
	 * find server slot, opens the corresponding finder dialog
	 */
	protected void findServer() {
		// A new finder dialog is built on each call, with this dialog passed to its constructor.
		NStarterFinderDialog finder = new NStarterFinderDialog(this);
		finder.setVisible(true);
	}
	
	/**
	 * Fills the dialog from a finder result: null is ignored, otherwise the name becomes
	 * "automatic", the application is chosen by index from the node's type and the host is taken
	 * from the node's address. These text changes fire the validation listeners, and focus moves
	 * to the username field because the credentials still have to be typed.
	 */
	public void serverConnectionSelected(NStarterFinderDialog.TreeNode treeNode) {
		if (treeNode != null) {
			this.fConfigurationName.setText("automatic");
			if (treeNode.fType == NStarterApplication.ApplicationType.Observer) {
				this.fApplication.setSelectedIndex(0);
			} else
				if (treeNode.fType == NStarterApplication.ApplicationType.LNT) {
					this.fApplication.setSelectedIndex(1);
				} else
					if (treeNode.fType == NStarterApplication.ApplicationType.NCT) {
						this.fApplication.setSelectedIndex(2);
					}
			this.fHostname.setText(treeNode.fAddress);
			this.fUsername.requestFocus();

		}
	}

	/**
	 * method to show the dialog from the parent
	 *
	 * @param reset
	 *            - flag telling the dialog that all fields be reset before
	 *            display
	 */
	public void showDialog(final boolean reset) {
		// Cleared on every show so a true left over from an earlier save cannot make
		// getConfiguration return a result after this session is cancelled.
		this.fIsValidConfiguration = false;
		// With reset false the values put in by the setters stay in place, which is how an
		// existing configuration is edited.
		if (reset) {
			// reset all values to default
			this.fConfigurationName.setText("");
			this.fApplication.setSelectedIndex(0);
			if (this.fPreviousConnections.getItemCount() > 0) {
				// Clears the selection; the resulting null item is ignored by
				// previousConnectionSelected, so the fields reset below are not refilled.
				this.fPreviousConnections.setSelectedIndex(-1);
			}
			this.fHostname.setText("");
			// The empty item exists because refreshAlternativeConfigurations always adds it first;
			// selecting it means no alternative session.
			this.fAlternativeConfiguration.setSelectedItem("");
			this.fAlternativeNotification.setSelected(false);
			this.fUsername.setText("");
			this.fPassword.setText("");
			// The remember-password and decoration defaults match the initial states set in
			// initComponents.
			this.fRememberPassword.setSelected(true);
			this.fWindowDecoration.setSelected(true);
			// The width and height fields show the same screen-derived size that getConfiguration
			// uses when these fields are empty or not positive.
			final Dimension windowSize = getMaxWindowSize();
			this.fWindowWidth.setText("" + windowSize.width);
			this.fWindowHeight.setText("" + windowSize.height);
			this.fUpperLeftX.setText("0");
			this.fUpperLeftY.setText("0");
			this.fInitialViewName.setText("");
			this.fToolControlBarVisible.setSelected(true);
			this.fEventBarVisible.setSelected(true);
			this.fOnlineMonitorBarVisible.setSelected(true);
			this.fOverlayPaintingEnabled.setSelected(true);
			// Reconnect count resets to "1", the same value getConfiguration falls back to.
			this.fReconnectCount.setText("" + 1);
		}

		// enable the save components only if the connection fields are valid
		updateConnectionComponents(checkIfAllConnectionFieldsAreValid());

		// disable the compatibility settings and update the menu items
		this.fCompatibilityMenuItem.setSelected(false);
		// Clearing a selected checkbox fires its item listener, which hides the compatibility
		// rows; if it was already clear no event fires and the earlier visibility remains.
		this.fCompatibilityCheckBox.setSelected(false);
		// reorganize component places
		pack();
		// Focus is requested before showing so the session name field is focused when the dialog
		// opens.
		this.fConfigurationName.requestFocus();
		// Blocks here until saveConfiguration or cancelConfiguration hides the dialog, after which
		// the caller can read getConfiguration.
		setVisible(true);
	}

	/**
	 * save configuration & close slot
 	 */
	protected void saveConfiguration() {
		// The flag must be set before getConfiguration(), which returns null while it is false.
		// Enter in the session name, hostname, username or password field calls this method too,
		// so it returns early while the connection fields are not valid.
		if (!checkIfAllConnectionFieldsAreValid()) {
			// Returning here leaves fIsValidConfiguration false, so the dialog stays open and
			// getConfiguration still returns null.
			return;
		}
		this.fIsValidConfiguration = true;

		// Cannot be null here because the flag was just set; it reads every field once, so later
		// edits do not change the object handed to the parent.
		final NStarterConfiguration newConfiguration = getConfiguration();

		// Editing an existing session, e.g. "Lab", calls modifyConfiguration with the old name
		// even when the name field was changed, so the parent can replace the entry under its
		// previous name.
		if (this.fOriginalConfigurationName == null ||
				this.fOriginalConfigurationName.equals("default")) {
			this.fParent.newConfigurationCreated(newConfiguration);
		} else {
			this.fParent.modifyConfiguration(
					this.fOriginalConfigurationName, newConfiguration);
		}
		// The parent selects the saved entry by its trimmed new name.
		this.fParent.setConfigurationSelected(newConfiguration.getName());

		// Hiding the modal dialog returns control to the code that called showDialog.
		setVisible(false);
	}

	/**
	 * close slot
	 */
	protected void cancelConfiguration() {
		// Leaves fIsValidConfiguration false, so getConfiguration returns null after a cancel, the
		// Escape key or closing the window.
		setVisible(false);
	}

	/**
	 * slot to switch the visibility of the compatibility label and input fields
	 */
	protected void changeCompatibilityMode() {
		// switch the visibility
		if (this.fCompatibilityCheckBox.isSelected()) {
			// Shows the fifteen layout components as a group; fCompatibilityLabel is not part of
			// either branch and keeps the hidden state set in initComponents.
			this.fWindowWidthLabel.setVisible(true);
			this.fWindowWidth.setVisible(true);
			this.fWindowHeightLabel.setVisible(true);
			this.fWindowHeight.setVisible(true);
			this.fUpperLeftXLabel.setVisible(true);
			this.fUpperLeftX.setVisible(true);
			this.fUpperLeftYLabel.setVisible(true);
			this.fUpperLeftY.setVisible(true);
			this.fInitialViewNameLabel.setVisible(true);
			this.fInitialViewName.setVisible(true);
			this.fToolControlBarVisible.setVisible(true);
			this.fEventBarVisible.setVisible(true);
			this.fOnlineMonitorBarVisible.setVisible(true);
			this.fOverlayPaintingEnabled.setVisible(true);
			this.fWindowDecoration.setVisible(true);
		} else {
			// Hiding these rows also hides the decoration checkbox, although getConfiguration
			// still reads its value.
			this.fWindowWidthLabel.setVisible(false);
			this.fWindowWidth.setVisible(false);
			this.fWindowHeightLabel.setVisible(false);
			this.fWindowHeight.setVisible(false);
			this.fUpperLeftXLabel.setVisible(false);
			this.fUpperLeftX.setVisible(false);
			this.fUpperLeftYLabel.setVisible(false);
			this.fUpperLeftY.setVisible(false);
			this.fInitialViewNameLabel.setVisible(false);
			this.fInitialViewName.setVisible(false);
			this.fToolControlBarVisible.setVisible(false);
			this.fEventBarVisible.setVisible(false);
			this.fOnlineMonitorBarVisible.setVisible(false);
			this.fOverlayPaintingEnabled.setVisible(false);
			this.fWindowDecoration.setVisible(false);
		}
		// The dialog is not resizable, so packing is what makes it grow or shrink with the shown
		// or hidden rows.
		pack();
	}

	/**
	 * previous connection selection event slot
	 * @param evt - event
	 */
	protected void previousConnectionSelected(final ItemEvent evt) {
		// Runs for both the deselect and select events of one change; by then the combo already
		// reports the new selection, so the same connection is copied twice.
		if (evt.getSource() == this.fPreviousConnections &&
				evt.getID() == ItemEvent.ITEM_STATE_CHANGED) {
			final NStarterConnection conn =
					(NStarterConnection) this.fPreviousConnections.getSelectedItem();
			// A null selection, from removeAllItems or showDialog's setSelectedIndex(-1), leaves
			// the fields untouched.
			if (conn != null) {
				// Setting host and user fires the validation listeners, so a stored connection
				// with both values enables Save.
				this.fHostname.setText(conn.getHost());
				this.fUsername.setText(conn.getUser());
				this.fPassword.setText(conn.getPasswd());
				this.fSaveButton.requestFocus();
			}
		}
	}

	/**
	 * changing the parameter to true enables the save button and menu item
	 * @param set - set the connection related components enabled
	 */
	protected void updateConnectionComponents(final boolean set) {
		// Closes any open menu before the Save item's enabled state changes.
		MenuSelectionManager.defaultManager().clearSelectedPath();
		// Button and menu item are switched together so both ways of saving follow the same rule.
		this.fSaveButton.setEnabled(set);
		this.fSaveMenuItem.setEnabled(set);
	}

	/**
	 * method returns true, if the hostname and username fields are not empty
	 * @return flag for connection fields validation
	 */
	protected boolean checkIfAllConnectionFieldsAreValid() {
		// Only host and username are required; name and password may be empty, and "  " counts as
		// empty after trimming.
		boolean set = false;
		if (this.fHostname.getText().trim().length() > 0 &&
				this.fUsername.getText().trim().length() > 0) {
			set = true;
		}
		return set;
	}

	/**
	 * text field focus gained slot, selects whole text
	 * @param evt - event
	 */
	protected void textFieldFocusGained(final FocusEvent evt) {
		// JPasswordField is a JTextField subclass, so the password field takes this path too.
		if (evt.getSource() instanceof JTextField) {
			final JTextField field = (JTextField) evt.getSource();
			// Selecting all text lets a user overwrite a prefilled value by typing.
			field.selectAll();
		}
	}

	/**
	 * text field focus lost slot, moves cursor after the last letter
	 * @param evt - event
	 */
	protected void textFieldFocusLost(final FocusEvent evt) {
		if (evt.getSource() instanceof JTextField) {
			final JTextField field = (JTextField) evt.getSource();
			// Collapsing the selection to the end leaves the caret after the last character, so
			// the field does not keep showing a selection after focus moves away.
			final int length = field.getText().length();
			field.select(length, length);
		}
	}

	/**
	 * key event typed slot, transfers focus on enter, closes dialog on escape
	 * @param evt - event
	 */
	protected void keyPressed(final KeyEvent evt) {
		final int key = evt.getKeyCode();
		// These keys arrive from the Save and Cancel buttons, where Enter moves focus along the
		// chain instead of pressing the button.
		if (key == KeyEvent.VK_ENTER) {
			transferFocus();
		} else
			if (key == KeyEvent.VK_ESCAPE) {
				// Escape behaves like Cancel and leaves fIsValidConfiguration false.
				cancelConfiguration();
			}
	}

	/**
	 * class implements the connection based validation
	 *
	 */
	class ConnectionValidationDocumentListener implements DocumentListener {

		/**
		 * Called for attribute changes; plain text fields rarely produce them, but validation runs
		 * anyway so every kind of change is covered.
		 */
		@Override
		public void changedUpdate(final DocumentEvent e) {
			updateConnectionComponents(checkIfAllConnectionFieldsAreValid());
		}

		@Override
		public void insertUpdate(final DocumentEvent e) {
			// setText on a non-empty field fires a remove and then an insert, so the validation
			// runs twice per programmatic change and ends with the state after the insert.
			updateConnectionComponents(checkIfAllConnectionFieldsAreValid());
		}

		@Override
		public void removeUpdate(final DocumentEvent e) {
			// Deleting the last character of host or username disables Save immediately.
			updateConnectionComponents(checkIfAllConnectionFieldsAreValid());
		}
	}

	/**
	 * This method is called from within the constructor to initialize the form.
	 */
	private void initComponents() {
        // Every widget is constructed before any is configured because the focus-chain calls below
        // refer to components declared further down.
        fDialogMenuBar = new javax.swing.JMenuBar();
        fFileMenu = new javax.swing.JMenu();
        fFindServerMenuItem = new javax.swing.JMenuItem();
        fSaveMenuItem = new javax.swing.JMenuItem();
        fCancelMenuItem = new javax.swing.JMenuItem();
        fExtrasMenu = new javax.swing.JMenu();
        fCompatibilityMenuItem = new javax.swing.JCheckBoxMenuItem();
        fConnectionSettingsPanel = new javax.swing.JPanel();
        fSettingsLabel = new javax.swing.JLabel();
        fSettingsPanel = new javax.swing.JPanel();
        fConnectionSettingsGridPanel = new javax.swing.JPanel();
        fGeneralSettingsPanel = new javax.swing.JPanel();
        fSettingsGridPanel = new javax.swing.JPanel();
        fConfigurationLabel = new javax.swing.JLabel();
        fConfigurationName = new javax.swing.JTextField();
        fApplicationLabel = new javax.swing.JLabel();
        fApplication = new javax.swing.JComboBox<Object>();
        previousConnectionsLabel = new javax.swing.JLabel();
        fPreviousConnections = new javax.swing.JComboBox<Object>();
        fHostnameLabel = new javax.swing.JLabel();
        fHostname = new javax.swing.JTextField();
        fUseSecureConnection = new javax.swing.JCheckBox();
        fUsernameLabel = new javax.swing.JLabel();
        fUsername = new javax.swing.JTextField();
        fPasswordLabel = new javax.swing.JLabel();
        fPassword = new javax.swing.JPasswordField();
        fRememberPassword = new javax.swing.JCheckBox();
        fAlternativeConfigurationLabel = new javax.swing.JLabel();
        fAlternativeConfiguration = new javax.swing.JComboBox<Object>();
        fAlternativeNotification = new javax.swing.JCheckBox();
        fCompatibilityLabel = new javax.swing.JLabel();
        fAutomaticClientDownloadChkBox = new javax.swing.JCheckBox();
        fReconnectCountLabel = new javax.swing.JLabel();
        fReconnectCount = new javax.swing.JTextField();
        fWindowWidthLabel = new javax.swing.JLabel();
        fWindowWidth = new javax.swing.JTextField();
        fWindowHeightLabel = new javax.swing.JLabel();
        fWindowHeight = new javax.swing.JTextField();
        fUpperLeftXLabel = new javax.swing.JLabel();
        fUpperLeftX = new javax.swing.JTextField();
        fUpperLeftYLabel = new javax.swing.JLabel();
        fUpperLeftY = new javax.swing.JTextField();
        fInitialViewNameLabel = new javax.swing.JLabel();
        fInitialViewName = new javax.swing.JTextField();
        fWindowDecoration = new javax.swing.JCheckBox();
        fToolControlBarVisible = new javax.swing.JCheckBox();
        fEventBarVisible = new javax.swing.JCheckBox();
        fOnlineMonitorBarVisible = new javax.swing.JCheckBox();
        fOverlayPaintingEnabled = new javax.swing.JCheckBox();
        fCompatibilityCheckBoxPanel = new javax.swing.JPanel();
        fCompatibilityCheckBox = new javax.swing.JCheckBox();
        fButtonPanel = new javax.swing.JPanel();
        fSettingsButtonPanel = new javax.swing.JPanel();
        fSaveButton = new javax.swing.JButton();
        fFindButton = new javax.swing.JButton();
        fCancelButton = new javax.swing.JButton();
        fWarningPanel = new javax.swing.JPanel();
        fWarningLabel = new javax.swing.JLabel();

        // Replaced by the white-labeled title in nInitComponent.
        setTitle("Starter - Session Editor");
        // With resizing off, the dialog's size comes only from the pack calls after each
        // visibility change.
        setResizable(false);
        addWindowListener(new java.awt.event.WindowAdapter() {
            public void windowClosing(java.awt.event.WindowEvent evt) {
                // Closing the window goes through cancelConfiguration, so the result is the same
                // as pressing Cancel.
                cancelConfiguration();
            }
        });

        // The content pane holds the single settings panel added at the end of this method.
        getContentPane().setLayout(new java.awt.FlowLayout());

        // The menu bar is installed but not shown, so its items are not displayed; their enabled
        // states are still kept in step with the buttons.
        fDialogMenuBar.setVisible(false);
        fDialogMenuBar.setRequestFocusEnabled(false);
        fDialogMenuBar.setFocusable(false);
        fFileMenu.setText("File");
        fFileMenu.setFocusPainted(true);
        fFindServerMenuItem.setText("Find Server");
        // Find Server starts disabled and hidden, like fFindButton below.
        fFindServerMenuItem.setEnabled(false);
        fFindServerMenuItem.setVisible(false);
        fFindServerMenuItem.setFocusable(true);
        fFindServerMenuItem.setFocusPainted(true);
        fFindServerMenuItem.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                findServer();
            }
        });

        fFileMenu.add(fFindServerMenuItem);

        fSaveMenuItem.setText("Save");
        // Starts disabled, matching fSaveButton until the validation enables both.
        fSaveMenuItem.setEnabled(false);
        fSaveMenuItem.setFocusable(true);
        fSaveMenuItem.setFocusPainted(true);
        fSaveMenuItem.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                saveConfiguration();
            }
        });

        fFileMenu.add(fSaveMenuItem);

        fCancelMenuItem.setText("Cancel");
        fCancelMenuItem.setFocusable(true);
        fCancelMenuItem.setFocusPainted(true);
        fCancelMenuItem.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                cancelConfiguration();
            }
        });

        fFileMenu.add(fCancelMenuItem);

        fDialogMenuBar.add(fFileMenu);

        fExtrasMenu.setText("Extras");
        fExtrasMenu.setFocusPainted(true);
        fCompatibilityMenuItem.setText("Compatibility Settings");
        fCompatibilityMenuItem.setFocusable(true);
        fCompatibilityMenuItem.setFocusPainted(true);
        // Runs changeCompatibilityMode, which acts on fCompatibilityCheckBox's state and not on
        // this item's.
        fCompatibilityMenuItem.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                changeCompatibilityMode();
            }
        });

        fExtrasMenu.add(fCompatibilityMenuItem);

        fDialogMenuBar.add(fExtrasMenu);

        setJMenuBar(fDialogMenuBar);

        fConnectionSettingsPanel.setFocusable(false);
        fConnectionSettingsPanel.setRequestFocusEnabled(false);
        // The outer panel stacks, in rows 0 to 4, the heading, the settings box, the compatibility
        // checkbox, the buttons and the warning panel.
        fConnectionSettingsPanel.setLayout(new java.awt.GridBagLayout());

        ((java.awt.GridBagLayout)fConnectionSettingsPanel.getLayout()).columnWidths = new int[] {0, 0};
        ((java.awt.GridBagLayout)fConnectionSettingsPanel.getLayout()).rowHeights = new int[] {0, 0, 0, 0, 0, 0};
        ((java.awt.GridBagLayout)fConnectionSettingsPanel.getLayout()).columnWeights = new double[] {0.0, 0.0001};
        ((java.awt.GridBagLayout)fConnectionSettingsPanel.getLayout()).rowWeights = new double[] {0.0, 0.0, 0.0, 0.0, 0.0, 0.0001};
        fSettingsLabel.setText("Session Settings");
        fSettingsLabel.setFocusable(false);
        fSettingsLabel.setRequestFocusEnabled(false);
        // Row 0 holds the heading with a gap of 10 below it.
        fConnectionSettingsPanel.add(fSettingsLabel, new java.awt.GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, java.awt.GridBagConstraints.CENTER, java.awt.GridBagConstraints.BOTH, new java.awt.Insets(5, 0, 10, 0), 0, 0));

        fSettingsPanel.setBorder(new javax.swing.border.LineBorder(java.awt.Color.lightGray));
        fSettingsPanel.setRequestFocusEnabled(false);
        fSettingsPanel.setFocusable(false);
        fSettingsPanel.setLayout(new java.awt.FlowLayout());

        fConnectionSettingsGridPanel.setLayout(new java.awt.GridBagLayout());

        ((java.awt.GridBagLayout)fConnectionSettingsGridPanel.getLayout()).columnWidths = new int[] {0, 0};
        ((java.awt.GridBagLayout)fConnectionSettingsGridPanel.getLayout()).rowHeights = new int[] {0, 0, 0};
        ((java.awt.GridBagLayout)fConnectionSettingsGridPanel.getLayout()).columnWeights = new double[] {1.0, 0.0001};
        ((java.awt.GridBagLayout)fConnectionSettingsGridPanel.getLayout()).rowWeights = new double[] {0.0, 0.0, 0.0001};
        fGeneralSettingsPanel.setLayout(new java.awt.FlowLayout());

        // Keeps the settings grid at least 430 by 230 even when the compatibility rows are hidden.
        fSettingsGridPanel.setMinimumSize(new java.awt.Dimension(430, 230));
        fSettingsGridPanel.setLayout(new java.awt.GridBagLayout());

        ((java.awt.GridBagLayout)fSettingsGridPanel.getLayout()).columnWidths = new int[] {180, 250, 0};
        ((java.awt.GridBagLayout)fSettingsGridPanel.getLayout()).rowHeights = new int[] {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
        ((java.awt.GridBagLayout)fSettingsGridPanel.getLayout()).columnWeights = new double[] {0.0, 0.0, 0.0001};
        ((java.awt.GridBagLayout)fSettingsGridPanel.getLayout()).rowWeights = new double[] {0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0001};
        fConfigurationLabel.setText("Session name:");
        // Labels go in column 0, aligned east against their fields in column 1, with a right inset
        // of 5.
        fSettingsGridPanel.add(fConfigurationLabel, new java.awt.GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, java.awt.GridBagConstraints.EAST, java.awt.GridBagConstraints.VERTICAL, new java.awt.Insets(0, 0, 5, 5), 0, 0));

        fConfigurationName.setColumns(20);
        // Tab order runs name, application, previous connections, host, secure connection,
        // username, password, remember password, alternative session, notification, compatibility
        // checkbox, Save, Cancel and back to name.
        fConfigurationName.setNextFocusableComponent(fApplication);
        fConfigurationName.setPreferredSize(new java.awt.Dimension(250, 22));
        fConfigurationName.setMargin(new java.awt.Insets(2, 2, 2, 2));
        // Focus gain selects all text and focus loss puts the caret at the end.
        fConfigurationName.addFocusListener(new java.awt.event.FocusAdapter() {
            public void focusGained(java.awt.event.FocusEvent evt) {
                textFieldFocusGained(evt);
            }
            public void focusLost(java.awt.event.FocusEvent evt) {
                textFieldFocusLost(evt);
            }
        });
        // Enter in this field fires the action event, which attempts a save; the host and username
        // check inside saveConfiguration decides whether it proceeds.
        fConfigurationName.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                saveConfiguration();
            }
        });

        fSettingsGridPanel.add(fConfigurationName, new java.awt.GridBagConstraints(1, 0, 1, 1, 0.0, 0.0, java.awt.GridBagConstraints.CENTER, java.awt.GridBagConstraints.BOTH, new java.awt.Insets(0, 0, 5, 0), 0, 0));

        fApplicationLabel.setText("Application:");
        fApplicationLabel.setHorizontalAlignment(2);
        fSettingsGridPanel.add(fApplicationLabel, new java.awt.GridBagConstraints(0, 1, 1, 1, 0.0, 0.0, java.awt.GridBagConstraints.EAST, java.awt.GridBagConstraints.VERTICAL, new java.awt.Insets(0, 0, 5, 5), 0, 0));

        // At most three rows in the popup, enough for the two entries without scrolling.
        fApplication.setMaximumRowCount(3);
        fApplication.setPreferredSize(new java.awt.Dimension(250, 22));
        fApplication.setNextFocusableComponent(fPreviousConnections);
        // Item events go to applicationSelected, which runs on both halves of each selection
        // change.
        fApplication.addItemListener(new java.awt.event.ItemListener() {
            public void itemStateChanged(java.awt.event.ItemEvent evt) {
                applicationSelected(evt);
            }
        });

        fSettingsGridPanel.add(fApplication, new java.awt.GridBagConstraints(1, 1, 1, 1, 0.0, 0.0, java.awt.GridBagConstraints.CENTER, java.awt.GridBagConstraints.BOTH, new java.awt.Insets(0, 0, 5, 0), 0, 0));

        previousConnectionsLabel.setText("Previous Connections:");
        fSettingsGridPanel.add(previousConnectionsLabel, new java.awt.GridBagConstraints(0, 2, 1, 1, 0.0, 0.0, java.awt.GridBagConstraints.EAST, java.awt.GridBagConstraints.VERTICAL, new java.awt.Insets(0, 0, 5, 5), 0, 0));

        fPreviousConnections.setPreferredSize(new java.awt.Dimension(250, 22));
        fPreviousConnections.setNextFocusableComponent(fHostname);
        // Item events go to previousConnectionSelected, which copies the chosen connection into
        // host, username and password.
        fPreviousConnections.addItemListener(new java.awt.event.ItemListener() {
            public void itemStateChanged(java.awt.event.ItemEvent evt) {
                previousConnectionSelected(evt);
            }
        });

        fSettingsGridPanel.add(fPreviousConnections, new java.awt.GridBagConstraints(1, 2, 1, 1, 0.0, 0.0, java.awt.GridBagConstraints.CENTER, java.awt.GridBagConstraints.BOTH, new java.awt.Insets(0, 0, 5, 0), 0, 0));

        fHostnameLabel.setText("Hostname or IP address:");
        fSettingsGridPanel.add(fHostnameLabel, new java.awt.GridBagConstraints(0, 3, 1, 1, 0.0, 0.0, java.awt.GridBagConstraints.EAST, java.awt.GridBagConstraints.VERTICAL, new java.awt.Insets(0, 0, 5, 5), 0, 0));

        fHostname.setColumns(20);
        fHostname.setPreferredSize(new java.awt.Dimension(250, 22));
        fHostname.setNextFocusableComponent(fUseSecureConnection);
        fHostname.addFocusListener(new java.awt.event.FocusAdapter() {
            public void focusGained(java.awt.event.FocusEvent evt) {
                textFieldFocusGained(evt);
            }
            public void focusLost(java.awt.event.FocusEvent evt) {
                textFieldFocusLost(evt);
            }
        });
        // Enter in the host field also attempts a save.
        fHostname.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                saveConfiguration();
            }
        });

        fSettingsGridPanel.add(fHostname, new java.awt.GridBagConstraints(1, 3, 1, 1, 0.0, 0.0, java.awt.GridBagConstraints.CENTER, java.awt.GridBagConstraints.BOTH, new java.awt.Insets(0, 0, 5, 0), 0, 0));

        fUseSecureConnection.setText("Use secure connection");
        fUseSecureConnection.setNextFocusableComponent(fUsername);
        // Row 5 gets no component, leaving a gap between the host block and the credentials block;
        // rows 9, 12 and 15 are left empty the same way.
        fSettingsGridPanel.add(fUseSecureConnection, new java.awt.GridBagConstraints(1, 4, 1, 1, 0.0, 0.0, java.awt.GridBagConstraints.CENTER, java.awt.GridBagConstraints.BOTH, new java.awt.Insets(0, 0, 5, 0), 0, 0));

        fUsernameLabel.setText("Username:");
        fSettingsGridPanel.add(fUsernameLabel, new java.awt.GridBagConstraints(0, 6, 1, 1, 0.0, 0.0, java.awt.GridBagConstraints.EAST, java.awt.GridBagConstraints.VERTICAL, new java.awt.Insets(0, 0, 5, 5), 0, 0));

        fUsername.setColumns(20);
        fUsername.setNextFocusableComponent(fPassword);
        fUsername.setPreferredSize(new java.awt.Dimension(250, 22));
        fUsername.addFocusListener(new java.awt.event.FocusAdapter() {
            public void focusGained(java.awt.event.FocusEvent evt) {
                textFieldFocusGained(evt);
            }
            public void focusLost(java.awt.event.FocusEvent evt) {
                textFieldFocusLost(evt);
            }
        });
        // Enter in the username field also attempts a save.
        fUsername.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                saveConfiguration();
            }
        });

        fSettingsGridPanel.add(fUsername, new java.awt.GridBagConstraints(1, 6, 1, 1, 0.0, 0.0, java.awt.GridBagConstraints.CENTER, java.awt.GridBagConstraints.BOTH, new java.awt.Insets(0, 0, 5, 0), 0, 0));

        fPasswordLabel.setText("Password:");
        fSettingsGridPanel.add(fPasswordLabel, new java.awt.GridBagConstraints(0, 7, 1, 1, 0.0, 0.0, java.awt.GridBagConstraints.EAST, java.awt.GridBagConstraints.VERTICAL, new java.awt.Insets(0, 0, 5, 5), 0, 0));

        fPassword.setColumns(20);
        fPassword.setNextFocusableComponent(fRememberPassword);
        fPassword.addFocusListener(new java.awt.event.FocusAdapter() {
            public void focusGained(java.awt.event.FocusEvent evt) {
                textFieldFocusGained(evt);
            }
            public void focusLost(java.awt.event.FocusEvent evt) {
                textFieldFocusLost(evt);
            }
        });
        // Enter in the password field also attempts a save.
        fPassword.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                saveConfiguration();
            }
        });

        fSettingsGridPanel.add(fPassword, new java.awt.GridBagConstraints(1, 7, 1, 1, 0.0, 0.0, java.awt.GridBagConstraints.CENTER, java.awt.GridBagConstraints.BOTH, new java.awt.Insets(0, 0, 5, 0), 0, 0));

        fRememberPassword.setText("Remember password");
        fRememberPassword.setNextFocusableComponent(fAlternativeConfiguration);
        // Checked by default; showDialog(true) restores this state.
        fRememberPassword.setSelected(true);
        fSettingsGridPanel.add(fRememberPassword, new java.awt.GridBagConstraints(1, 8, 1, 1, 0.0, 0.0, java.awt.GridBagConstraints.CENTER, java.awt.GridBagConstraints.BOTH, new java.awt.Insets(0, 0, 5, 0), 0, 0));

        fAlternativeConfigurationLabel.setText("Alternative Session:");
        fSettingsGridPanel.add(fAlternativeConfigurationLabel, new java.awt.GridBagConstraints(0, 10, 1, 1, 0.0, 0.0, java.awt.GridBagConstraints.EAST, java.awt.GridBagConstraints.VERTICAL, new java.awt.Insets(0, 0, 5, 5), 0, 0));

        fAlternativeConfiguration.setNextFocusableComponent(fAlternativeNotification);
        // The list stays empty until setConfigurationName calls refreshAlternativeConfigurations,
        // which adds the blank item and the parent's configuration names.
        fSettingsGridPanel.add(fAlternativeConfiguration, new java.awt.GridBagConstraints(1, 10, 1, 1, 0.0, 0.0, java.awt.GridBagConstraints.CENTER, java.awt.GridBagConstraints.BOTH, new java.awt.Insets(0, 0, 5, 0), 0, 0));

        fAlternativeNotification.setText("Show message if alternative session started");
        fAlternativeNotification.setNextFocusableComponent(fCompatibilityCheckBox);
        fSettingsGridPanel.add(fAlternativeNotification, new java.awt.GridBagConstraints(1, 11, 1, 1, 0.0, 0.0, java.awt.GridBagConstraints.CENTER, java.awt.GridBagConstraints.BOTH, new java.awt.Insets(0, 0, 5, 0), 0, 0));

        fCompatibilityLabel.setText("Compatibility Settings:");
        fCompatibilityLabel.setIcon(null);
        // Hidden here and never shown by changeCompatibilityMode, so row 13 shows only the
        // download checkbox.
        fCompatibilityLabel.setVisible(false);
        fSettingsGridPanel.add(fCompatibilityLabel, new java.awt.GridBagConstraints(0, 13, 1, 1, 0.0, 0.0, java.awt.GridBagConstraints.WEST, java.awt.GridBagConstraints.VERTICAL, new java.awt.Insets(0, 0, 5, 5), 0, 0));

        fAutomaticClientDownloadChkBox.setText("Download client without asking");
        // The download checkbox sits outside the compatibility group and stays visible in both
        // modes.
        fSettingsGridPanel.add(fAutomaticClientDownloadChkBox, new java.awt.GridBagConstraints(1, 13, 1, 1, 0.0, 0.0, java.awt.GridBagConstraints.CENTER, java.awt.GridBagConstraints.BOTH, new java.awt.Insets(0, 0, 5, 0), 0, 0));

        fReconnectCountLabel.setText("Reconnect count:");
        fSettingsGridPanel.add(fReconnectCountLabel, new java.awt.GridBagConstraints(0, 14, 1, 1, 0.0, 0.0, java.awt.GridBagConstraints.EAST, java.awt.GridBagConstraints.VERTICAL, new java.awt.Insets(0, 0, 5, 5), 0, 0));

        // The reconnect field gets no preferred size of its own; the 250-wide second column and
        // the BOTH fill size it.
        fSettingsGridPanel.add(fReconnectCount, new java.awt.GridBagConstraints(1, 14, 1, 1, 0.0, 0.0, java.awt.GridBagConstraints.CENTER, java.awt.GridBagConstraints.BOTH, new java.awt.Insets(0, 0, 5, 0), 0, 0));

        fWindowWidthLabel.setText("Window width:");
        fSettingsGridPanel.add(fWindowWidthLabel, new java.awt.GridBagConstraints(0, 16, 1, 1, 0.0, 0.0, java.awt.GridBagConstraints.EAST, java.awt.GridBagConstraints.VERTICAL, new java.awt.Insets(0, 0, 5, 5), 0, 0));

        fWindowWidth.setColumns(10);
        // The initial "0" would make getConfiguration fall back to the screen size;
        // showDialog(true) replaces it with the computed width.
        fWindowWidth.setText("0");
        fWindowWidth.setNextFocusableComponent(fWindowHeight);
        fWindowWidth.setMargin(new java.awt.Insets(2, 2, 2, 2));
        fWindowWidth.setPreferredSize(new java.awt.Dimension(60, 22));
        fSettingsGridPanel.add(fWindowWidth, new java.awt.GridBagConstraints(1, 16, 1, 1, 0.0, 0.0, java.awt.GridBagConstraints.CENTER, java.awt.GridBagConstraints.BOTH, new java.awt.Insets(0, 0, 5, 0), 0, 0));

        fWindowHeightLabel.setText("Window height:");
        fSettingsGridPanel.add(fWindowHeightLabel, new java.awt.GridBagConstraints(0, 17, 1, 1, 0.0, 0.0, java.awt.GridBagConstraints.EAST, java.awt.GridBagConstraints.VERTICAL, new java.awt.Insets(0, 0, 5, 5), 0, 0));

        fWindowHeight.setColumns(10);
        fWindowHeight.setText("0");
        fWindowHeight.setNextFocusableComponent(fUpperLeftX);
        fWindowHeight.setMargin(new java.awt.Insets(2, 2, 2, 2));
        fWindowHeight.setPreferredSize(new java.awt.Dimension(60, 22));
        fSettingsGridPanel.add(fWindowHeight, new java.awt.GridBagConstraints(1, 17, 1, 1, 0.0, 0.0, java.awt.GridBagConstraints.CENTER, java.awt.GridBagConstraints.BOTH, new java.awt.Insets(0, 0, 5, 0), 0, 0));

        fUpperLeftXLabel.setText("Upper left corner X:");
        fSettingsGridPanel.add(fUpperLeftXLabel, new java.awt.GridBagConstraints(0, 18, 1, 1, 0.0, 0.0, java.awt.GridBagConstraints.EAST, java.awt.GridBagConstraints.VERTICAL, new java.awt.Insets(0, 0, 5, 5), 0, 0));

        fUpperLeftX.setColumns(10);
        fUpperLeftX.setText("0");
        fUpperLeftX.setNextFocusableComponent(fUpperLeftY);
        // The preferred width of this field is 120, whereas the width, height and y fields use 60.
        fUpperLeftX.setPreferredSize(new java.awt.Dimension(120, 22));
        fSettingsGridPanel.add(fUpperLeftX, new java.awt.GridBagConstraints(1, 18, 1, 1, 0.0, 0.0, java.awt.GridBagConstraints.CENTER, java.awt.GridBagConstraints.BOTH, new java.awt.Insets(0, 0, 5, 0), 0, 0));

        fUpperLeftYLabel.setText("Upper left corner Y:");
        fSettingsGridPanel.add(fUpperLeftYLabel, new java.awt.GridBagConstraints(0, 19, 1, 1, 0.0, 0.0, java.awt.GridBagConstraints.EAST, java.awt.GridBagConstraints.VERTICAL, new java.awt.Insets(0, 0, 5, 5), 0, 0));

        fUpperLeftY.setColumns(10);
        fUpperLeftY.setText("0");
        fUpperLeftY.setNextFocusableComponent(fInitialViewName);
        fUpperLeftY.setMargin(new java.awt.Insets(2, 2, 2, 2));
        fUpperLeftY.setPreferredSize(new java.awt.Dimension(60, 22));
        fSettingsGridPanel.add(fUpperLeftY, new java.awt.GridBagConstraints(1, 19, 1, 1, 0.0, 0.0, java.awt.GridBagConstraints.CENTER, java.awt.GridBagConstraints.BOTH, new java.awt.Insets(0, 0, 5, 0), 0, 0));

        fInitialViewNameLabel.setText("Initial monitor view name:");
        fSettingsGridPanel.add(fInitialViewNameLabel, new java.awt.GridBagConstraints(0, 20, 1, 1, 0.0, 0.0, java.awt.GridBagConstraints.EAST, java.awt.GridBagConstraints.VERTICAL, new java.awt.Insets(0, 0, 5, 5), 0, 0));

        fInitialViewName.setColumns(20);
        fInitialViewName.setNextFocusableComponent(fWindowDecoration);
        fInitialViewName.setMargin(new java.awt.Insets(2, 2, 2, 2));
        fInitialViewName.setPreferredSize(new java.awt.Dimension(180, 22));
        fSettingsGridPanel.add(fInitialViewName, new java.awt.GridBagConstraints(1, 20, 1, 1, 0.0, 0.0, java.awt.GridBagConstraints.CENTER, java.awt.GridBagConstraints.BOTH, new java.awt.Insets(0, 0, 5, 0), 0, 0));

        fWindowDecoration.setText("Window decoration visible");
        fWindowDecoration.setNextFocusableComponent(fToolControlBarVisible);
        // Checked by default, matching the reset value in showDialog.
        fWindowDecoration.setSelected(true);
        fSettingsGridPanel.add(fWindowDecoration, new java.awt.GridBagConstraints(1, 21, 1, 1, 0.0, 0.0, java.awt.GridBagConstraints.CENTER, java.awt.GridBagConstraints.BOTH, new java.awt.Insets(0, 0, 5, 0), 0, 0));

        fToolControlBarVisible.setText("Tool control bar visible");
        fToolControlBarVisible.setSelected(true);
        fToolControlBarVisible.setNextFocusableComponent(fEventBarVisible);
        fSettingsGridPanel.add(fToolControlBarVisible, new java.awt.GridBagConstraints(1, 22, 1, 1, 0.0, 0.0, java.awt.GridBagConstraints.CENTER, java.awt.GridBagConstraints.BOTH, new java.awt.Insets(0, 0, 5, 0), 0, 0));

        fEventBarVisible.setText("Event bar visible");
        fEventBarVisible.setSelected(true);
        fEventBarVisible.setNextFocusableComponent(fOnlineMonitorBarVisible);
        fSettingsGridPanel.add(fEventBarVisible, new java.awt.GridBagConstraints(1, 23, 1, 1, 0.0, 0.0, java.awt.GridBagConstraints.CENTER, java.awt.GridBagConstraints.BOTH, new java.awt.Insets(0, 0, 5, 0), 0, 0));

        fOnlineMonitorBarVisible.setText("Online monitor bar visible");
        fOnlineMonitorBarVisible.setSelected(true);
        fOnlineMonitorBarVisible.setNextFocusableComponent(fOverlayPaintingEnabled);
        fSettingsGridPanel.add(fOnlineMonitorBarVisible, new java.awt.GridBagConstraints(1, 24, 1, 1, 0.0, 0.0, java.awt.GridBagConstraints.CENTER, java.awt.GridBagConstraints.BOTH, new java.awt.Insets(0, 0, 5, 0), 0, 0));

        fOverlayPaintingEnabled.setText("Overlay painting enabled");
        fOverlayPaintingEnabled.setSelected(true);
        fOverlayPaintingEnabled.setNextFocusableComponent(fCompatibilityCheckBox);
        // The last row of the grid gets no bottom inset.
        fSettingsGridPanel.add(fOverlayPaintingEnabled, new java.awt.GridBagConstraints(1, 25, 1, 1, 0.0, 0.0, java.awt.GridBagConstraints.CENTER, java.awt.GridBagConstraints.BOTH, new java.awt.Insets(0, 0, 0, 0), 0, 0));

        // The grid sits inside a FlowLayout panel, then a GridBag panel, then the bordered panel,
        // so it keeps its preferred size instead of stretching.
        fGeneralSettingsPanel.add(fSettingsGridPanel);

        fConnectionSettingsGridPanel.add(fGeneralSettingsPanel, new java.awt.GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, java.awt.GridBagConstraints.WEST, java.awt.GridBagConstraints.VERTICAL, new java.awt.Insets(0, 0, 0, 0), 0, 0));

        fSettingsPanel.add(fConnectionSettingsGridPanel);

        // Row 1 of the outer panel holds the bordered settings box.
        fConnectionSettingsPanel.add(fSettingsPanel, new java.awt.GridBagConstraints(0, 1, 1, 1, 0.0, 0.0, java.awt.GridBagConstraints.CENTER, java.awt.GridBagConstraints.BOTH, new java.awt.Insets(0, 0, 5, 0), 0, 0));

        fCompatibilityCheckBoxPanel.setFocusable(false);
        fCompatibilityCheckBoxPanel.setRequestFocusEnabled(false);
        // Flow layout without gaps for the single compatibility checkbox.
        fCompatibilityCheckBoxPanel.setLayout(new java.awt.FlowLayout(0, 0, 0));

        fCompatibilityCheckBox.setText("Show settings for pre-4.0 releases");
        // Smaller italic font for the compatibility checkbox.
        fCompatibilityCheckBox.setFont(new java.awt.Font("Dialog", 2, 10));
        fCompatibilityCheckBox.setNextFocusableComponent(fSaveButton);
        // An item listener fires for user clicks and for programmatic setSelected calls that
        // change the state, so nInitComponent and showDialog also update the rows through it.
        fCompatibilityCheckBox.addItemListener(new java.awt.event.ItemListener() {
            public void itemStateChanged(java.awt.event.ItemEvent evt) {
                changeCompatibilityMode();
            }
        });

        fCompatibilityCheckBoxPanel.add(fCompatibilityCheckBox);

        fConnectionSettingsPanel.add(fCompatibilityCheckBoxPanel, new java.awt.GridBagConstraints(0, 2, 1, 1, 0.0, 0.0, java.awt.GridBagConstraints.CENTER, java.awt.GridBagConstraints.BOTH, new java.awt.Insets(0, 0, 5, 0), 0, 0));

        fButtonPanel.setFocusable(false);
        fButtonPanel.setRequestFocusEnabled(false);
        // A one-row grid holding the right-aligned button panel.
        fButtonPanel.setLayout(new java.awt.GridLayout(1, 2));

        fSettingsButtonPanel.setRequestFocusEnabled(false);
        fSettingsButtonPanel.setFocusable(false);
        fSettingsButtonPanel.setLayout(new java.awt.FlowLayout(2));

        fSaveButton.setText("Save");
        // Starts disabled; showDialog and the document listeners enable it once host and username
        // are filled.
        fSaveButton.setEnabled(false);
        fSaveButton.setNextFocusableComponent(fCancelButton);
        fSaveButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                saveConfiguration();
            }
        });
        // Key presses on Save go to the dialog's keyPressed, where Enter moves focus on and Escape
        // cancels.
        fSaveButton.addKeyListener(new java.awt.event.KeyAdapter() {
            public void keyPressed(java.awt.event.KeyEvent evt) {
                NStarterCreateNewConfigurationDialog.this.keyPressed(evt);
            }
        });

        fSettingsButtonPanel.add(fSaveButton);

        fFindButton.setText("Find Server");
        fFindButton.setEnabled(false);
        fFindButton.setVisible(false);
        // The Find Server button is invisible, disabled and unfocusable, so the focus chain skips
        // it.
        fFindButton.setFocusable(false);
        fFindButton.setRequestFocusEnabled(false);
        fFindButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                findServer();
            }
        });

        fSettingsButtonPanel.add(fFindButton);

        fCancelButton.setText("Cancel");
        // Closes the focus loop back to the session name field.
        fCancelButton.setNextFocusableComponent(fConfigurationName);
        fCancelButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                cancelConfiguration();
            }
        });
        // The same Enter and Escape handling as on Save.
        fCancelButton.addKeyListener(new java.awt.event.KeyAdapter() {
            public void keyPressed(java.awt.event.KeyEvent evt) {
                NStarterCreateNewConfigurationDialog.this.keyPressed(evt);
            }
        });

        fSettingsButtonPanel.add(fCancelButton);

        fButtonPanel.add(fSettingsButtonPanel);

        fConnectionSettingsPanel.add(fButtonPanel, new java.awt.GridBagConstraints(0, 3, 1, 1, 0.0, 0.0, java.awt.GridBagConstraints.CENTER, java.awt.GridBagConstraints.BOTH, new java.awt.Insets(0, 0, 5, 0), 0, 0));

        fWarningPanel.setPreferredSize(new java.awt.Dimension(200, 45));
        fWarningPanel.setMinimumSize(new java.awt.Dimension(200, 45));
        // The warning panel starts hidden, and nothing shown here makes it visible.
        fWarningPanel.setVisible(false);
        fWarningPanel.setFocusable(false);
        fWarningPanel.setRequestFocusEnabled(false);
        fWarningPanel.setLayout(new java.awt.FlowLayout());

        fWarningLabel.setFocusable(false);
        fWarningLabel.setRequestFocusEnabled(false);
        // A click on the warning label calls clearWarningLabel.
        fWarningLabel.addMouseListener(new java.awt.event.MouseAdapter() {
            public void mouseClicked(java.awt.event.MouseEvent evt) {
                clearWarningLabel();
            }
        });

        fWarningPanel.add(fWarningLabel);

        fConnectionSettingsPanel.add(fWarningPanel, new java.awt.GridBagConstraints(0, 4, 1, 1, 0.0, 0.0, java.awt.GridBagConstraints.CENTER, java.awt.GridBagConstraints.BOTH, new java.awt.Insets(0, 0, 0, 0), 0, 0));

        // Everything is placed in the content pane through this one panel.
        getContentPane().add(fConnectionSettingsPanel);

        // Sizes the dialog to all rows, including the compatibility rows that are still visible at
        // this point; nInitComponent packs again after hiding them.
        pack();
        // The owner is the parent dialog passed to the constructor.
        setLocationRelativeTo(getOwner());
    }

}
