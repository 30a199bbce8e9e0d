/*
 * Runs a Swing window that lists saved connection sessions, lets the user add, edit, delete and
 * start them, and keeps them in an INI file under the install root. On construction it sizes
 * itself from the screen, builds its widgets, and loads or migrates the stored configuration into
 * fConfigurations, which is kept sorted and read directly by the one-column table model. It then
 * starts the sessions the caller named, builds a session for a given server, or hands off to a
 * standalone start. Starting runs on a worker thread: for each session it prepares a Helper, shows
 * a download dialog on the event thread, and calls execDialog to pass start parameters to the
 * parent ApplicationStarter, falling back along the chain of alternative sessions when a start
 * fails. The selection listener keeps fSelectedConfigurations, and the enabled state of buttons
 * and menu items, in step with the table, and key handling adds row navigation and a timed
 * quick-search popup.
 */
package net.nornera.starter;

import common.utils.ArmsMessage;
import common.utils.INIFile;
import common.utils.InstallDir;
import common.utils.Log;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GraphicsEnvironment;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.Vector;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.JWindow;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.UIManager;
import javax.swing.border.BevelBorder;
import javax.swing.border.LineBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.plaf.ColorUIResource;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;

import net.nornera.client.gui.components.utils.TablePacker;
import net.nornera.client.utils.ExceptionUtils;
import net.nornera.observer.gui.components.compound.LogSelectorDialog;

import support.starter.ApplicationStarter;
import support.starter.Communicator;
import support.starter.CommunicatorListener;
import support.starter.Helper;

/**
 * The table and every action read fConfigurations and fSelectedConfigurations, so any code that
 * changes fConfigurations must fire a table data change afterwards or the rows shown go stale.
 */
public class NStarterDialog extends JFrame
{ 
  /**
   * Milliseconds the quick-search popup stays up after the last keystroke. The single-shot timer
   * restarts on each key, so typing 'a', pausing one second and typing 'b' keeps it up until two
   * seconds after 'b'.
   */
  public static final int SEARCH_VISIBLE_TIME = 2000;
  private static final long serialVersionUID = 8417801127517778316L;
  
  /**
   * Supplies the install root that is put in front of both config file names.
   */
  protected InstallDir fInstallDirManager;
  
  /**
   * When true, nInit loads no configuration and the constructor goes straight to the standalone
   * start.
   */
  private boolean fClientOnServer;
	/**
	 * Set once any name passed to the constructor matches a loaded session; read through
	 * isInitialConfigLoaded.
	 */
	private boolean fInitialConfigLoaded;
  
  /**
   * All sessions, sorted by fConfigurationsComparator after each load, add or replace. The table
   * row index equals the list index, which locateConfiguration and the selection code rely on.
   */
  protected List<NStarterConfiguration> fConfigurations;
  private NStarterConfigurationComparator fConfigurationsComparator;
  private ConfigurationsTableModel fConfigurationsTableModel;
  /**
   * Rebuilt by sectionSelected on each selection change; connectTo copies it before starting, so
   * later clicks do not alter a run in progress.
   */
  protected List<NStarterConfiguration> fSelectedConfigurations;
  
  protected JPopupMenu fConfigurationsTablePopupMenu;
  private JMenuItem fConnectConfigurationMenuItem;
  private JMenuItem fCreateConfigurationMenuItem;
  private JMenuItem fModifyConfigurationMenuItem;
  private JMenuItem fDeleteConfigurationMenuItem;
  private JMenuItem fCloseConfigurationMenuItem;
  private JMenuItem fSaveLogFilesMenuItem;
  
  protected JTable fConfigurationsTable;

  private Icon fWarningIcon;
  private Icon fWelcomeIcon;
  
  private NStarterCreateNewConfigurationDialog fNewConfigurationDialog;
  protected NStarterDownloadDialog fDownloadDialog;
  
  private boolean fFirstInstall;
  
  /**
   * Count of sessions whose start failed in the current connectTo run, written by the worker
   * thread; when it ends at zero the window hides.
   */
  protected int fSessionStartFailed;

  /**
   * Handshake flag for getServerVersion: 1 while waiting for an answer, 0 once a reply or timeout
   * has arrived. It is read and written under that call's lock.
   */
  protected int fCommunicationState;
  /**
   * Reply stored by the Communicator callback; null until one arrives.
   */
  protected ArmsMessage fResponse;
  /**
   * Set by the Communicator callback when the user cancels; a cancelled exchange yields no
   * version.
   */
  protected boolean fUserCancelled;
	  
  // Quick search
  protected JWindow fSearchWindow;
  protected JTextField fSearchField;
  protected Timer fSearchTimer;
  /**
   * Guards fSearchWindow and fSearchTimer between the key handlers and the timer callback.
   */
  protected Object fSearchLock;
  /**
   * Guards fDownloadDialog in the runnables that create, update and dispose it.
   */
  protected Object fDownloadDialogLock;
  
  /**
   * When true the log selector is asked for client logs only; saveLogFiles sets it after an old or
   * unreachable server when the user chooses to continue.
   */
  protected boolean fGetOnlyClientLogs;
  
  /**
   * Both file names are looked for first under the install root and, if missing there, in the
   * working directory, from which copyConfigFileToUserDir copies them.
   */
  public static final String OLD_STYLE_CONFIG_FILE="conf.txt";
  public static final String NEW_STYLE_CONFIG_FILE="conf182.txt";

  /**
   * Section name of the built-in session. It can never be deleted, and a first install creates it
   * from the old-style data.
   */
  public static final String DEFAULT_CONFIG_NAME="default";

  public static final int MIN_WIDTH=0;
  public static final int MIN_HEIGHT=0;

  /**
   * Section holding data shared by all sessions; every other section in the INI file is read as
   * one session.
   */
  public static final String GENERAL_SECTION="GeneralSection";
  /**
   * LAST_USED_CONFIGURATION and PREV_CONNECTIONS are read only from GENERAL_SECTION. The remaining
   * keys are per-session values written by setNewStyleConfigData and read back by loadSection.
   */
  public static final String LAST_USED_CONFIGURATION="LAST_USED_CONFIGURATION";
  public static final String LAST_CONNECTION="LAST_CONNECTION";
  public static final String WINDOW_WIDTH="WINDOW_WIDTH";
  public static final String WINDOW_HEIGHT="WINDOW_HEIGHT";
  public static final String WINDOW_ULX="WINDOW_ULX";
  public static final String WINDOW_ULY="WINDOW_ULY";
  public static final String VISIBLE_WD="VISIBLE_WD";  // Visible Window Decoration
  public static final String VISIBLE_TCB="VISIBLE_TCB";
  public static final String VISIBLE_EB="VISIBLE_EB";
  public static final String VISIBLE_OMC="VISIBLE_OMC";
  public static final String INIT_PANEL_NAME="INIT_PANEL_NAME";
  public static final String REM_PASSWD="REM_PASSWD";
  public static final String PREV_CONNECTIONS="PREV_CONNECTIONS";
  /**
   * Stored value 1 loads as the LNT application type; any other or missing value loads as
   * Observer.
   */
  public static final String APPLICATION="APPLICATION";
  public static final String ENABLED_OVERLAY="ENABLED_OVERLAY";
  public static final String AUTOMATIC_CLIENT_DOWNLOAD="AUTOMATIC_CLIENT_DOWNLOAD";
  /**
   * Defaults to 1 when a section has no value.
   */
  public static final String RECONNECT_COUNT="RECONNECT_COUNT";
  
  /**
   * Receives the start parameters and the cancel notice. When null the window runs in a demo mode
   * that neither loads nor saves configuration.
   */
  private ApplicationStarter fParent;
  /**
   * Optional session name checked in loadNewStyleConfig, which clears it when no section of that
   * name exists.
   */
  private String fInitConfig;
  
  /**
   * Usable screen area less a margin, set by setMaxWindowSize; this size is used when a session
   * stores no positive width or height.
   */
  private int fMaxWidth, fMaxHeight;
  
  /**
   * Contents of the old-style properties file, read only during a first-install migration.
   */
  private Properties fOldStyleConfig;
  
  protected INIFile fNewStyleConfig;
  
  private Vector<String> fOldStylePreviousConnections;
  private String fOldStylePreviousUserName;
  private int fOldStyleScreenWidth, fOldStyleScreenHeight;
  
  private JMenuBar fMenuBar;
  private JMenu fFileMenu;
  private JMenuItem fLoadConfigMenuItem;
  private JMenuItem fCloseMenuItem;
  private JMenu fConnectionMenu;
  private JMenuItem fConnectMenuItem;
  private JMenuItem fAddNewMenuItem;
  private JMenuItem fModifyMenuItem;
  private JMenuItem fDeleteMenuItem;
  private JMenu fExtrasMenu;
  private JMenu fChangeLanguageMenu;
  private JRadioButtonMenuItem fEnglishMenuItem;
  private JMenuItem fSendFeedbackMenuItem;
  private JMenuItem fAboutNorneraMenuItem;
  private JMenu fHelpMenu;
  private JMenuItem fHelpContentsMenuItem;
  private JMenuItem fAboutStarterMenuItem;
  private JPanel fConfigurationsPanel;
  private JPanel fConfigurationsLabelPanel;
  private JLabel fSavedConfigurationsLabel;
  private JScrollPane fConfigurationsScrollPane;
  private NStarterScrollablePanel fStarterScrollablePanel;
  private JButton fStartButton;
  private JButton fAddNewButton;
  private JButton fModifyButton;
  private JButton fDeleteButton;
  private JButton fExitButton;
    
  /**
   * Construction order matters: the screen limits must exist before nInit loads configuration, and
   * the widgets from initComponents must exist before nInit attaches the table and icons to them.
   * initConfig lists session names to start at once; the word "standalone" in it, or
   * clientOnServer, selects the standalone start instead.
   */
  public NStarterDialog(ApplicationStarter parent, List<String> initConfig, boolean clientOnServer, String serverToConnect, InstallDir installDir)
  {
    super("Starter");
    
    setName("NStarterDialog");
    
    fClientOnServer= clientOnServer;
    fParent= parent;
    
    fInstallDirManager=installDir;
    
    //Set the maximum initial window size to be the currently available screen area.
    setMaxWindowSize();
    
    initComponents();

    Log.debug("Components created");
    
    nInit(serverToConnect);
    
    // Example: clientOnServer false with initConfig ["A","B"] takes this branch, while
    // ["standalone"] or clientOnServer true goes to execStandaloneDialog.
    if(!clientOnServer && (initConfig == null || !initConfig.contains("standalone")))
    {
      if (initConfig!=null)
      {
        Log.debug("Starting with configuration "+initConfig);
        
        // The selection made by nInit is kept so it can be restored when none of the requested
        // names exist.
        Object[] previousSelection= fSelectedConfigurations.toArray();
        fSelectedConfigurations.clear();
        // Names that match nothing are logged and skipped; with ["A","X"] and only A stored, one
        // session starts.
        for (String cfg: initConfig) {
        	NStarterConfiguration config= getConfiguration(cfg);
	        if (config != null) 
	        {
	        	fInitialConfigLoaded=true;
	        	fSelectedConfigurations.add(config);
	        }
	        else
	        	Log.debug("ERROR: Configuration \""+initConfig+"\" not found!");
        }
        if (fSelectedConfigurations.size()>0) 
        {
        	Log.debug("Starting "+fSelectedConfigurations.size()+" session(s)");
        	// Starts every matched session through the worker thread in connectTo, with debug off.
        	connectTo(false);
        }
        else
        {
        	Log.debug("ERROR: No init Configuration to start!");
        	for (Object o:previousSelection)
        		fSelectedConfigurations.add((NStarterConfiguration)o);
        }
      }
    }
    else 
    {
      Log.debug("Starting in standalone mode");
      execStandaloneDialog();
    }
  }
  
  /**
   * Builds the table, its popup menu, the icons and the quick-search popup, loads stored sessions
   * and picks the initial selection. When serverToConnect is given it becomes a new session that
   * is selected at once.
   */
  private void nInit(String serverToConnect)
  {
    try {
      // Changes the look-and-feel default colour for disabled button text; a failure is ignored
      // and leaves the default colour.
      UIManager.put("Button.disabledText", new ColorUIResource(Color.GRAY.darker()));
    } catch (Exception e) {
    }
    
    Log.debug("Updating components...");
    
    fConfigurations= new ArrayList<NStarterConfiguration>();
    fConfigurationsComparator= new NStarterConfigurationComparator();
    fSelectedConfigurations= new ArrayList<NStarterConfiguration>();

    // Table whose preferred size follows its contents
    fConfigurationsTable= new JTable(){
			private static final long serialVersionUID = -6623060045363696724L;

			@Override
			public Dimension getPreferredSize() {
        int width = 0;
        int height = 0;
        
        for(int i =0 ; i < fConfigurationsTable.getModel().getColumnCount(); i++){
          int rowWidth = TablePacker.preferredWidth(this,i,1);
          if(width<rowWidth){
            width=rowWidth;
          }
        }
        
        for(int j=0; j < fConfigurationsTable.getModel().getRowCount(); j++){
          height+=fConfigurationsTable.getRowHeight(j);
        }
        return new Dimension(width,height);
      }
    };

    // With auto-resize off, column 0 keeps the width set on it instead of being stretched to the
    // viewport.
    fConfigurationsTable.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);

    fConfigurationsTable.setFillsViewportHeight(true);
    fConfigurationsTable.setInheritsPopupMenu(true);
    // The row height leaves room for the icon and the two text lines drawn by
    // ConfigurationsTableCellRenderer.
    fConfigurationsTable.setRowHeight(44);
    fConfigurationsTable.addMouseListener(new java.awt.event.MouseAdapter()
    {
      @Override
      public void mouseClicked(MouseEvent e)
      {
        // A left double-click starts the selected sessions; holding Ctrl passes the debug flag.
        if (SwingUtilities.isLeftMouseButton(e) && e.getClickCount() == 2)
        {
          connectTo((e.getModifiers() & InputEvent.CTRL_MASK) == InputEvent.CTRL_MASK);
        }
        else if (SwingUtilities.isRightMouseButton(e))
          showPopupMenu(e);
      }
      // The popup is checked on both press and release because the look-and-feel decides which of
      // the two reports isPopupTrigger.
      @Override
      public void mousePressed(MouseEvent e)
      {
        showPopupMenu(e);
      }
      @Override
      public void mouseReleased(MouseEvent e)
      {
        showPopupMenu(e);
      }
      // A right click first selects the row under the pointer, so the popup actions act on that
      // row rather than on the old selection.
      private void showPopupMenu(MouseEvent e)
      {
        if (SwingUtilities.isRightMouseButton(e))
        {
          Point p= e.getPoint();
          int row= fConfigurationsTable.rowAtPoint(p);
          fConfigurationsTable.getSelectionModel().setSelectionInterval(row,row);
          if (e.isPopupTrigger())
            fConfigurationsTablePopupMenu.show(fConfigurationsTable, e.getX(), e.getY());
        }
      }
    });
    // Keys on the table go to keyPressed for navigation, Enter, Delete and quick search.
    fConfigurationsTable.addKeyListener(new java.awt.event.KeyAdapter() {
        @Override
		public void keyPressed(java.awt.event.KeyEvent e) {
            NStarterDialog.this.keyPressed(e);
        }
    });
    fStarterScrollablePanel.add(fConfigurationsTable, BorderLayout.CENTER);
    
    // One listener serves both the row and the column selection model; it checks the event source
    // to tell them apart.
    ListSelectionListener listener= new ConfigurationSelectionListener();
    fConfigurationsTable.getSelectionModel().addListSelectionListener(listener);
    fConfigurationsTable.getColumnModel().getSelectionModel().addListSelectionListener(listener);
    
    fConfigurationsTableModel= new ConfigurationsTableModel();
    fConfigurationsTable.setModel(fConfigurationsTableModel);
    // Column 0 is fetched only after setModel, because installing a model rebuilds the column
    // model and would drop a renderer set earlier.
    TableColumn col =fConfigurationsTable.getColumnModel().getColumn(0);
    col.setPreferredWidth(205);
    
    col.setCellRenderer(new ConfigurationsTableCellRenderer());
    // The header renderer draws an empty label with a zero-size font, so the single column shows
    // no visible title.
    col.setHeaderRenderer(new ConfigurationsTableHeaderRenderer());

    // The popup offers the same actions as the buttons; sectionSelected enables and disables its
    // items together with them.
    fConfigurationsTablePopupMenu= new JPopupMenu();
    fConnectConfigurationMenuItem= new JMenuItem("Start", NStarterIconFactrory.getImageIcon("connect16.png"));
    fConnectConfigurationMenuItem.addActionListener(new java.awt.event.ActionListener()
    {
      @Override
      public void actionPerformed(java.awt.event.ActionEvent e)
      {
        connectTo(e);
      }
    });
    fConfigurationsTablePopupMenu.add(fConnectConfigurationMenuItem);
    fCreateConfigurationMenuItem= new JMenuItem("Add new", NStarterIconFactrory.getImageIcon("add16.png"));
    fCreateConfigurationMenuItem.addActionListener(new java.awt.event.ActionListener()
    {
      @Override
      public void actionPerformed(java.awt.event.ActionEvent e)
      {
        createNewConfiguration();
      }
    });
    fConfigurationsTablePopupMenu.add(fCreateConfigurationMenuItem);
    fModifyConfigurationMenuItem= new JMenuItem("Modify", NStarterIconFactrory.getImageIcon("modify16.png"));
    fModifyConfigurationMenuItem.addActionListener(new java.awt.event.ActionListener()
    {
      @Override
      public void actionPerformed(java.awt.event.ActionEvent e)
      {
        modifyConfiguration();
      }
    });
    fConfigurationsTablePopupMenu.add(fModifyConfigurationMenuItem);
    fDeleteConfigurationMenuItem= new JMenuItem("Delete", NStarterIconFactrory.getImageIcon("delete16.png"));
    fDeleteConfigurationMenuItem.addActionListener(new java.awt.event.ActionListener()
    {
      @Override
      public void actionPerformed(java.awt.event.ActionEvent e)
      {
        deleteConfiguration();
      }
    });
    fConfigurationsTablePopupMenu.add(fDeleteConfigurationMenuItem);
    fCloseConfigurationMenuItem= new JMenuItem("Close", NStarterIconFactrory.getImageIcon("exit16.png"));
    fCloseConfigurationMenuItem.addActionListener(new java.awt.event.ActionListener()
    {
      @Override
      public void actionPerformed(java.awt.event.ActionEvent e)
      {
        closeDialog();
      }
    });
    fConfigurationsTablePopupMenu.add(fCloseConfigurationMenuItem);
    fConfigurationsTablePopupMenu.add(new JSeparator(JSeparator.HORIZONTAL));
    fSaveLogFilesMenuItem= new JMenuItem("Save Log Files", NStarterIconFactrory.getImageIcon("save16.png"));
    fSaveLogFilesMenuItem.addActionListener(new java.awt.event.ActionListener()
    {
      @Override
      public void actionPerformed(java.awt.event.ActionEvent e)
      {
      	saveLogFiles();
      }
    });
    fConfigurationsTablePopupMenu.add(fSaveLogFilesMenuItem);
    fConfigurationsTablePopupMenu.setLabel("Connection Manager");
    fConfigurationsTablePopupMenu.setBorder(new BevelBorder(BevelBorder.RAISED));

    // The product name comes from the white-labelling mapping, with "Starter" when no mapping
    // exists.
    String product = NStarterWhiteLabelingManager.getMapping("STARTER_PRODUCT_NAME");
    if (product == null) product = "Starter";
    setTitle(product+" V2.103");

    setIconImage(NStarterIconFactrory.getImageIcon(NStarterWhiteLabelingManager.getMapping("STARTER_TITLE_ICON")).getImage()); 
    fWarningIcon= UIManager.getIcon("OptionPane.warningIcon");
    fWelcomeIcon= NStarterIconFactrory.getImageIcon("NORNERA-Rosette-3D-32x32.png");
    
    fLoadConfigMenuItem.setIcon(NStarterIconFactrory.getImageIcon("load16.png"));
    
    fExitButton.setIcon(NStarterIconFactrory.getImageIcon("exit16.png"));
    fCloseMenuItem.setIcon(NStarterIconFactrory.getImageIcon("exit16.png"));

    fStartButton.setIcon(NStarterIconFactrory.getImageIcon("connect16.png"));
    fConnectMenuItem.setIcon(NStarterIconFactrory.getImageIcon("connect16.png"));
    
    fAddNewButton.setIcon(NStarterIconFactrory.getImageIcon("add16.png"));
    fAddNewMenuItem.setIcon(NStarterIconFactrory.getImageIcon("add16.png"));
    
    fModifyButton.setIcon(NStarterIconFactrory.getImageIcon("modify16.png"));
    fModifyMenuItem.setIcon(NStarterIconFactrory.getImageIcon("modify16.png"));
    
    fDeleteButton.setIcon(NStarterIconFactrory.getImageIcon("delete16.png"));
    fDeleteMenuItem.setIcon(NStarterIconFactrory.getImageIcon("delete16.png"));

    fChangeLanguageMenu.setIcon(NStarterIconFactrory.getImageIcon("languages16.png"));
    fSendFeedbackMenuItem.setIcon(NStarterIconFactrory.getImageIcon("feedback16.png"));

    fHelpContentsMenuItem.setIcon(NStarterIconFactrory.getImageIcon("help16.png"));
    fAboutNorneraMenuItem.setIcon(NStarterIconFactrory.getImageIcon("NORNERA-Rosette-3D-16x16.png"));
    fAboutStarterMenuItem.setIcon(NStarterIconFactrory.getImageIcon("info16.png"));
   
    // Closes the focus cycle: table panel, Start, Add new, Modify, Delete, Exit and back to the
    // table.
    fExitButton.setNextFocusableComponent(fConfigurationsTable);
    
    Log.debug("Checking jvm1.6");
    if (!isJava16OrHigher())
    {
    }
    
    Log.debug("Creating new configuration dialog");
    // Created before loadConfig so the previous-connections list can be handed to it right after
    // loading.
    fNewConfigurationDialog= new NStarterCreateNewConfigurationDialog(this);
    
    // The INI file is loaded only with a parent and outside client-on-server mode. Otherwise
    // fNewStyleConfig stays null and fConfigurations stays empty, and the empty list keeps the
    // selection code below from reading the file.
    if (fParent!=null && !fClientOnServer)
    {
      Log.debug("Loading config");
      loadConfig();
      Log.debug("Updating previous connections");
      fNewConfigurationDialog.setPrevoiusConnections(getPreviousConnections());
    }
    
    Log.debug("Updating configurations table");
    // Tells the table the list was filled so it creates rows for the loaded sessions.
    fConfigurationsTableModel.fireTableDataChanged();

    // The locks must exist before any search popup or download dialog code runs.
    fSearchLock= new Object();
    fDownloadDialogLock=new Object();
    
    fSearchWindow= new JWindow(this);
    fSearchField= new JTextField("", 15);
    fSearchField.setFocusable(true);
    // Escape hides the popup at once; any other key restarts the timer so the popup stays up while
    // typing. The timer is assigned further down, and the listener reads it only when a key
    // arrives.
    fSearchField.addKeyListener(new java.awt.event.KeyAdapter() {
        @Override
		public void keyPressed(java.awt.event.KeyEvent evt) {
          if (evt.getKeyCode() == 27)
          {
            // ESC
            synchronized(fSearchLock) {
               fSearchTimer.stop();
               fSearchWindow.setVisible(false);
            }
          }
          else
          {
            synchronized(fSearchLock) {
               fSearchTimer.restart();
            }
            super.keyPressed(evt);
          }
        }
    });
    
    JPanel searchPanel= new JPanel(new FlowLayout(FlowLayout.CENTER, 10, 10));
    searchPanel.setBorder(new LineBorder(Color.BLACK));
    searchPanel.add(fSearchField);
    fSearchWindow.add(searchPanel);
    fSearchWindow.pack();
    
    // Single-shot timer: it fires once, SEARCH_VISIBLE_TIME after its last restart, and hides the
    // popup under the same lock the key handlers use.
    fSearchTimer= new Timer(SEARCH_VISIBLE_TIME, new java.awt.event.ActionListener() {
        @Override
		public void actionPerformed(java.awt.event.ActionEvent evt) {
        	synchronized(fSearchLock) {
                fSearchWindow.setVisible(false);
        	}
        }
    });
    fSearchTimer.setRepeats(false);
    
    setMinimumSize(new Dimension(400, 400));
    // Starts at the 400 by 400 minimum and is then centred on the screen.
    setSize(400,400);
    
    Log.debug("Setting center position");
    setLocationRelativeTo(null);
    
    if (serverToConnect!=null)
    {
      // Builds an Observer session for the given server with user admin, an empty password and the
      // maximum window size. On a first install it takes the default name and so replaces the
      // migrated default; otherwise the null name makes newConfigurationCreated assign the next
      // SessionN.
      NStarterConfiguration newSession=new NStarterConfiguration(NStarterApplication.ApplicationType.Observer,
              fFirstInstall?DEFAULT_CONFIG_NAME:null, serverToConnect, false, NStarterIconFactrory.getImageIcon(NStarterWhiteLabelingManager.getMapping("STARTER_OBSERVER_ICON32")),
              "admin", "", true, null, false, true, fMaxWidth, fMaxHeight, 0, 0, "", true, true, true, true, false, 1);
      newConfigurationCreated(newSession);
      setConfigurationSelected(fFirstInstall?DEFAULT_CONFIG_NAME:newSession.fName);
    }
    else
    {
      Log.debug("Updating selection");
      if (fConfigurations.size()>0)
      {
      	// Reselects the last used session named in GENERAL_SECTION, falling back to row 0 when
      	// that name is gone, and scrolls the row into view.
      	String lastConfiguration= fNewStyleConfig.getStringProperty(GENERAL_SECTION, LAST_USED_CONFIGURATION);
      	
      	int index = locateConfiguration(lastConfiguration);
      	if ( index > -1){
      		fConfigurationsTable.getSelectionModel().setSelectionInterval(index,index);
      	}
      	else{
      		fConfigurationsTable.getSelectionModel().setSelectionInterval(0, 0);
      	}
      	
      	Rectangle rect =fConfigurationsTable.getCellRect(index, 0, true);
      	fConfigurationsTable.scrollRectToVisible(rect);
        
        // With exactly one stored session, a welcome text is passed to updateWarningLabel.
        if (fConfigurations.size() == 1)
          updateWarningLabel("Welcome to Starter!", fWelcomeIcon);
      }
    }
  }
  
  public boolean isInitialConfigLoaded()
  {
  	return fInitialConfigLoaded;
  }

  /**
   * Puts keyboard focus back on the table so navigation and quick search work.
   */
  public void reset() {
    fConfigurationsTable.requestFocus();
  }
  
  /**
   * Asks the selected session's server for its version, decides whether server logs can be
   * fetched, gets credentials and then opens the log selector. getServerVersion blocks the calling
   * thread until a reply or a timeout.
   */
  void saveLogFiles()
  {
    // Reset on each call; it becomes true only when the user chooses to go on after a version or
    // reachability warning.
    fGetOnlyClientLogs= false;
    final JFrame starterDialog= this;
    NStarterConfiguration conf= fConfigurations.get(fConfigurationsTable.getSelectedRow());
    String host= conf.fAddress;
    
    //try to reach the host and get version information
    String serverVersion= getServerVersion(host, conf.fUseSecureConnection);
    if (serverVersion!=null)
    {
      // Servers below the minimum version cannot deliver logs. For example "4.0.0.120.900"
      // compares lower at the fourth part, so only client logs are offered.
      if (compareVersions(serverVersion, "4.0.0.158.465")<0)
      {
        Object[] options= {"Continue", "Stop"};
        int ret= NStarterOptionPane.showOptionDialog(starterDialog, "Downloading server log files is not supported on the host: "+host+"\nThe server version is: '"+serverVersion+"', but we need at least '4.0.0.158.465'", "Unsupported server version",
                                               JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE, 
                                               null, options, options[0]);
        // Index 1 is Stop. Closing the dialog returns -1, which is treated like Continue.
        if (ret==1) return;
        fGetOnlyClientLogs= true;
      }
    }
    else
    {
      Object[] options= {"Continue", "Stop"};
      int ret= NStarterOptionPane.showOptionDialog(starterDialog, "Host: "+host+" is not available at the moment", "Server does NOT reply",
                                             JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE, 
                                             null, options, options[0]);
      if (ret==1) return;
      fGetOnlyClientLogs= true;
    }
    
    boolean haveCredentials= false;
    String userName= conf.fUser;
    String password= conf.fPassword;
    // Stored credentials are used only when both user and password are non-empty. Otherwise a
    // modal login dialog asks for them, prefilled with the stored user name.
    if (conf.fUser==null || "".equals(conf.fUser) || conf.fPassword==null || "".equals(conf.fPassword))
    {
      LoginDialog login= new LoginDialog(this, userName);
      // Modality makes setVisible block until the dialog closes, so the result can be read on the
      // next line.
      login.setModal(true); //disable this window
      login.setVisible(true); //show login dialog
      // A cancelled login leaves haveCredentials false, and nothing further happens.
      if (!login.isCancelled())
      {
        haveCredentials= true;
        userName= login.getUsername();
        password= login.getPassword();
      }
    }
    else haveCredentials= true;
    
    if (haveCredentials)
    {
      final String un= userName;
      final String pw= password;
      // The thread only posts back to the event thread, so the selector is built and shown there
      // after this handler returns.
      new Thread("saveLogFiles") {
        @Override
        public void run() {
          SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
              try
              {
                Log.debug("Initializing LogSelectorDialog...");
                final LogSelectorDialog selector= new LogSelectorDialog(starterDialog, host, un, pw, conf.fUseSecureConnection, fInstallDirManager, 
                                                                  fGetOnlyClientLogs, serverVersion);
                // The server session is closed only when server logs were requested, once the
                // selector, which uses it on its own thread, has been closed.
                if (!fGetOnlyClientLogs)
                  selector.addWindowListener(new java.awt.event.WindowAdapter() {
                    @Override
                    public void windowClosed(java.awt.event.WindowEvent e) {
                      selector.closeSNAPSession();
                    }
                  });
              }
              catch (Exception ex)
              {
                NStarterOptionPane.showException("Log Selection Error", ex);
              }
            }
          });
        }
      }.start();
    }
  }
  /**
   * Compares dot-separated versions part by part as integers, treating a missing part as 0. "4.1"
   * equals "4.1.0", and "4.0.0.158.465" is lower than "4.0.0.200.1" at the fourth part. Returns a
   * negative, zero or positive value; a non-numeric part throws NumberFormatException.
   */
  private static int compareVersions(String a, String b)
  {
    String[] pa= a.split("\\.");
    String[] pb= b.split("\\.");
    for (int i= 0; i<Math.max(pa.length, pb.length); i++)
    {
      int x= i<pa.length?Integer.parseInt(pa[i]):0;
      int y= i<pb.length?Integer.parseInt(pb[i]):0;
      if (x!=y) return Integer.compare(x, y);
    }
    return 0;
  }
  /**
   * Sends one request through a Communicator, which runs on its own thread, and blocks until the
   * listener reports an answer or a timeout. The outcome travels in the instance fields fResponse,
   * fUserCancelled and fCommunicationState, so calls must not overlap. Returns the five reply
   * numbers joined with dots, or null on cancel, timeout or a reply of another type.
   */
  private String getServerVersion(String host, boolean secure)
  {
    Object lock= new Object();
    fResponse=null;
    fUserCancelled=false;
    // Set to waiting before the sender starts, so a reply that arrives before wait() leaves state
    // 0 and the wait is skipped.
    fCommunicationState=1;
    Communicator sender=new Communicator(new CommunicatorListener()
    {
      @Override
      public void analyzeAnswer(ArmsMessage mes, ByteArrayOutputStream buffer)
      {
        fResponse=mes;
        synchronized (lock)
        {
          fCommunicationState=0;
          lock.notifyAll();
        }
      }
      @Override
      public void timeout()
      {
        synchronized (lock)
        {
          fCommunicationState=0;
          lock.notifyAll();
        }
      }
      @Override
      public void refreshDownloadState(long downloadStarted, long offset, long fullLength)
      {
        // not used
      }
      @Override
      public void userCancelled()
      {
        fUserCancelled=true;
      }
      @Override
      public boolean isUserCancelled()
      {
        return fUserCancelled;
      }
    }, host, secure, new ArmsMessage(55));
    sender.start();
    synchronized (lock)
    {
      try
      {
        // Checked under the same lock the callbacks take, so their notify cannot fall between this
        // test and wait().
        if (fCommunicationState==1)
          lock.wait();
      }
      catch (InterruptedException e1)
      {
        // do nothing
      }
    }
    // Only a reply of type 54 carries the version. Its first five body entries are integers, e.g.
    // 4, 0, 0, 158 and 465 become "4.0.0.158.465".
    if (!fUserCancelled && fResponse!=null && fResponse.getType()==54)
    {
      Vector<?> body= fResponse.getBody();
      int major= ((Integer)body.elementAt(0)).intValue(); 
      int minor= ((Integer)body.elementAt(1)).intValue();
      int patch= ((Integer)body.elementAt(2)).intValue();
      int commVer= ((Integer)body.elementAt(3)).intValue();
      int bugfixVer= ((Integer)body.elementAt(4)).intValue();
      String serverVersion= major+"."+minor+"."+patch+"."+commVer+"."+bugfixVer;
      Log.debug("Server ("+host+"): "+serverVersion);
      return serverVersion;
    }
    return null;
  }

  /**
   * Any row or column selection change recomputes the selection state from the table's currently
   * selected rows; adjusting events are handled the same as final ones.
   */
  public class ConfigurationSelectionListener implements ListSelectionListener
  {
    @Override
    public void valueChanged(ListSelectionEvent e)
    {
      if (e.getSource() == fConfigurationsTable.getSelectionModel() && fConfigurationsTable.getRowSelectionAllowed())
      {
        sectionSelected(fConfigurationsTable.getSelectedRows(), true);
      }
      else if (e.getSource() == fConfigurationsTable.getColumnModel().getSelectionModel() && fConfigurationsTable.getColumnSelectionAllowed() )
      {
        sectionSelected(fConfigurationsTable.getSelectedRows(), true);
      } 

      if (e.getValueIsAdjusting())
      {
        // The mouse button has not yet been released
      }
    }
  }
  
  /**
   * Exposes fConfigurations as one read-only column whose cell value is the whole configuration
   * object, with counts and values read live from the list. The column class does not pick the
   * renderer, because column 0 has its own.
   */
  public class ConfigurationsTableModel extends AbstractTableModel
  {
    private static final long serialVersionUID= -57720872232918483L;  

    @Override
    public int getRowCount()
    {
      return fConfigurations.size();
    }
    @Override
    public int getColumnCount()
    {
      return 1;
    }
    @Override
    public boolean isCellEditable(int rowIndex, int columnIndex)
    {
      return false;
    }
    @Override
    public Object getValueAt(int row, int column)
    {
      return fConfigurations.get(row);
    }
    @Override
    public Class<?> getColumnClass(int mColIndex)
    {
      return JPanel.class;
    }
  }
  
  /**
   * Returns a new empty label with a zero-size font on every call, so the table header shows no
   * title.
   */
  public class ConfigurationsTableHeaderRenderer extends JLabel implements javax.swing.table.TableCellRenderer  {
	   
	private static final long serialVersionUID = 285780249422507040L;

	public ConfigurationsTableHeaderRenderer(){
    	
    }
	  @Override
	  public Component getTableCellRendererComponent(JTable table, Object value,
	    	   boolean isSelected, boolean hasFocus, int row, int column)
	    	  {
	    	   JLabel l = new JLabel();
	    	   l.setFont(new Font("Helvetica", Font.PLAIN, 0));
	    	   return l ;
	    	  }
  }
  

  /**
   * A single panel is reused for every cell, so each call sets the icon, both texts and all
   * colours afresh; anything not reset would keep the previous row's value. The panel shows the
   * icon beside two lines: the name in bold and user@address in italics, e.g. "admin@host1".
   */
  private class ConfigurationsTableCellRenderer extends JPanel implements TableCellRenderer
  {
    private static final long serialVersionUID= -8340386941756237174L;
    
    JPanel fPanel= new JPanel();
    
    JPanel fData;
    JLabel fIcon;
    JLabel fName;
    JLabel fUser;
    
    ConfigurationsTableCellRenderer()
    {
      fPanel.setLayout(new BoxLayout(fPanel, BoxLayout.X_AXIS));
      fIcon= new JLabel();
      fPanel.add(fIcon);
      fPanel.add(Box.createRigidArea(new Dimension(10, 0)));
      fData= new JPanel();
      fData.setLayout(new GridLayout(2,1));
      fName= new JLabel();
      fName.setFont(new Font("Helvetica", Font.BOLD, 12));
      fName.setAlignmentX(Component.LEFT_ALIGNMENT);
      fData.add(fName);
      fUser= new JLabel();
      fUser.setFont(new Font("Helvetica", Font.ITALIC, 11));
      fUser.setAlignmentX(Component.LEFT_ALIGNMENT);
      fData.add(fUser);
      fPanel.add(fData);
    }
    @Override
    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column)
    {
      NStarterConfiguration conf= (NStarterConfiguration)value;
      fIcon.setIcon(conf.fIcon);
      fName.setText(conf.fName);
      fUser.setText(conf.fUser+"@" + conf.fAddress);
      
      // Selected rows take the table's selection colours. All four components get the colours so
      // no part keeps the other state's colour.
      Color b= table.getBackground();
      Color f= table.getForeground();
      if (isSelected)
      {
        b= table.getSelectionBackground();
        f= table.getSelectionForeground();
      }
      
      fPanel.setBackground(b);
      fPanel.setForeground(f);
      
      fData.setBackground(b);
      fData.setForeground(f);

      fName.setBackground(b);
      fName.setForeground(f);

      fUser.setBackground(b);
      fUser.setForeground(f);

      fPanel.invalidate();
      return fPanel;
    }
  }

  /**
   * Only writes non-null text to the debug log and ignores the icon. Being protected, it can be
   * overridden.
   */
  protected void updateWarningLabel(String text, Icon icon)
  {
    if (text != null) {
      Log.debug(text);
    }
  }

  /**
   * Rebuilds fSelectedConfigurations from the selected rows and sets the enabled state of Start,
   * Modify and Delete on the buttons, the Sessions menu and the popup. Modify needs exactly one
   * valid row; Delete needs at least one and none named default; Start needs at least one.
   * Example: rows {1, 3}, with row 3 the default, turn Modify and Delete off and Start on.
   */
  protected void sectionSelected(int[] rows, boolean warning)
  {
    fSelectedConfigurations.clear();
    
    if (rows!=null && rows.length>0)
    {
      boolean defaultConfigurationSelected= false;
      boolean enableButtons= false;
      for (int i= 0; i<rows.length; i++)
      {
      	//don't add invalid table cells! (-1 is invalid for JTable)
      	if (rows[i] > -1){
      		fSelectedConfigurations.add(fConfigurations.get(rows[i]));
      		enableButtons = true;
      	}
        if (fConfigurations.get(rows[i]).fName.equals(DEFAULT_CONFIG_NAME))
          defaultConfigurationSelected= true;
      }
      
     
      if (rows.length == 1 && enableButtons)
      {
        fModifyButton.setEnabled(true);
        fModifyMenuItem.setEnabled(true);
        fModifyConfigurationMenuItem.setEnabled(true);
      }
      else
      {
        fModifyButton.setEnabled(false);
        fModifyMenuItem.setEnabled(false);
        fModifyConfigurationMenuItem.setEnabled(false);
      }
      if (enableButtons)
      {
        if (!defaultConfigurationSelected)
        {
          fDeleteButton.setEnabled(true);
          fDeleteMenuItem.setEnabled(true);
          fDeleteConfigurationMenuItem.setEnabled(true);
        }
        else
        {
          fDeleteButton.setEnabled(false);
          fDeleteMenuItem.setEnabled(false);
          fDeleteConfigurationMenuItem.setEnabled(false);
        }
        fStartButton.setEnabled(true);
        fConnectMenuItem.setEnabled(true);
        fConnectConfigurationMenuItem.setEnabled(true);
        // Focus moves to Start so that Enter starts the selection right away through keyPressed.
        fStartButton.requestFocus();
      }
      else
      {
        fDeleteButton.setEnabled(false);
        fDeleteMenuItem.setEnabled(false);
        fConnectMenuItem.setEnabled(false);
        fConnectConfigurationMenuItem.setEnabled(false);
        fStartButton.setEnabled(false);
      }
    }
    else
    {
      fModifyButton.setEnabled(false);
      fModifyMenuItem.setEnabled(false);
      fDeleteButton.setEnabled(false);
      fDeleteMenuItem.setEnabled(false);
      fConnectMenuItem.setEnabled(false);
      fConnectConfigurationMenuItem.setEnabled(false);
      fStartButton.setEnabled(false);
    }
  }
  
  /**
   * Selects the first session whose name equals name exactly and scrolls to it; with no match the
   * selection is left as it is.
   */
  public void setConfigurationSelected(String name)
  {
    for (int i= 0; i<fConfigurations.size(); i++)
    {
      if (fConfigurations.get(i).fName.equals(name))
      {
        fConfigurationsTable.clearSelection();
        fConfigurationsTable.getSelectionModel().setSelectionInterval(i, i);
        Rectangle rect =fConfigurationsTable.getCellRect(i, 0, true);
        fConfigurationsTable.scrollRectToVisible(rect);
        return;
      }
    }
  }
  
  /**
   * A null name puts the shared dialog into create mode before it is shown.
   */
  protected void createNewConfiguration()
  {
    fNewConfigurationDialog.setConfigurationName(null);
    fNewConfigurationDialog.showDialog(true);
  }
  
  /**
   * Adds config, or replaces the session with the same name, keeps the list sorted, selects the
   * entry and writes it to the INI file. A null config is ignored. Example: with Session1 and
   * Session3 stored, a nameless config is named Session4, added, sorted, selected by its new row
   * and saved.
   */
  public void newConfigurationCreated(NStarterConfiguration config)
  {
    if (config == null)
    {
      // User canceled the create or modify process
    }
    else 
    {
      if (config.fName == null || config.fName.trim().length() == 0)
      {
        config.fName= getNewConfigurationName();
      }
      int row= fConfigurations.size();
      if (isConfigurationExists(config.fName))
      {
        row= locateConfiguration(config.fName);
        fConfigurations.set(row, config);
      }
      else
      {
        fConfigurations.add(config);
      }
      
      // Sorting can move the entry, so its row is looked up again by name before it is selected.
      Collections.sort(fConfigurations, fConfigurationsComparator);
      fConfigurationsTableModel.fireTableDataChanged();
      
      row= locateConfiguration(config.fName);
      fConfigurationsTable.getSelectionModel().setSelectionInterval(row, row);

      // Save session data
      saveConfiguration(config.fName);
    }
  }
  
  /**
   * With a parent the window only hides and the parent is told the dialog was cancelled; without
   * one the JVM exits with status 0.
   */
  protected void closeDialog()
  {
    if (fParent!=null)
    {
      setVisible(false);
      fParent.dialogHasBeenCancelled();
    }
    else
      System.exit(0);
  }
  
  /**
   * Ctrl held on the triggering action selects the debug start.
   */
  protected void connectTo(ActionEvent e)
  {
    connectTo((e.getModifiers() & InputEvent.CTRL_MASK) == InputEvent.CTRL_MASK);
  }

  /**
   * Only the five buttons are switched; menu and popup items keep their state.
   */
  private void setActionButtonsEnabled(boolean enabled)
  {
    fStartButton.setEnabled(enabled);
    fAddNewButton.setEnabled(enabled);
    fModifyButton.setEnabled(enabled);
    fDeleteButton.setEnabled(enabled);
    fExitButton.setEnabled(enabled);
  }

  /**
   * Starts every selected session one after another on a worker thread, leaving the event thread
   * free for the download dialog. The buttons stay disabled until the run ends, and the window
   * hides only if no session failed. Without a parent only a demo message is shown.
   */
  protected void connectTo(boolean debug)
  {
  	if (debug)
      Log.debug("'connectTo' invoked with debug.");
    setActionButtonsEnabled(false);
    if (fParent!=null)
    {
    	final NStarterDialog dialog=this;
    	// A copy, so selection changes during the run do not change which sessions start.
    	final List<NStarterConfiguration> selected= new ArrayList<NStarterConfiguration>(fSelectedConfigurations);
      new Thread() {
        @Override
        public void run() {
        	try {
	          fSessionStartFailed=0;
	          
	            for(NStarterConfiguration configuration:selected) {
	            	String host=configuration.fAddress.trim();
	            	// Each session gets its own Helper, carrying the session name, the INI file,
	            	// the address, security and the automatic download setting.
	            	Helper helper=new Helper(false);
	            	helper.setDebug(debug);
	            	helper.setStarterDialog(dialog);
	            	helper.setCurrentConfig(configuration.fName);
	            	helper.setINIFile(fNewStyleConfig);
	            	helper.setServerAddress(host);
	            	helper.setUseSecureConnection(configuration.fUseSecureConnection);
	            	helper.setHasAlternative(configuration.fAlternativeConfiguration!=null && configuration.fAlternativeConfiguration.trim().length()>0);
	            	helper.setAutomaticClientDownloadEnabled(configuration.isAutomaticClientDownloadEnabled());
	            	
	            	// Loop used for alternative handling
	            	NStarterConfiguration currentConfiguration=configuration;
	            	boolean tryAlternative=false;
	            	// One pass per configuration tried: the primary, then its alternative, then
	            	// that alternative's alternative, until one starts or the chain ends.
	            	do { 
	            		// Show download dialog to be able to show actual infos to user
	            		tryAlternative = false;
	            		// invokeAndWait ensures the fresh download dialog exists before execDialog
	            		// runs; a previous dialog that is still shown is disposed first to free
	            		// its native resources.
	            		SwingUtilities.invokeAndWait(new Runnable() {
	            			@Override
	            			public void run() {
	            				updateWarningLabel(null, null);
	            				if (fDownloadDialog != null && fDownloadDialog.isShowing()) {
	            					fDownloadDialog.setVisible(false);
	            					fDownloadDialog.dispose(); //destroy native resources when moving to next dialog
	            				}
	            				fDownloadDialog = new NStarterDownloadDialog(dialog, helper);
	            				fDownloadDialog.setHelper(helper);
	            			}
	            		});
	            		// execDialog runs on this worker thread; false means the client
	            		// environment check failed.
	            		if (!execDialog(currentConfiguration, helper)) {
	            			hideDownloadDialog(); // hide this dialog, because we can not connect anyway

	            			// When the named alternative exists, the helper switches to its name,
	            			// address, security and download setting and the loop runs again. A
	            			// named but missing alternative, or none at all, counts as one
	            			// failure. Example: A fails and its alternative B starts, so nothing
	            			// is counted.
	            			if (currentConfiguration.fAlternativeConfiguration != null && currentConfiguration.fAlternativeConfiguration.trim().length() > 0) {
	            				NStarterConfiguration altConfiguration = getConfiguration(currentConfiguration.fAlternativeConfiguration);
	            				if (altConfiguration == null)
	            					fSessionStartFailed++;
	            				else {
	            					// Showing alternative notification
	            					Log.debug("Showing alternative notification of: " + currentConfiguration.fName);
	            					// The notice blocks this worker for up to three seconds.
	            					if (currentConfiguration.fAlternativeNotification)
	            						showAlternativeNotification(currentConfiguration, altConfiguration);

	            					Log.debug("Changing to alternative configuration from: '" + currentConfiguration.fName + "' to: '" + currentConfiguration.fAlternativeConfiguration + "'");
	            					helper.setCurrentConfig(altConfiguration.fName);
	            					helper.setServerAddress(altConfiguration.fAddress);
	            					helper.setUseSecureConnection(altConfiguration.fUseSecureConnection);
	            					helper.setAutomaticClientDownloadEnabled(altConfiguration.fAutomaticClientDownloadEnabled);
	            					helper.setHasAlternative(altConfiguration.fAlternativeConfiguration!=null && altConfiguration.fAlternativeConfiguration.trim().length()>0);
	            					currentConfiguration = altConfiguration;
	            					tryAlternative = true;
	            				}
	            			} else
	            				fSessionStartFailed++;
	            		} else
	            			hideDownloadDialog(); // hide this dialog here..
	            	} while (tryAlternative);
	            	
	            	Log.debug("no more try");
	          }
	        
	        // Runs on the event thread after all sessions: the buttons come back, and a failure
	        // count of 0 hides the window while 1 or more keeps it open for another try.
	        SwingUtilities.invokeAndWait(new Runnable() {
	          @Override
	          public void run() {
	            setActionButtonsEnabled(true);
	            if (fSessionStartFailed == 0)
	              setVisible(false);
                }
              });
        	}
        	catch (Exception ex) {
        		// Any exception, including one passed on by invokeAndWait, ends the whole run: the
        		// download dialog is hidden and the buttons are re-enabled, without hiding the
        		// window.
        		hideDownloadDialog(); // hide this dialog right now
        		SwingUtilities.invokeLater(new Runnable() {
        			@Override
        			public void run() {
        				setActionButtonsEnabled(true);
        			}
        		});
        		Log.error("Error while connecting to server!", ex);
        		ex.printStackTrace();
        	}
        }
      }.start();
    }
    else
    {
      // Without a parent nothing is started; a modal notice is shown instead.
      JOptionPane optionPane= new JOptionPane("Demo connection...");
      JDialog dialog= optionPane.createDialog(this, "Connecting to server...");
      dialog.setVisible(true);
    }
  }
  
  /**
   * Called from the connect worker. The notice is built and shown on the event thread while the
   * worker waits on the dialog's monitor for at most 3000 ms or until the user closes it, then
   * posts a request to hide it. Starting the alternative is therefore delayed by at most about
   * three seconds.
   */
  void showAlternativeNotification(final NStarterConfiguration config, final NStarterConfiguration altConfig) {
    try
    {
      final JDialog dialog= new JDialog(this);
      SwingUtilities.invokeLater(new Runnable() {
	@Override
        public void run() {
          dialog.setLayout(new FlowLayout(FlowLayout.CENTER, 15, 15));
          dialog.setTitle("Connection warning");
          dialog.add(new JLabel("<html><body>Your primary server: <font color=\"red\">"+config.fAddress+"</font> is unreachable,<br />redirecting to your alternative server: <font color=\"blue\">"+altConfig.fAddress+"</font></body></html>"));
          dialog.setModal(true);
          dialog.setDefaultCloseOperation(JDialog.HIDE_ON_CLOSE);
          dialog.addWindowListener(new WindowListener() {
	    @Override
            public void windowActivated(WindowEvent e) {}
	    @Override
            public void windowClosed(WindowEvent e) {}
	    @Override
            public void windowDeactivated(WindowEvent e) {}
	    @Override
            public void windowDeiconified(WindowEvent e) {}
	    @Override
            public void windowIconified(WindowEvent e) {}
	    @Override
            public void windowOpened(WindowEvent e) {}
	    @Override
            public void windowClosing(WindowEvent e) {
              // Wakes the waiting worker early when the user closes the notice.
              synchronized(dialog) {
                dialog.notify();
              }
            }
          });
          dialog.pack();
          dialog.setLocationRelativeTo(dialog);
          dialog.setVisible(true);
        }
      });
      synchronized(dialog) {
        try {
          dialog.wait(3000);
        } catch (InterruptedException e1) {
          //do nothing
        }
      }
      SwingUtilities.invokeLater(new Runnable() {
	@Override
        public void run() {
          dialog.setVisible(false);
        }
      });      
    }
    catch (Exception e1)
    {
      Log.error("ERROR: while trying to show Alternative notification", e1);
    }
  }  

  /**
   * Posts the hide to the event thread. Under fDownloadDialogLock a shown dialog is hidden,
   * disposed and cleared, while a hidden one is left in place.
   */
  public void hideDownloadDialog()
  {
  	SwingUtilities.invokeLater(new Runnable() {
  		@Override
  		public void run() {
  			synchronized (fDownloadDialogLock) {
  				if (fDownloadDialog != null && fDownloadDialog.isShowing()) {
  					fDownloadDialog.setVisible(false);
  					fDownloadDialog.dispose(); // destroy native resources
  					fDownloadDialog = null;
  				}
  			}
  		}
  	});
  }
  
  /**
   * Same as the four-argument form, with no helper.
   */
  public void updateDownloadText(final int percent, final int kBytePerSec, final int estimated) {
  	updateDownloadText(null, percent, kBytePerSec, estimated);
  }
  
  /**
   * Posts to the event thread. Under fDownloadDialogLock it creates the download dialog if none
   * exists, clears its message while it is not yet visible, and sets percent, speed and estimate.
   * Showing the dialog is posted as a further event from a new thread, so setVisible runs after
   * this runnable has left the lock.
   */
  public void updateDownloadText(final Helper helper, final int percent, final int kBytePerSec, final int estimated)
  {
  	final NStarterDialog dialog=this;
    SwingUtilities.invokeLater(new Runnable() {
	@Override
        public void run() {
          synchronized (fDownloadDialogLock) {
            if (fDownloadDialog == null){
              if (helper==null) {
                Log.debug("Opening DownloadDialog without helper");
              }
              
              fDownloadDialog = new NStarterDownloadDialog(dialog, helper);
            }
          
            if (!fDownloadDialog.isShowing())
              fDownloadDialog.setMessageAndClear(null);
            fDownloadDialog.setDownloadValues(percent, kBytePerSec, estimated, null);
            if (!fDownloadDialog.isShowing()) {
          	  new Thread() {
          		  @Override
          		  public void run() {
          			  SwingUtilities.invokeLater(new Runnable() {
						@Override
          				public void run() {
          					try {
          						fDownloadDialog.setVisible(true);  
          					} catch (Exception e) {
          						Log.error("Can NOT open DownloadDialog", e);
          					}
                          }
          			  });
          		  }
          	  }.start();
            }
          }
        }

      });
  }
  
  /**
   * Loads the first selected session into the shared dialog field by field and opens it in edit
   * mode; Modify is enabled only with exactly one selected row.
   */
  protected void modifyConfiguration()
  {
    NStarterConfiguration config= fSelectedConfigurations.get(0);
    fNewConfigurationDialog.setConfigurationName(config.fName);
    fNewConfigurationDialog.setPrevoiusConnections(getPreviousConnections());
    fNewConfigurationDialog.setHost(config.fAddress);
    fNewConfigurationDialog.setSecureConnection(config.fUseSecureConnection);
    fNewConfigurationDialog.setAutomaticClientDownloadEnabled(config.fAutomaticClientDownloadEnabled);
    fNewConfigurationDialog.setUserName(config.fUser);
    fNewConfigurationDialog.setPassword(config.fPassword);
    fNewConfigurationDialog.setType(config.fType);
    
    fNewConfigurationDialog.setAlternativeConfiguration(config.fAlternativeConfiguration);
    fNewConfigurationDialog.setAlternativeNotification(config.fAlternativeNotification);
    
    fNewConfigurationDialog.setRemember(config.fRemember);
    fNewConfigurationDialog.setDecoration(config.fDecoration);
    fNewConfigurationDialog.setWidth(config.fWidth);
    fNewConfigurationDialog.setHeight(config.fHeight);
    fNewConfigurationDialog.setULX(config.fULX);
    fNewConfigurationDialog.setULY(config.fULY);
    fNewConfigurationDialog.setInitialName(config.fIName);
    fNewConfigurationDialog.setToolBarControlVisible(config.fTBCVisible);
    fNewConfigurationDialog.setEventBarVisible(config.fEBVisible);
    fNewConfigurationDialog.setOnlineMonitorControlBarVisible(config.fOMCBVisible);
    fNewConfigurationDialog.setOverlayPaintingEnabled(config.fOPEnabled);
    fNewConfigurationDialog.setReconnectCount(config.fReconnectCount);
    fNewConfigurationDialog.showDialog(false);
  }
  
  /**
   * Replaces the session named configName with newConfig, sorts again, and rewrites the session in
   * the INI file under newConfig's name; a blank new name gets the next SessionN. With no session
   * named configName nothing changes.
   */
  public void modifyConfiguration(String configName, NStarterConfiguration newConfig)
  {
    if (newConfig.fName == null || newConfig.fName.trim().length() == 0)
    {
      newConfig.fName= getNewConfigurationName();
    }
    for (int i= 0; i<fConfigurations.size(); i++)
    {
      NStarterConfiguration config= fConfigurations.get(i);
      if (config.fName.equals(configName))
      {
        fConfigurations.set(i, newConfig);
        Collections.sort(fConfigurations, fConfigurationsComparator);
        fConfigurationsTableModel.fireTableDataChanged();

        // Dropping the old section also resets the last-used name to default and saves.
        // saveConfiguration then writes the new section and sets last used to the new name. The
        // default section is never dropped, so after default is renamed its section stays in the
        // file.
        if (!configName.equals(DEFAULT_CONFIG_NAME))
          removeCurrentConfig(configName);
        
        // Save session data
        saveConfiguration(newConfig.fName);
        
        return;
      }
    }
  }
  
  /**
   * Returns "Session" plus one more than the largest number found after a "Session" prefix,
   * skipping names whose rest is not numeric. Example: Session1, Session7 and SessionX give
   * Session8; with no such names the result is Session1.
   */
  private String getNewConfigurationName()
  {
    int i= 0;
    int lastSessionID= 0;
    while (i< fConfigurations.size())
    {
      NStarterConfiguration config= fConfigurations.get(i);    
      if (config.fName.startsWith("Session"))
      {
        try
        {
          int id= Integer.parseInt(config.fName.substring("Session".length()));
          if (id>lastSessionID)
            lastSessionID= id;
        }
        catch (NumberFormatException e)
        { /*ignore*/
        }
      }
      i++;
    }
    return "Session"+(lastSessionID+1);
  }
  
  /**
   * After confirmation removes each selected session except default from the list and from the INI
   * file, refreshes the table and selects the default row. The refresh also makes the table drop
   * its selection, and the selection listener then rebuilds fSelectedConfigurations.
   */
  protected void deleteConfiguration()
  {
    Object[] options= {"Delete", "Cancel"};
    int ret= JOptionPane.showOptionDialog(NStarterDialog.this, "Do you really want to delete this session?", "Confirm deletion", 
                                          JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE, 
                                          null, options, options[0]);
    // 0 is the Delete option; Cancel or closing the dialog keeps everything.
    if (ret==0)
    {
      for (int i= 0; i<fSelectedConfigurations.size(); i++)
      {
        NStarterConfiguration config= fSelectedConfigurations.get(i);
        if (!config.fName.equals(DEFAULT_CONFIG_NAME))
        {
          int u= 0;
          while (u< fConfigurations.size())
          {
            // Only the first entry with that name is removed.
            if (fConfigurations.get(u).fName.equals(config.fName))
            {
              fConfigurations.remove(u);
              break;
            }
            u++;
          }
          
          // Delete session data
          removeCurrentConfig(config.fName);
        }
        else
        {
          updateWarningLabel("default configuration can NOT remove!", fWarningIcon);
        }
      }

      // Resets the column width to the viewport width before the refresh.
      fConfigurationsTable.getColumnModel().getColumn(0).setPreferredWidth(fConfigurationsTable.getPreferredScrollableViewportSize().width);
      fConfigurationsTableModel.fireTableDataChanged();
      
      // The default row is reselected when present; otherwise -1 is passed as the interval.
      int index = locateConfiguration(DEFAULT_CONFIG_NAME);
      if (index > -1){
      	fConfigurationsTable.getSelectionModel().setSelectionInterval(index, index);
      }
      else{
      	fConfigurationsTable.getSelectionModel().setSelectionInterval(-1, -1);
      }
    }
  }
  
  protected void loadConfigFrom(ActionEvent e)
  {
      final JFileChooser fc = new JFileChooser();
      int returnVal = fc.showOpenDialog(NStarterDialog.this);
      if (returnVal == JFileChooser.APPROVE_OPTION) {
          JOptionPane optionPane= new JOptionPane("Sorry, this feature has not been fully implemented yet...");  
        JDialog dialog= optionPane.createDialog(this, "Load Configuration...");
        dialog.setVisible(true);
      }
  }
  
  protected void aboutNornera()
  {
    showURL("http://www.vendor.example");
  }

  protected void aboutStarter()
  {
    Object[] about= {NStarterIconFactrory.getImageIcon("resources/icons/NORNERA-Rosette-3D-256x256.png"), "Vendor Starter V0.0"};
    JOptionPane optionPane= new JOptionPane();
    optionPane.setMessage(about);
    JDialog dialog= optionPane.createDialog(this, "About Vendor Starter...");
    dialog.setVisible(true);
  }

  protected void showHelpContents()
  {
  }
  
  /**
   * Opens link in a browser through the Desktop API when it supports browsing, otherwise through a
   * platform command. All errors are logged, not rethrown.
   */
  private void showURL(String link)
  {
    try
    {
      if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE))
      {
        Desktop.getDesktop().browse(new URI(link));
      }
      else
      {
        String osName= System.getProperty("os.name");
        // On Windows without Desktop support the link goes to the rundll32 URL handler.
        if (osName.toUpperCase(Locale.ENGLISH).indexOf("WINDOWS") != -1) 
        {
          Runtime.getRuntime().exec("rundll32 url.dll,FileProtocolHandler " + link);
        }
        else
        {
          // assume Unix like OS
          String[] browsers = {
              "google-chrome", "firefox", "opera", "konqueror", "epiphany", "seamonkey",
              "galeon",  "kazehakase", "mozilla"};
          String browser = null;
          // Probes each listed browser with which, in order, and uses the first whose exit code is
          // 0; if none is found only an error is logged.
          for (int count = 0; count < browsers.length && browser == null; count++) if (Runtime.getRuntime().exec(new String[] {"which", browsers[count]}).waitFor() == 0) browser = browsers[count];
          if (browser == null) {
            Log.error("Could not find web browser!");
          }
          else
            Runtime.getRuntime().exec(new String[] {browser, link});
        }
      }
    }
    catch (Exception ex)
    {
      Log.error("Error while invoking web browser!", ex);
    }
  }
  
  /**
   * Exact, case-sensitive name match, as in the two lookups below.
   */
  private boolean isConfigurationExists(String configurationName)
  {
    for (NStarterConfiguration config:fConfigurations) {
      if (config.fName.equals(configurationName))
        return true;
    }
    return false;
  }
  
  //Return row for given configuration
  private int locateConfiguration(String configurationName)
  {
  	// The index counts list entries, which equal table rows because the model reads
  	// fConfigurations directly; -1 means no match.
  	int i = 0;
    for (NStarterConfiguration config:fConfigurations) {
      if (config.fName.equals(configurationName))
        return i;
      i++;
    }
    return -1;
  }
  
  /**
   * Returns the first session with that name, or null.
   */
  public NStarterConfiguration getConfiguration(String configurationName)
  {
    for (NStarterConfiguration config:fConfigurations) {
      if (config.fName.equals(configurationName))
        return config;
    }
    return null;
  }
  
  /**
   * Returns the live list itself; a caller that changes it must also refresh the table.
   */
  public List<NStarterConfiguration> getConfigurations()
  {
    return fConfigurations;
  }
  
  /**
   * Opens the system mail client with a prefilled subject when the desktop supports it; otherwise
   * only an error is logged. A failure shows its stack trace in a dialog.
   */
  protected void sendFeedback(ActionEvent e)
  {
    try
    {
      if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.MAIL))
        Desktop.getDesktop().mail(new URI("mailto", "support@vendor.example?SUBJECT=Feedback", null));
      else
        Log.error("MAIL action is not supported on your system");
    }
    catch (Exception ex)
    {
      Log.error("Error in sendFeedback!", ex);
      JOptionPane optionPane= new JOptionPane(ExceptionUtils.getTrace(ex)); 
      JDialog dialog= optionPane.createDialog(this, "About Vendor...");
      dialog.setVisible(true);
    }
  }
  
  /**
   * Takes the maximum window bounds, which leave out areas such as task bars, and subtracts 10
   * from the width and 35 from the height; e.g. 1920 by 1040 gives 1910 by 1005.
   */
  private void setMaxWindowSize() 
  {	    
    GraphicsEnvironment ge = GraphicsEnvironment.getLocalGraphicsEnvironment();
    Rectangle rect = ge.getMaximumWindowBounds();
    fMaxWidth = rect.width - 10;
    fMaxHeight = rect.height - 35;        
  }
  
  private void execStandaloneDialog()
  {
    // The check retries until the server answers, so it runs on a thread of its own and not on
    // the event thread that builds this dialog.
    new Thread("Standalone") {
      @Override
      public void run() {
        execStandalone();
      }
    }.start();
  }

  /**
   * Starts the Observer against localhost without a stored session. A failed client environment
   * check ends the JVM with status 1; otherwise twelve start parameters go to the parent with
   * application id 0. Unlike execDialog, slots 10 and 11 carry standalone markers instead of a
   * session name. It runs on the Standalone thread, so the parent is called from there.
   */
  private void execStandalone()
  {
  	Helper helper=new Helper(fClientOnServer);
  	helper.setINIFile(fNewStyleConfig);
  	helper.setStarterDialog(this);
  	helper.setServerAddress("localhost");
  	helper.setUseSecureConnection(false);
  	helper.setAutomaticClientDownloadEnabled(false);
  	helper.setStarterDialog(this);
  	
    if (helper.checkClientEnvironment(false)!=0)
      System.exit(1);
    String[] params= new String[12];
    params[0]= "";
    params[1]= "";
    params[2]= "localhost";
    params[3]= Boolean.toString(false);
    params[4]= Integer.toString(fMaxWidth);
    params[5]= Integer.toString(fMaxHeight);
    params[6]= "0";
    params[7]= "0";
    params[8]= "";
    params[9]= "";
    params[10]= "standalone=1";
    params[11]= "standalone";
    helper.setApplicationID(0);
    helper.setStartParams(params);
    NStarterConfiguration config= new NStarterConfiguration();
    config.fType= NStarterApplication.ApplicationType.Observer;
    config.fClientOnServer= true;
    fParent.dialogHasBeenOKed(helper, params, config, getPreviousConnections());
  }
  
  /**
   * Records config as last used and saves the INI file, then checks the client environment. If the
   * check returns 0, it passes eleven start parameters to the parent and returns true. Because the
   * save comes first, a session counts as last used even when its start fails.
   */
  boolean execDialog(NStarterConfiguration config, Helper helper)
  {
  	//remember the executed configuration as the last used one
  	setNewStyleConfigData(config.fName);
  	fNewStyleConfig.setStringProperty(GENERAL_SECTION, LAST_USED_CONFIGURATION, config.fName, null);
  	fNewStyleConfig.save();
    
    if (helper.checkClientEnvironment(false)!=0) return false;
    String[] params= new String[11];
    params[0]= config.fUser.trim();
    params[1]= config.fPassword.trim();
    // The address comes from the helper, so after a switch to an alternative it is the
    // alternative's host.
    params[2]=helper.getServerAddress();
    params[3]= Boolean.toString(config.fUseSecureConnection);
	// A stored width or height of 0 or less falls back to the usable screen size; e.g. width 0
	// with a 1910-pixel area sends "1910".
	params[4]= config.fWidth>0?Integer.toString(config.fWidth):Integer.toString(fMaxWidth);
	params[5]= config.fHeight>0?Integer.toString(config.fHeight):Integer.toString(fMaxHeight);
    params[6]= Integer.toString(config.fULX);
    params[7]= Integer.toString(config.fULY);
    // One letter per hidden or disabled feature, in the fixed order w, m, e, o, y. Everything
    // shown gives "", while no decoration and a hidden event bar give "we".
    params[8]= 
    (!config.fDecoration?"w":"")+ 
    (!config.fTBCVisible?"m":"")+ 
    (!config.fEBVisible?"e":"")+ 
    (!config.fOMCBVisible?"o":"")+
    (!config.fOPEnabled?"y":"");
    params[9]= config.fIName.trim();
    //the last parameter carries the session name
    params[10]= config.fName;

    int appID=config.getAppID();
    helper.setApplicationID(appID);
    	
    helper.setStartParams(params);
    fParent.dialogHasBeenOKed(helper, params, config, getPreviousConnections());
    return true;
  }
  
  /**
   * Splits PREV_CONNECTIONS on '|' and parses each token; addToPrevConnections keeps the list most
   * recent first. The result is empty without a parent, in client-on-server mode, or when nothing
   * is stored.
   */
  private Vector<NStarterConnection> getPreviousConnections()
  { Vector<NStarterConnection> prevConnections= new Vector<NStarterConnection>();
    if (fParent!=null && !fClientOnServer)
    { 
      String prevConnsString= fNewStyleConfig.getStringProperty(GENERAL_SECTION, PREV_CONNECTIONS);
      if (prevConnsString != null && !prevConnsString.equals(""))
      { java.util.StringTokenizer st= new java.util.StringTokenizer(prevConnsString, "|");
        while (st.hasMoreTokens())
        {
          NStarterConnection c= new NStarterConnection(st.nextToken());
          prevConnections.addElement(c);
        }
      }
    }
    return prevConnections;
  }
  
  /**
   * Checks java.version by its first character above '1' or its third above '5'; "1.8.0" passes on
   * the third. Any exception, such as a string shorter than three characters, yields false.
   */
  private boolean isJava16OrHigher()
  {
    boolean Java16=false;
    try
    {
      String ver=System.getProperty("java.version");
      Log.debug("JVM version: "+ver);
      if (ver.charAt(0)>'1' || ver.charAt(2)>'5') Java16=true;
    } catch (Exception e) {}
    return Java16;
  }
  
  /**
   * File names are appended directly to this string, so it must end with a separator for the paths
   * to point inside the root.
   */
  private String getInstallRoot()
  {
  	return fInstallDirManager.getStarterInstallRoot();
  }
  
  /**
   * Makes sure a config file is in the install root, then loads the new-style file. When that file
   * is absent this is a first install: the old-style file is read, converted and saved as a
   * new-style file. Every section other than GENERAL_SECTION then becomes one session, and the
   * list is sorted.
   */
  private void loadConfig()
  {
    copyConfigFileToUserDir();
    
    File newStyleConfigFile= new File(getInstallRoot()+NEW_STYLE_CONFIG_FILE);
    if (newStyleConfigFile.exists())
    { loadNewStyleConfig();
    }
    else
    { fFirstInstall= true;
      loadOldStyleConfig();
      convertOldToNewStyle();
      fNewStyleConfig.save();
    }
    String[] sections= fNewStyleConfig.getAllSectionNames();
    for (String sectionName:sections)
    {
      // The test ignores case, so a section named generalsection is not read as a session either.
      if (!sectionName.equalsIgnoreCase(GENERAL_SECTION))
      { fConfigurations.add(loadSection(sectionName));
      }
    }
    Collections.sort(fConfigurations, fConfigurationsComparator);
  }
  
  /**
   * Reads one section into a configuration. LAST_CONNECTION is parsed into host, security, user,
   * password and alternative settings; APPLICATION 1 selects the LNT type and icon, anything else
   * Observer.
   */
  private NStarterConfiguration loadSection(String sectionName)
  {
    String lastConnString= fNewStyleConfig.getStringProperty(sectionName, LAST_CONNECTION);
    NStarterConnection conn= new NStarterConnection(lastConnString);
    
    Integer prevApp= fNewStyleConfig.getIntegerProperty(sectionName, APPLICATION);
    NStarterApplication.ApplicationType type= NStarterApplication.ApplicationType.Observer;
    ImageIcon icon= null;
    if (prevApp != null)
    {
      if (prevApp.intValue() == 1)
      { type= NStarterApplication.ApplicationType.LNT;
        icon= NStarterIconFactrory.getImageIcon(NStarterWhiteLabelingManager.getMapping("STARTER_LNT_ICON32"));
      }
      else icon= NStarterIconFactrory.getImageIcon(NStarterWhiteLabelingManager.getMapping("STARTER_OBSERVER_ICON32"));
    }
    else icon= NStarterIconFactrory.getImageIcon(NStarterWhiteLabelingManager.getMapping("STARTER_OBSERVER_ICON32"));

    int width= 0;
    int height= 0;
    int ulx= 0;
    int uly= 0;
    int reconnectCount= 1;
    String initial= "";
    // Missing integer values keep their defaults: 0 for size and position, so a later start uses
    // the screen size.
    if (fNewStyleConfig.getIntegerProperty(sectionName, WINDOW_WIDTH) != null)
      width= fNewStyleConfig.getIntegerProperty(sectionName, WINDOW_WIDTH);
    if (fNewStyleConfig.getIntegerProperty(sectionName, WINDOW_HEIGHT) != null)
      height= fNewStyleConfig.getIntegerProperty(sectionName, WINDOW_HEIGHT);
    if (fNewStyleConfig.getIntegerProperty(sectionName, WINDOW_ULX) != null)
      ulx= fNewStyleConfig.getIntegerProperty(sectionName, WINDOW_ULX);
    if (fNewStyleConfig.getIntegerProperty(sectionName, WINDOW_ULY) != null)
      uly= fNewStyleConfig.getIntegerProperty(sectionName, WINDOW_ULY);
    if (fNewStyleConfig.getStringProperty(sectionName, INIT_PANEL_NAME) != null)
      initial= fNewStyleConfig.getStringProperty(sectionName, INIT_PANEL_NAME);
    boolean tcbVisible= fNewStyleConfig.getBooleanProperty(sectionName, VISIBLE_TCB);
    boolean ebVisible= fNewStyleConfig.getBooleanProperty(sectionName, VISIBLE_EB);
    boolean omcbVisible= fNewStyleConfig.getBooleanProperty(sectionName, VISIBLE_OMC);
    boolean opEnabled= fNewStyleConfig.getBooleanProperty(sectionName, ENABLED_OVERLAY);
    if (fNewStyleConfig.getIntegerProperty(sectionName, RECONNECT_COUNT) != null)
      reconnectCount= fNewStyleConfig.getIntegerProperty(sectionName, RECONNECT_COUNT);    
    NStarterConfiguration conf= new NStarterConfiguration(type, 
                                                          sectionName, 
                                                          conn.getHost(), 
                                                          conn.isUseSecureConnection(), 
                                                          icon, 
                                                          conn.getUser(), 
                                                          conn.getPasswd(), 
                                                          fNewStyleConfig.getBooleanProperty(sectionName, REM_PASSWD).booleanValue(),
                                                          conn.getAlternativeConfig(), 
                                                          conn.isAlternativeNotification(), 
                                                          fNewStyleConfig.getBooleanProperty(sectionName, VISIBLE_WD).booleanValue(),
                                                          width, 
                                                          height,
                                                          ulx,
                                                          uly,
                                                          initial,
                                                          tcbVisible,
                                                          ebVisible,
                                                          omcbVisible,
                                                          opEnabled,
                                                          fNewStyleConfig.getBooleanProperty(sectionName, AUTOMATIC_CLIENT_DOWNLOAD).booleanValue(),
                                                          reconnectCount);
    return conf;
  }
  /**
   * If the install root lacks the new-style file, copies it from the working directory. Only when
   * it is absent there too, and the install root also lacks the old-style file, is the old-style
   * file copied from the working directory. At most one file is copied per call.
   */
  private void copyConfigFileToUserDir()
  {
  	boolean tryOldStyle=false;
  	boolean copy=false;
  	String from=null;
  	
    File newInUserDir= new File(getInstallRoot()+NEW_STYLE_CONFIG_FILE);
    if (!newInUserDir.exists()) {
    	Log.debug("No new-style configfile in userdir");
    	File newInInstallDir= new File(NEW_STYLE_CONFIG_FILE);
    	if (newInInstallDir.exists()) {
    		Log.debug("New in instdir exists");
    		copy=true;
    		from=NEW_STYLE_CONFIG_FILE;
    	} else {
    		tryOldStyle=true;
    	}
    }
    
    if (tryOldStyle) {
    	File oldInUserDir= new File(getInstallRoot()+OLD_STYLE_CONFIG_FILE);
    	if (!oldInUserDir.exists()) {
    		Log.debug("No old-tyle configfile in userdir");
    		File oldInInstallDir=new File(OLD_STYLE_CONFIG_FILE);
    		if (oldInInstallDir.exists()) {
    			Log.debug("Old in installdir exists");
    			copy=true;
    			from=OLD_STYLE_CONFIG_FILE;
    		}
    	}
    }
    
    // The copy goes to the install root under the same file name. Any error is only logged, and
    // loadConfig carries on with whatever files exist.
    if (copy && from!=null) 
    {
    	  try
    	  {
    		  // Create file 
    		  try (FileInputStream is = new FileInputStream(from);
    		       FileOutputStream out = new FileOutputStream(getInstallRoot()+from)) {
    			  byte[] buffer = new byte[1048];
    			  int bytesRead;
    			  // Transfer bytes from in to out
    			  while ((bytesRead = is.read(buffer)) != -1) {
    				  out.write(buffer,0,bytesRead);
    			  }
    		  }
    		  
    		  Log.debug("copy: "+from+" to : "+getInstallRoot()+from);
    	  } catch (Exception e) {
    		  Log.debug("ERROR copying "+from+" into "+getInstallRoot());
    	  }
      }
  }
  /**
   * Opens the INI file and picks the section whose geometry is checked: fInitConfig if it names an
   * existing section, else the last used name, else default when that is blank.
   */
  private void loadNewStyleConfig()
  {
    fNewStyleConfig= new INIFile(getInstallRoot()+NEW_STYLE_CONFIG_FILE);
    if (fInitConfig!=null)
    {
      //check if fInitConfig is really a proper section name
      boolean found= false;
      String[] sections= fNewStyleConfig.getAllSectionNames();
      for (int i= 0; i<sections.length; i++)
      {
        if (fInitConfig.equals(sections[i]))
        {
          found= true;
          break;
        }
      }
      if (!found)
        fInitConfig= null;
    }
    
    String configName=null;
    if (fInitConfig==null)
      configName= fNewStyleConfig.getStringProperty(GENERAL_SECTION, LAST_USED_CONFIGURATION);
    else
      configName= fInitConfig;
    
    if (configName==null || configName.trim().length()==0)
    	configName=DEFAULT_CONFIG_NAME;
    
    checkScreenGeometrySettings(configName);
  }
  
  /**
   * Fills in the size of one section in the in-memory model only: width when missing or not
   * positive, height when missing or zero, both from the usable screen size. Nothing is saved
   * here.
   */
  private void checkScreenGeometrySettings(String configName)
  {
    // Fall back to the maximum window size if no usable size is stored
    if (fNewStyleConfig.getIntegerProperty(configName, WINDOW_WIDTH) == null || fNewStyleConfig.getIntegerProperty(configName, WINDOW_WIDTH) <= 0)
      fNewStyleConfig.setIntegerProperty(configName, WINDOW_WIDTH, fMaxWidth, null);
    if (fNewStyleConfig.getIntegerProperty(configName, WINDOW_HEIGHT) == null || fNewStyleConfig.getIntegerProperty(configName, WINDOW_HEIGHT) == 0)
      fNewStyleConfig.setIntegerProperty(configName, WINDOW_HEIGHT, fMaxHeight, null);
  }
  
  /**
   * Builds a fresh INI model from the old-style values: a general section with default as last
   * used and the old hosts as previous connections, and a default section with the first host, the
   * old user, an empty password, no secure connection, the old size, origin 0,0, all bars visible
   * and the Observer application. loadConfig saves it.
   */
  private void convertOldToNewStyle()
  {
    fNewStyleConfig= new INIFile(getInstallRoot()+NEW_STYLE_CONFIG_FILE);
    fNewStyleConfig.addSection(GENERAL_SECTION, "General section holding config independent data");
    fNewStyleConfig.setStringProperty(GENERAL_SECTION, LAST_USED_CONFIGURATION, DEFAULT_CONFIG_NAME, null);
    fNewStyleConfig.setStringProperty(GENERAL_SECTION, PREV_CONNECTIONS, getSerializedConnectionsFromOldStyleData(), null);
    
    String configName= DEFAULT_CONFIG_NAME;
    fNewStyleConfig.addSection(configName, "Default configuration section");
    String phost= "";
    // The first old connection becomes the default session's host; with none the host is empty.
    if (fOldStylePreviousConnections.size()>0)
      phost= fOldStylePreviousConnections.elementAt(0);
    
    NStarterConnection lastConn= new NStarterConnection(phost, false, fOldStylePreviousUserName, "", null, false);
    fNewStyleConfig.setStringProperty(configName, LAST_CONNECTION, lastConn.serialize(), null);

    fNewStyleConfig.setIntegerProperty(configName, WINDOW_WIDTH, fOldStyleScreenWidth, null);
    fNewStyleConfig.setIntegerProperty(configName, WINDOW_HEIGHT, fOldStyleScreenHeight, null);
    fNewStyleConfig.setIntegerProperty(configName, WINDOW_ULX, 0, null);
    fNewStyleConfig.setIntegerProperty(configName, WINDOW_ULY, 0, null);
    fNewStyleConfig.setBooleanProperty(configName, VISIBLE_WD, true, null);
    fNewStyleConfig.setBooleanProperty(configName, VISIBLE_TCB, true, null);
    fNewStyleConfig.setBooleanProperty(configName, VISIBLE_EB, true, null);
    fNewStyleConfig.setBooleanProperty(configName, VISIBLE_OMC, true, null);
    fNewStyleConfig.setBooleanProperty(configName, ENABLED_OVERLAY, true, null);
    fNewStyleConfig.setStringProperty(configName, INIT_PANEL_NAME, "", null);
    fNewStyleConfig.setBooleanProperty(configName, REM_PASSWD, false, null);
    fNewStyleConfig.setBooleanProperty(configName, AUTOMATIC_CLIENT_DOWNLOAD, false, null);
    fNewStyleConfig.setIntegerProperty(configName, APPLICATION, 0, null);
  }
  
  private void createNewConfig(String name)
  {
	  fNewStyleConfig.addSection(name, "========= " + name + " =========");  
  }
  
  /**
   * Reads USER, WIDTH, HEIGHT and the '|'-separated CONNECTIONS from the old-style properties file
   * into the old-style fields.
   */
  private void loadOldStyleConfig()
  {
    fOldStyleConfig= new Properties();
    fOldStylePreviousConnections= new Vector<String>();
    try
    {
      // Any exception, such as a missing file or a non-numeric WIDTH, resets the user name and
      // both sizes; hosts read before the failure are kept.
      try (FileInputStream in= new FileInputStream(getInstallRoot()+OLD_STYLE_CONFIG_FILE)) {
        fOldStyleConfig.load(in);
      }
      
      String value= getOldStyleProperty("USER");
      if (value!=null && !value.equals(""))
      { fOldStylePreviousUserName= value;
      }
      else fOldStylePreviousUserName= "";
      value= getOldStyleProperty("WIDTH");
      if (value!=null && !value.equals(""))
      { fOldStyleScreenWidth= Integer.parseInt(value);
      }
      else fOldStyleScreenWidth= 0;
      value= getOldStyleProperty("HEIGHT");
      if (value!=null && !value.equals(""))
      { fOldStyleScreenHeight= Integer.parseInt(value);
      }
      else fOldStyleScreenHeight= 0;
      value= getOldStyleProperty("CONNECTIONS");
      if (value!=null && !value.equals(""))
      { java.util.StringTokenizer st= new java.util.StringTokenizer(value, "|");
        while (st.hasMoreTokens())
        {
          String conn= st.nextToken();
          fOldStylePreviousConnections.addElement(conn);
        }
      }
    }
    catch (Exception e)
    { fOldStylePreviousUserName= "";
      fOldStyleScreenWidth= 0;
      fOldStyleScreenHeight= 0;
    }
    // Sizes still 0, from missing values or a failure, become the usable screen size.
    getCurrentWindowSize();
  }
  
  private String getOldStyleProperty(String field)
  { return fOldStyleConfig.getProperty(field);
  }

  private void getCurrentWindowSize()
  { if (fOldStyleScreenWidth==0)
      fOldStyleScreenWidth= fMaxWidth;
    if (fOldStyleScreenHeight==0)
      fOldStyleScreenHeight= fMaxHeight;
  }
  
  /**
   * Moves current to the front of the previous-connections list, dropping the first entry with the
   * same host and user. Example: [A/u1, B/u2] with B/u2 becomes [B/u2, A/u1]. The result is only
   * set in the INI model; the caller saves it.
   */
  private void addToPrevConnections(NStarterConnection current)
  { Vector<NStarterConnection> prevConnections= getPreviousConnections();
    for (int i= 0; i<prevConnections.size(); i++)
    { NStarterConnection c= prevConnections.elementAt(i);
      if (c.getHost().equals(current.getHost()) && c.getUser().equals(current.getUser()))
      { prevConnections.removeElementAt(i);
        break;
      }
    }
    prevConnections.insertElementAt(current, 0);
    
    String newConnectionsString= getSerializedConnections(prevConnections);
    fNewStyleConfig.setStringProperty(GENERAL_SECTION, PREV_CONNECTIONS, newConnectionsString, null);
  }
  
  /**
   * Writes the named session's settings into its section and adds its connection to the
   * previous-connections list, without saving. The name must be present in fConfigurations. The
   * password is stored only when fRemember is set; otherwise an empty one is written.
   */
  private void setNewStyleConfigData(String configName)
  { NStarterConfiguration config= this.getConfiguration(configName);
    String passwd= config.fPassword.trim();
    if (!config.fRemember)
      passwd= "";
    NStarterConnection currConn = new NStarterConnection(
                    config.fAddress.trim(), 
                    config.fUseSecureConnection,
                    config.fUser.trim(), 
                    passwd,
                    config.fAlternativeConfiguration,
                    config.fAlternativeNotification);
    int w= config.fWidth;
    int h= config.fHeight;
    int ulx= config.fULX;
    int uly= config.fULY;
    
    //update previous connections
    addToPrevConnections(currConn);
    
    //save configuration parameters
    fNewStyleConfig.setStringProperty(configName, LAST_CONNECTION, currConn.serialize(), null);

    fNewStyleConfig.setIntegerProperty(configName, WINDOW_WIDTH, w, null);
    fNewStyleConfig.setIntegerProperty(configName, WINDOW_HEIGHT, h, null);
    fNewStyleConfig.setIntegerProperty(configName, WINDOW_ULX, ulx, null);
    fNewStyleConfig.setIntegerProperty(configName, WINDOW_ULY, uly, null);
    fNewStyleConfig.setBooleanProperty(configName, VISIBLE_WD, config.fDecoration, null);
    fNewStyleConfig.setBooleanProperty(configName, VISIBLE_TCB, config.fTBCVisible, null);
    fNewStyleConfig.setBooleanProperty(configName, VISIBLE_EB, config.fEBVisible, null);
    fNewStyleConfig.setBooleanProperty(configName, VISIBLE_OMC, config.fOMCBVisible, null);
    fNewStyleConfig.setBooleanProperty(configName, ENABLED_OVERLAY, config.fOPEnabled, null);
    fNewStyleConfig.setStringProperty(configName, INIT_PANEL_NAME, config.fIName.trim(), null);
    fNewStyleConfig.setBooleanProperty(configName, REM_PASSWD, config.fRemember, null);
    fNewStyleConfig.setBooleanProperty(configName, AUTOMATIC_CLIENT_DOWNLOAD, config.fAutomaticClientDownloadEnabled, null);
    fNewStyleConfig.setIntegerProperty(configName, RECONNECT_COUNT, config.fReconnectCount, null);
    fNewStyleConfig.setIntegerProperty(configName, APPLICATION, config.getAppID(), null);
  }
  
  /**
   * Turns each old host into a connection with the old user, an empty password and no secure
   * connection, joined by '|' with none at the start or end: two hosts give "c1|c2".
   */
  private String getSerializedConnectionsFromOldStyleData()
  {
    String hosts="";
    String sep="";
    for (int i=0; i<fOldStylePreviousConnections.size(); i++)
    {
      String host= fOldStylePreviousConnections.elementAt(i);
      NStarterConnection conn= new NStarterConnection(host, false, fOldStylePreviousUserName, "", null, false);
      hosts+= sep+conn.serialize();
      sep="|";
    }
    return hosts;
  }
  
  /**
   * Joins the serialized connections with '|'. A serialized form that contains '|' would be split
   * apart again by getPreviousConnections.
   */
  private String getSerializedConnections(Vector<NStarterConnection> connectionList)
  { String conns="";
    String sep="";
    for (int i= 0; i<connectionList.size(); i++)
    { NStarterConnection conn= connectionList.elementAt(i);
      conns+= sep+conn.serialize();
      sep= "|";
    }
    return conns;
  }
  
  /**
   * Rewrites the named session's section, makes it the last used one and saves the file. An
   * existing non-default section is removed first, which already saves once with default as last
   * used; the default section is kept and overwritten. Does nothing without a parent.
   */
  private void saveConfiguration(String name)
  {
    if (fParent==null)
      return;
    
    String[] sections= fNewStyleConfig.getAllSectionNames();
    String configName= name.trim();
    
    boolean found= false;
    for (int i= 0; i<sections.length; i++)
    {
      if (configName.equals(sections[i]))
      {
        // This is an existing configuration to be modified
        found= true;
        break;
      }
    }
    if (found)
    	removeCurrentConfig(name);
    
    setNewStyleConfigData(configName);
    
    createNewConfig(configName);
    
    //update last-used configuration
    fNewStyleConfig.setStringProperty(GENERAL_SECTION, LAST_USED_CONFIGURATION, configName, null);
    fNewStyleConfig.save();
  }
  
  /**
   * Removes a non-default section, resets last used to default and saves at once; default is
   * refused with a log line. Does nothing without a parent.
   */
  private void removeCurrentConfig(String configName)
  {
    if (fParent==null)
      return;

    if (configName.equals(DEFAULT_CONFIG_NAME))
    {
    	Log.debug("Cannot remove default configuration!");
    }
    else
    {
      fNewStyleConfig.removeSection(configName);
      
      fNewStyleConfig.setStringProperty(GENERAL_SECTION, LAST_USED_CONFIGURATION, DEFAULT_CONFIG_NAME, null);
      
      fNewStyleConfig.save();
    }
  }
  
  private void closeSearchWindow()
  {
    if (fSearchWindow.isShowing()) {
      fSearchWindow.setVisible(false);
    }
  }
  
  /**
   * Shared key handler for the table and the Start button: Enter starts, Delete deletes, arrow and
   * page keys move the selection, Escape hides the search popup, and letters, digits and backspace
   * drive quick search.
   */
  protected void keyPressed(java.awt.event.KeyEvent evt)
  {
    int key= evt.getKeyCode();
    
    if (key == 10) // Return
    {
      closeSearchWindow();
      // Enter starts only when it comes from the Start button or the table; Ctrl selects the debug
      // start.
      if ((evt.getSource() == fStartButton) || (evt.getSource() == fConfigurationsTable)) {
          connectTo((evt.getModifiers() & InputEvent.CTRL_MASK) == InputEvent.CTRL_MASK);
      }
    }
    else if (key == 127) // Delete
    {
      // Goes through the same confirmation as the Delete button.
      deleteConfiguration();
      
      // If another row is in selection mode after deletion the search window disappeares
      if(fSelectedConfigurations.size() == 1)
      	closeSearchWindow();
    }
    else if (key == 38) // Up-Arrow
    {
      closeSearchWindow();
      int index= fConfigurationsTable.getSelectedRow();
      // Arrow and page keys act only on a single selection; page keys jump six rows, clamped to
      // the first or last row.
      if ((fSelectedConfigurations.size() == 1) && (index > 0))
      {
        fConfigurationsTable.getSelectionModel().setSelectionInterval(index - 1, index - 1);
        Rectangle rect =fConfigurationsTable.getCellRect(index - 1, 0, true);
        fConfigurationsTable.scrollRectToVisible(rect);
      }
    }
    else if (key == 33) // Page up
    {
      closeSearchWindow();
      int index= fConfigurationsTable.getSelectedRow();
      if ((fSelectedConfigurations.size() == 1) && (index > 0))
      {
        // Example: from row 3, Page Up lands on row 0.
        int newIndex = index - 6 >= 0 ? index - 6 : 0; 
        fConfigurationsTable.getSelectionModel().setSelectionInterval(newIndex,newIndex);
        Rectangle rect =fConfigurationsTable.getCellRect(newIndex, 0, true);
        fConfigurationsTable.scrollRectToVisible(rect);
      }
    }
    else if (key == 40) // Down-Arrow
    {
      closeSearchWindow();
      int index= fConfigurationsTable.getSelectedRow();
      if ((fSelectedConfigurations.size() == 1) && (index < fConfigurations.size() - 1))
      {
        fConfigurationsTable.getSelectionModel().setSelectionInterval(index + 1, index + 1);
        Rectangle rect =fConfigurationsTable.getCellRect(index + 1, 0, true);
        fConfigurationsTable.scrollRectToVisible(rect);
      }
    }
    else if (key == 34) // Page down
    {
      closeSearchWindow();
      int index= fConfigurationsTable.getSelectedRow();
      if ((fSelectedConfigurations.size() == 1) && (index < fConfigurations.size() - 1))
      {
        // Example: with 10 rows, Page Down goes from row 2 to row 8 and from row 5 to row 9.
        int newIndex =  index + 6  < fConfigurations.size() - 1 ? index + 6 : fConfigurations.size() - 1; 
        fConfigurationsTable.getSelectionModel().setSelectionInterval(newIndex,newIndex);
        Rectangle rect =fConfigurationsTable.getCellRect(newIndex, 0, true);
        fConfigurationsTable.scrollRectToVisible(rect);
      }
    }
    else if (key == 27) // Escape
    {
      closeSearchWindow();
      synchronized(fSearchLock) {
        if (fSearchWindow.isShowing()) {
           fSearchTimer.stop();
           fSearchWindow.setVisible(false);
        }
      }
    }
    else if (key == KeyEvent.VK_BACK_SPACE || (key != KeyEvent.VK_WINDOWS && Character.isLetterOrDigit(key)))
    { String search= null;
      // Letter and digit key codes equal their upper-case characters, so Character.isLetterOrDigit
      // can test the key code; the Windows key is excluded explicitly.
      synchronized(fSearchLock) {
        // The popup opens 40 pixels right of and below the frame's corner with an empty field;
        // while it stays open, characters accumulate.
        if (!fSearchWindow.isShowing()) {
          Point location= getLocation();                    
          fSearchWindow.setLocation(location.x + 40, location.y + 40);
          fSearchWindow.setVisible(true);
          fSearchField.setText("");
        }
        
        fSearchTimer.restart();                
        // The key is replayed into the field as a KEY_TYPED event, so backspace removes a
        // character, others are appended, and the field text becomes the search prefix.
        fSearchField.dispatchEvent(
          new KeyEvent(fSearchField, KeyEvent.KEY_TYPED, 0, 0, 0, evt.getKeyChar()));
        search= fSearchField.getText();
      }
      
      // Selects the first session in sorted order whose name starts with the prefix, ignoring
      // case; e.g. "se" picks Session1 before Session2. An empty prefix after a backspace matches
      // row 0.
      for (int i= 0; i<fConfigurations.size(); i++)
      {
        NStarterConfiguration config= fConfigurations.get(i);
        
        if (config.fName.toUpperCase(Locale.ENGLISH).startsWith(
                    search.toUpperCase(Locale.ENGLISH)))
        {
          fConfigurationsTable.getSelectionModel().setSelectionInterval(i, i);
          Rectangle rect =fConfigurationsTable.getCellRect(i, 0, true);
          fConfigurationsTable.scrollRectToVisible(rect);
          break;
        }
      }
    }
  }
  
  /**
   * Builds the widgets and their layout. The window close box is routed to closeDialog, the menu
   * bar is built but hidden, and the panel holds the label on top, the scrolling session list on
   * the left and the button column on the right.
   */
  private void initComponents()
  {
    // JFormDesigner - Component initialization - DO NOT MODIFY  //GEN-BEGIN:initComponents
    
    fMenuBar= new JMenuBar();
    fFileMenu= new JMenu();
    fLoadConfigMenuItem= new JMenuItem();
    fCloseMenuItem= new JMenuItem();
    fConnectionMenu= new JMenu();
    fConnectMenuItem= new JMenuItem();
    fAddNewMenuItem= new JMenuItem();
    fModifyMenuItem= new JMenuItem();
    fDeleteMenuItem= new JMenuItem();
    fExtrasMenu= new JMenu();
    fChangeLanguageMenu= new JMenu();
    fEnglishMenuItem= new JRadioButtonMenuItem();
    fSendFeedbackMenuItem= new JMenuItem();
    fAboutNorneraMenuItem= new JMenuItem();
    fHelpMenu= new JMenu();
    fHelpContentsMenuItem= new JMenuItem();
    fAboutStarterMenuItem= new JMenuItem();
    fConfigurationsPanel= new JPanel();
    fConfigurationsLabelPanel= new JPanel();
    fSavedConfigurationsLabel= new JLabel();
    fConfigurationsScrollPane= new JScrollPane();
    fStarterScrollablePanel= new NStarterScrollablePanel();
    fStartButton= new JButton();
    fAddNewButton= new JButton();
    fModifyButton= new JButton();
    fDeleteButton= new JButton();
    fExitButton= new JButton();
  
    //======== this ========
    setTitle("Starter");
    // Closing is left to the listener so closeDialog can notify the parent instead of the frame
    // hiding or exiting by itself.
    setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
    addWindowListener(new WindowAdapter() {
	  @Override
      public void windowClosing(WindowEvent e) {
        closeDialog();
      }
    });
    Container contentPane= getContentPane();
    contentPane.setLayout(new GridBagLayout());
    ((GridBagLayout)contentPane.getLayout()).columnWidths= new int[] {0, 0};
    ((GridBagLayout)contentPane.getLayout()).rowHeights= new int[] {0, 0};
    ((GridBagLayout)contentPane.getLayout()).columnWeights= new double[] {1.0, 1.0E-4};
    ((GridBagLayout)contentPane.getLayout()).rowWeights= new double[] {1.0, 1.0E-4};
    
    //======== fMenuBar ========
    fMenuBar.setVisible(false);
      
      //======== fFileMenu ========
      fFileMenu.setText("File");
      fFileMenu.setVisible(false);
      
      //---- fLoadConfigMenuItem ----
      fLoadConfigMenuItem.setText("Load Config from...");
      fLoadConfigMenuItem.setEnabled(false);
      fLoadConfigMenuItem.setVisible(false);
      fLoadConfigMenuItem.addActionListener(new java.awt.event.ActionListener() {
          @Override
        public void actionPerformed(java.awt.event.ActionEvent e) {
          loadConfigFrom(e);
        }
      });
      fFileMenu.add(fLoadConfigMenuItem);
      
      //---- fCloseMenuItem ----
      fCloseMenuItem.setText("Close");
      fCloseMenuItem.addActionListener(new java.awt.event.ActionListener() {
          @Override
        public void actionPerformed(java.awt.event.ActionEvent e) {
          closeDialog();
        }
      });
      fFileMenu.add(fCloseMenuItem);
      
      fMenuBar.add(fFileMenu);
      
      //======== fConnectionMenu ========
      fConnectionMenu.setText("Sessions");
      
      //---- fConnectMenuItem ----
      fConnectMenuItem.setText("Start");
      fConnectMenuItem.setEnabled(false);
      fConnectMenuItem.addActionListener(new java.awt.event.ActionListener() {
          @Override
        public void actionPerformed(java.awt.event.ActionEvent e) {
          connectTo(e);
        }
      });
      fConnectionMenu.add(fConnectMenuItem);
      fConnectionMenu.addSeparator();
      
      //---- fAddNewMenuItem ----
      fAddNewMenuItem.setText("Add new");
      fAddNewMenuItem.addActionListener(new java.awt.event.ActionListener() {
          @Override
        public void actionPerformed(java.awt.event.ActionEvent e) {
          createNewConfiguration();
        }
      });
      fConnectionMenu.add(fAddNewMenuItem);
      
      //---- fModifyMenuItem ----
      fModifyMenuItem.setText("Modify");
      fModifyMenuItem.setEnabled(false);
      fModifyMenuItem.addActionListener(new java.awt.event.ActionListener() {
          @Override
        public void actionPerformed(java.awt.event.ActionEvent e) {
          modifyConfiguration();
        }
      });
      fConnectionMenu.add(fModifyMenuItem);
      
      //---- fDeleteMenuItem ----
      fDeleteMenuItem.setText("Delete");
      fDeleteMenuItem.setEnabled(false);
      fDeleteMenuItem.addActionListener(new java.awt.event.ActionListener() {
          @Override
        public void actionPerformed(java.awt.event.ActionEvent e) {
          deleteConfiguration();
        }
      });
      fConnectionMenu.add(fDeleteMenuItem);
      fConnectionMenu.addSeparator();
      
      fMenuBar.add(fConnectionMenu);
      
      //======== fExtrasMenu ========
      fExtrasMenu.setText("Extras");
      fExtrasMenu.setVisible(false);
      
      //======== fChangeLanguageMenu ========
      fChangeLanguageMenu.setText("Change Language");
      fChangeLanguageMenu.setVisible(false);
      
      //---- fEnglishMenuItem ----
      fEnglishMenuItem.setText("English");
      fEnglishMenuItem.setSelected(true);
      fChangeLanguageMenu.add(fEnglishMenuItem);
      
      fExtrasMenu.add(fChangeLanguageMenu);
      
      //---- fSendFeedbackMenuItem ----
      fSendFeedbackMenuItem.setText("Send Feedback");
      fSendFeedbackMenuItem.addActionListener(new java.awt.event.ActionListener() {
          @Override
        public void actionPerformed(java.awt.event.ActionEvent e) {
          sendFeedback(e);
        }
      });
      fExtrasMenu.add(fSendFeedbackMenuItem);
      
      //---- fAboutNorneraMenuItem ----
      fAboutNorneraMenuItem.setText("About Vendor");
      fAboutNorneraMenuItem.addActionListener(new java.awt.event.ActionListener() {
          @Override
        public void actionPerformed(java.awt.event.ActionEvent e) {
          aboutNornera();
        }
      });
      fExtrasMenu.add(fAboutNorneraMenuItem);
      
      fMenuBar.add(fExtrasMenu);
      
      //======== fHelpMenu ========
      fHelpMenu.setText("Help");
      fHelpMenu.setVisible(false);
      
      //---- fHelpContentsMenuItem ----
      fHelpContentsMenuItem.setText("Help Contents");
      fHelpContentsMenuItem.setVisible(false);
      fHelpContentsMenuItem.addActionListener(new java.awt.event.ActionListener() {
          @Override
        public void actionPerformed(java.awt.event.ActionEvent e) {
          showHelpContents();
        }
      });
      fHelpMenu.add(fHelpContentsMenuItem);
      
      //---- fAboutStarterMenuItem ----
      fAboutStarterMenuItem.setText("About Starter");
      fAboutStarterMenuItem.setVisible(false);
      fAboutStarterMenuItem.addActionListener(new java.awt.event.ActionListener() {
          @Override
        public void actionPerformed(java.awt.event.ActionEvent e) {
          aboutStarter();
        }
      });
      fHelpMenu.add(fAboutStarterMenuItem);
      
      fMenuBar.add(fHelpMenu);
      
    // The hidden menu bar's items are still enabled and disabled by sectionSelected.
    setJMenuBar(fMenuBar);
    
    //======== fConfigurationsPanel ========
    fConfigurationsPanel.setLayout(new GridBagLayout());
    ((GridBagLayout)fConfigurationsPanel.getLayout()).columnWidths= new int[] {0, 0, 0};
    ((GridBagLayout)fConfigurationsPanel.getLayout()).rowHeights= new int[] {0, 0, 0, 0, 0, 0, 54, 0};
    ((GridBagLayout)fConfigurationsPanel.getLayout()).columnWeights= new double[] {0.0, 0.0, 1.0E-4};
    ((GridBagLayout)fConfigurationsPanel.getLayout()).rowWeights= new double[] {0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 1.0E-4};
    
    //======== fConfigurationsLabelPanel ========
    fConfigurationsLabelPanel.setLayout(new FlowLayout(FlowLayout.LEFT));
    
    //---- fSavedConfigurationsLabel ----
    fSavedConfigurationsLabel.setText("Saved Sessions");
    fConfigurationsLabelPanel.add(fSavedConfigurationsLabel);
    
    fConfigurationsPanel.add(fConfigurationsLabelPanel, new GridBagConstraints(0, 0, 2, 1, 0.0, 0.0,
      GridBagConstraints.CENTER, GridBagConstraints.BOTH,
      new Insets(0, 0, 5, 0), 0, 0));
    
    //======== fStarterScrollablePanel ========
    {
      // Stretching in both directions makes the panel fill the scroll pane's viewport.
      fStarterScrollablePanel.setScrollableHeight(NStarterScrollablePanel.ScrollableSizeHint.STRETCH);
      fStarterScrollablePanel.setScrollableWidth(NStarterScrollablePanel.ScrollableSizeHint.STRETCH);
      fStarterScrollablePanel.setNextFocusableComponent(fStartButton);
      fStarterScrollablePanel.setLayout(new BorderLayout());
    }
    fConfigurationsScrollPane.setViewportView(fStarterScrollablePanel);
    
    // The list spans rows 1 to 6 of column 0 and takes all extra space; the buttons sit in column
    // 1, rows 1 to 5.
    fConfigurationsPanel.add(fConfigurationsScrollPane, new GridBagConstraints(0, 1, 1, 6, 1.0, 1.0,
      GridBagConstraints.CENTER, GridBagConstraints.BOTH,
      new Insets(0, 0, 0, 15), 0, 0));
    
    //---- fStartButton ----
    fStartButton.setText("Start");
    fStartButton.setEnabled(false);
    fStartButton.setNextFocusableComponent(fAddNewButton);
    fStartButton.addActionListener(new java.awt.event.ActionListener() {
        @Override
      public void actionPerformed(java.awt.event.ActionEvent e) {
        connectTo(e);
      }
    });
    // Start forwards its keys too, so Enter on the focused Start button is handled by keyPressed.
    fStartButton.addKeyListener(new java.awt.event.KeyAdapter() {
        @Override
      public void keyPressed(java.awt.event.KeyEvent e) {
          NStarterDialog.this.keyPressed(e);
      }
    });
    fConfigurationsPanel.add(fStartButton, new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0,
      GridBagConstraints.CENTER, GridBagConstraints.BOTH,
      new Insets(0, 0, 5, 0), 0, 0));
    
    //---- fAddNewButton ----
    fAddNewButton.setText("Add new");
    fAddNewButton.setNextFocusableComponent(fModifyButton);
    fAddNewButton.addActionListener(new java.awt.event.ActionListener() {
        @Override
      public void actionPerformed(java.awt.event.ActionEvent e) {
        createNewConfiguration();
      }
    });
    // The 25-pixel top inset sets Add new apart from Start, as the same inset does for Exit below.
    fConfigurationsPanel.add(fAddNewButton, new GridBagConstraints(1, 2, 1, 1, 0.0, 0.0,
      GridBagConstraints.CENTER, GridBagConstraints.BOTH,
      new Insets(25, 0, 5, 0), 0, 0));
    
    //---- fModifyButton ----
    fModifyButton.setText("Modify");
    fModifyButton.setEnabled(false);
    fModifyButton.setNextFocusableComponent(fDeleteButton);
    fModifyButton.addActionListener(new java.awt.event.ActionListener() {
        @Override
      public void actionPerformed(java.awt.event.ActionEvent e) {
        modifyConfiguration();
      }
    });
    fConfigurationsPanel.add(fModifyButton, new GridBagConstraints(1, 3, 1, 1, 0.0, 0.0,
      GridBagConstraints.CENTER, GridBagConstraints.BOTH,
      new Insets(0, 0, 5, 0), 0, 0));
    
    //---- fDeleteButton ----
    fDeleteButton.setText("Delete");
    fDeleteButton.setEnabled(false);
    fDeleteButton.setNextFocusableComponent(fExitButton);
    fDeleteButton.addActionListener(new java.awt.event.ActionListener() {
        @Override
      public void actionPerformed(java.awt.event.ActionEvent e) {
        deleteConfiguration();
      }
    });
    fConfigurationsPanel.add(fDeleteButton, new GridBagConstraints(1, 4, 1, 1, 0.0, 0.0,
      GridBagConstraints.CENTER, GridBagConstraints.BOTH,
      new Insets(0, 0, 5, 0), 0, 0));
    
    //---- fExitButton ----
    fExitButton.setText("Exit");
    fExitButton.addActionListener(new java.awt.event.ActionListener() {
        @Override
      public void actionPerformed(java.awt.event.ActionEvent e) {
        closeDialog();
      }
    });
    fConfigurationsPanel.add(fExitButton, new GridBagConstraints(1, 5, 1, 1, 0.0, 0.0,
      GridBagConstraints.CENTER, GridBagConstraints.BOTH,
      new Insets(25, 0, 5, 0), 0, 0));
    
    contentPane.add(fConfigurationsPanel, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0,
      GridBagConstraints.CENTER, GridBagConstraints.BOTH,
      new Insets(15, 15, 15, 15), 0, 0));
    pack();
    setLocationRelativeTo(getOwner());
    // JFormDesigner - End of component initialization  //GEN-END:initComponents
  }
}
