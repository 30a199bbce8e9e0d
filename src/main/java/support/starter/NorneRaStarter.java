/*
 * Launches client applications as child processes from a desktop starter and keeps watch on them
 * until none are left. main sets up error handling and the look and feel, then init runs in a
 * fixed order. It takes a single-instance file lock, extracts any payload from starter.jar, starts
 * logging and the TaskManager, parses the arguments and builds the dialog. When the dialog is
 * confirmed, dialogHasBeenOKed creates a session and hands it to TaskManager, which runs one
 * ClientTask thread per session. Each task builds a command line, runs the process with two
 * StreamGobblers draining its output, and restarts or removes itself according to the exit status.
 * A second starter that cannot get the lock drops a starter.instance file, which the first
 * instance's LockManager polls for and answers by showing its dialog.
 */
package support.starter;

import common.ddf.Core;
import common.utils.InstallDir;
import common.utils.Log;

import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.lang.management.ManagementFactory;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.UIManager;

import net.nornera.starter.NStarterConfiguration;
import net.nornera.starter.NStarterConnection;
import net.nornera.starter.NStarterDialog;
import net.nornera.starter.NStarterExceptionHandler;
import net.nornera.starter.NStarterMemInfoDialog;
import net.nornera.starter.NStarterOptionPane;
import net.nornera.starter.NStarterSession;
import net.nornera.starter.NStarterSessionInfoDialog;
import net.nornera.starter.NStarterSystemTray;
import net.nornera.starter.StarterClassPath;

public class NorneRaStarter implements ApplicationStarter
{
	/**
	 * Largest age of the login file read by loadLoginData, in either direction from now; an older
	 * or future-dated file is deleted instead of used.
	 */
	final private static long LIFETIME             = 3 * 60 * 1000; // 3 minutes in milliseconds
    /**
     * A crash more than this long after the previous one resets fRestartCounter, so only crashes
     * that follow each other within 30 minutes count toward the restart limit.
     */
    private static final long CRASH_INTERVAL       = 30 * 60 * 1000; // 30 min crashes
    /**
     * Install directories not modified for this long are removed by removeOldInstallations. The L
     * on the last factor makes 7,257,600 * 1000 a long multiplication, since the product
     * 7,257,600,000 is beyond int range.
     */
    private static final long MIN_USE		   = 84 * 24 * 60 * 60 * 1000L; // keep for at least 12 weeks

    /**
     * Built once by createGUI and kept; later createGUI calls only reset and reshow it.
     */
    protected NStarterDialog fDialog;
	/**
	 * Stays null until an argument that is not a recognised option is seen; null versus non-null
	 * also decides whether createGUI shows the dialog.
	 */
	protected List<String> fConfig;
	protected String fSplash;
    /**
     * fLastCrash and fRestartCounter belong to the starter, not to a task, so every ClientTask
     * thread reads and updates the same crash history.
     */
    protected long fLastCrash;
    protected int  fRestartCounter = 0;
	/**
	 * Only changed through getNextSessionID, so the first session is named "S1".
	 */
	protected int fSessionID = 0;
	protected NStarterSystemTray fSystemTray;
	protected TaskManager fTaskManager;
	protected LockManager fLockManager;
    protected String  fPid;
    /**
     * Set by -MemInfo; fMemInfoDialog is created only when this is true, which is why meminfo
     * tests the flag first.
     */
    private boolean fEnableMemInfo;
    protected NStarterMemInfoDialog fMemInfoDialog;
    /**
     * Built in the static initializer before main runs, so main's error path can use the log root
     * even when init fails before logging starts.
     */
    protected static InstallDir sClientDirManager;
	
	static {
        // Goes to standard output because Log is not configured yet at class load.
        System.out.println("Startup: " + new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS").format(new Date()));
        sClientDirManager =  new InstallDir(null, 1);
    }
	
	/**
	 * Every exception out of init ends in an error dialog and exit status 1.
	 */
	public static void main(String args[])
	{
		try
		{
		    Log.debug("Starter V2.103" + (args == null ? " (no args)" : " invoked with: " + Arrays.asList(args)));
			NStarterExceptionHandler.registerExceptionHandler();
	        UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
			new NorneRaStarter().init(args);
		} catch(Exception ex) {
		    // The same stack-trace text feeds both the fallback file and the dialog.
		    String message = Core.getStackTrace(ex);
			// Log is configured only once initLoggingSystem has run; before that, the trace is
			// appended to a System.err file in the starter log root.
			if (Log.isConfigured())
			    Log.error("Starter failed!", ex);
			else
			{
			    try
			    {
	                File errorFile =  new File(sClientDirManager.getStarterLogRoot() + "System.err");
	                if (!errorFile.exists())
	                    errorFile.createNewFile();     
	                // Opened in append mode so traces from earlier failed starts are kept.
	                FileOutputStream fos = new FileOutputStream(errorFile, true);
	                fos.write(message.getBytes());
	                fos.close();
			    } catch (Exception e) {
                }
			}
			NStarterOptionPane.showMessageDialog(new JFrame(), message, "Starter Error", JOptionPane.ERROR_MESSAGE);
			StarterExitHandler.exit(1);
		}
	}
    public static InstallDir getInstallDirManager() {
        return sClientDirManager;
    }
	    
	private void init(String[] args) throws Exception
	{
	    // identifyPid fills fPid, which LockManager writes into the lock file or the instance
	    // file, so it must run before the LockManager is built.
	    System.out.println("PID: " + identifyPid());
		// The constructor either returns holding the lock or ends the process after notifying the
		// running instance, so nothing below runs in a second instance.
		fLockManager = new LockManager();
		fLockManager.start();
		Log.debug("Instance locked.");
		// add shutdown hook for LM
		Runtime.getRuntime().addShutdownHook(new Thread("LockManager-ShutdownHook"){
		    @Override
            public void run()
		    {
		        fLockManager.close();
		    }
		});
		
        // extract any payload if present
        if (this.extractPayload())
        {
            // Some files were extracted from JAR. Re-Starter needed!
            StarterExitHandler.restartWithDialog("Component change", "Some components of the application have changed.\nPlease restart the application.", 0);
        }
        else
            Log.debug("No payload in JAR");

		// start logger
		this.initLoggingSystem();
		Log.debug("Logging system started.");
		
		// start TM
		fTaskManager = new TaskManager();
		fTaskManager.start();
		Log.debug("TaskManager started.");
		
		// Runs after logging starts so its checks can be logged.
		checkPlatformAndJRE();

		Log.debug("Platform and JRE checked.");
		
		// arguments not recognized as options are collected as configurations
		boolean clientOnServer = false;
		String server = null;
		// 80 is the default port; it is left out of the server string in createGUI.
		int port = 80;
		if (args.length > 0)
		{
			// A first argument of "standalone" selects client-on-server mode, and all other
			// arguments are then ignored.
			if (args[0].equals("standalone"))
				clientOnServer = true;
			else
			{
				for (int i = 0; i < args.length; i++)
				{
					// Each value option is accepted as -Name=value, /Name=value, or with the value
					// as the next argument. For example "-Server=host1" gives "host1", while
					// "-Server" "host1" reads the next argument and skips it through i++.
					if (args[i].startsWith("-Server") || args[i].startsWith("/Server"))
					{
						Log.debug("Server argument detected: " + args[i]);						
						
						// The substring starts at '=' itself, so a length above 1 means something
						// follows it; "-Server=" with nothing after falls through to the
						// next-argument form.
						if (args[i].indexOf("=") > -1 && args[i].substring(args[i].indexOf('=')).trim().length() > 1) {
							server = args[i].substring(args[i].indexOf('=') + 1).trim();
							Log.debug("server to connect parsed: " + server);
						} else if (args.length > i + 1 && args[i+1].trim().length() > 0) {
							server = args[i+1].trim();
							Log.debug("server to connect parsed: " + server);
							i++;
						} else
							Log.debug("Server arg. can NOT detect!");

						continue;
					}

					if (args[i].startsWith("-Port") || args[i].startsWith("/Port"))
					{
						Log.debug("Port argument detected: " + args[i]);
						
						if (args[i].indexOf('=') > -1 && args[i].substring(args[i].indexOf('=')).trim().length() > 1) {
							// A non-numeric port makes parseInt throw NumberFormatException, which
							// leaves init and ends in main's error dialog.
							port = Integer.parseInt(args[i].substring(args[i].indexOf('=') + 1).trim());
							Log.debug("port parsed: " + port);
						} else if (args.length > i + 1 && args[i+1].trim().length() > 0) {
							port = Integer.parseInt(args[i+1].trim());
							Log.debug("port parsed: " + port);
							i++;
						} else 
							Log.debug("Port arg. can NOT detect!");
						
						continue;
					}
					if (args[i].startsWith("-Splash") || args[i].startsWith("/Splash"))
					{
						Log.debug("Splash argument detected: " + args[i]);

						if (args[i].indexOf('=') > -1 && args[i].substring(args[i].indexOf('=')).trim().length() > 1){
							fSplash = args[i].substring(args[i].indexOf('=') + 1).trim();
							Log.debug("port parsed: " + port);
						} else if (args.length > i + 1 && args[i+1].trim().length() > 0) {
							fSplash = args[i+1].trim();
							Log.debug("port parsed: " + port);
							i++;
						} else 
							Log.debug("Splash arg. can NOT detect!");
						
						continue;
					}
					
					// An exact, case-insensitive match only; it takes no value.
					if (args[i].equalsIgnoreCase("-MemInfo")) {
					    fEnableMemInfo = true;
					    continue;
					}
					
					// Every argument not matched above is kept in order as a configuration name
					// for the dialog.
					if (fConfig == null)
						fConfig = new ArrayList<String>();
					fConfig.add(args[i]);
					Log.debug("Detected config: " + fConfig);
				}
			}
		}
		// The port is appended only when a server was given and the port is neither 80 nor 443.
		// For example, -Server=h -Port=8080 gives "h:8080", -Port=443 gives "h", and a port with
		// no server gives null.
		createGUI(this, clientOnServer, port != 80 && port != 443 && server != null ? server + ":" + port : server);
		Log.debug("GUI creation done");
	}
	
    /**
     * Copies every entry of starter.jar in the working directory whose name contains
     * "extraPayload" to ./ plus the path after that marker, so "x/extraPayload/lib/a.jar" becomes
     * "./lib/a.jar". It returns true when at least one file was written.
     */
    private boolean extractPayload() throws Exception
    {
        boolean hadPayload = false;
        File starterFile = new File("starter.jar");
        if (starterFile.exists() == false)
        {
            Log.error("Cannot find starter.jar");
            return false;
        }
        JarFile jarfile = new JarFile(starterFile);
        Enumeration<JarEntry> enu = jarfile.entries();
        String destdir = "./";
        while (enu.hasMoreElements())
        {
            JarEntry je = enu.nextElement();
            // test for existence of marker directory
            int idx = je.getName().indexOf("extraPayload");
            if (idx == -1)
                continue;
            Log.debug("Extract payload: '" + je.getName() + "'");
            String rest = je.getName().substring(idx + "extraPayload".length());
            File fl = new File(destdir + rest);
            // Parent directories are created only for files that do not exist yet.
            if (!fl.exists()) {
                fl.getParentFile().mkdirs();
            }
            else if (je.getSize() == fl.length())
            {
                Log.debug("File exists with same size, skip");
                continue;
            }
            if (je.isDirectory())
                continue;

            // try-with-resources closes both streams even when the copy throws.
            try (InputStream is = jarfile.getInputStream(je);
                 FileOutputStream fo = new FileOutputStream(fl)) {
                while (is.available() > 0) {
                    fo.write(is.read());
                }
            }
            hadPayload = true;
        }
        jarfile.close();
        return hadPayload;
    }	
    	
	/**
	 * Starts the "starter" logger, writing starter.log under starter_logs in the starter log root,
	 * with the size and backup settings passed as properties.
	 */
	private void initLoggingSystem() 
	{
		Properties props = new Properties();
		String logPath = sClientDirManager.getStarterLogRoot() + "starter_logs";
		props.setProperty("starter.File", logPath + File.separator + "starter.log");
		props.setProperty("starter.MaxFileSize", "1");
		props.setProperty("starter.MaxBackupIndex", "5");
		File dir = new File(logPath);
		// The log directory is created before Log.start, which is handed a file inside it.
		if (!dir.exists())
		    dir.mkdirs();
		try
		{
			Log.start("starter", "", props, true);
		} catch(Exception ex) {
			// Without logging the starter cannot continue, so the error is shown and the process
			// exits with status 1.
			NStarterOptionPane.showMessageDialog(new JFrame(), ex.getMessage(), "Starter Logger Intitialization Error", JOptionPane.ERROR_MESSAGE);
			StarterExitHandler.exit(1);
		}
	}
	
	/**
	 * The first call builds the dialog on the event thread, and later calls reset it. The dialog
	 * is then shown or restored unless this is standalone mode or configurations were given and
	 * the dialog reports its initial configuration loaded. In that last case a zero-sized frame is
	 * flashed instead.
	 */
	private void createGUI(final NorneRaStarter starter, final boolean standalone, final String serverToConnect)  
		throws Exception
	{
		if (fDialog == null)
		{
			Log.debug("Initializing GUI...");
			// The dialog should be initialized within the event thread
			if (!SwingUtilities.isEventDispatchThread())
			{
				// invokeAndWait blocks until the dialog exists, so fDialog is non-null for the
				// code below.
				SwingUtilities.invokeAndWait(new Runnable(){
					@Override
                    public void run()
					{
						fDialog = new NStarterDialog(starter, fConfig, standalone, serverToConnect, sClientDirManager);
						Log.debug("GUI initialized");
					}
				});
			}
			else
			{
				fDialog = new NStarterDialog(starter, fConfig, standalone, serverToConnect, sClientDirManager);
				Log.debug("GUI initialized");

			}
			
            // create mem info dialog if enabled
            if (fEnableMemInfo)
                fMemInfoDialog = new NStarterMemInfoDialog(fDialog, fTaskManager);
		}
		else
		{
		    fDialog.reset();
		}
		// The dialog just should be visible within the event thread
		if (!standalone && (fConfig == null || !fDialog.isInitialConfigLoaded()))
			if (!SwingUtilities.isEventDispatchThread())
				SwingUtilities.invokeLater(new Runnable(){
					@Override
                    public void run()
					{
					    // An already showing but minimised dialog is restored rather than shown
					    // again.
					    if (!fDialog.isShowing())
					    {
					        fDialog.setVisible(true);
					        Log.debug("GUI visible");
					    }
					    else if (fDialog.getState() == JFrame.ICONIFIED)  {
					        fDialog.setState(JFrame.NORMAL);
	                        Log.debug("GUI came back to mormal state");
					    }
					}
				});
			else
			{
				if (!fDialog.isShowing())
				{
				    fDialog.setVisible(true);
                    Log.debug("GUI visible");
				}
				else if (fDialog.getState() == JFrame.ICONIFIED)  {
		            fDialog.setState(JFrame.NORMAL);
                    Log.debug("GUI came back to mormal state");
                }
			}
		else 
		    if (fConfig != null && fDialog.isInitialConfigLoaded()) {
			        // show an undecorated zero-sized frame from a separate thread on the event thread
                    new Thread() {
                        @Override
                        public void run() {
                            SwingUtilities.invokeLater(new Runnable() {
                                public void run() {
                                    // An undecorated zero-sized frame at the origin, shown and
                                    // then removed, so no visible window remains.
                                    final JFrame dummy = new JFrame();
                                    dummy.setLocation(0,0);
                                    dummy.setUndecorated(true);
                                    dummy.setSize(new Dimension(0,0));
                                    dummy.setVisible(true);
                                    // A one-shot 1 ms Swing timer disposes the frame on the event
                                    // thread after it has been shown.
                                    Timer timer = new Timer(1, new ActionListener(){
                                        @Override
                                        public void actionPerformed(ActionEvent e)
                                        {   
                                            dummy.dispose();
                                        }
                                    });
                                    
                                    timer.setRepeats(false);
                                    timer.start();
                                }
                            });
                        }
                    }.start();
		    }
	}
	
	public boolean isMemInfoEnabled()
	{
	    return fEnableMemInfo;
	}
	
	/**
	 * Relies on createGUI having built fMemInfoDialog whenever the flag is set; a dialog already
	 * on screen is left alone.
	 */
	synchronized public void meminfo()
	{
	    if (fEnableMemInfo && !fMemInfoDialog.isShowing())
	    {
	        // open the dialog from a separate thread
	        new Thread("MemInfoDialog-Opener"){
	            @Override
                public void run()
	            {
	                EventQueue.invokeLater(new Runnable(){
	                    public void run()
	                    {
	                        fMemInfoDialog.setVisible(true);
	                    }
	                });
	            }
	        }.start();
	    }
	}
	
	/**
	 * Used by LockManager when another starter asks for the dialog. createGUI runs as
	 * non-standalone with no server, and any failure is logged and shown, not rethrown.
	 */
	synchronized public void showDialog()
	{
		try
		{
			createGUI(this, false, null);
		} catch(Exception ex) {
			Log.error("Creating GUI failed!", ex);
			NStarterOptionPane.showMessageDialog(new JFrame(), Core.getStackTrace(ex), "Creating GUI failed!", JOptionPane.ERROR_MESSAGE);
		}
	}

	/**
	 * Opens at most one info dialog per session, going by the session's own showing flag.
	 */
	public void focus(NStarterSession session)
	{
		if (!session.getInfoIsShowing())
		{
			new NStarterSessionInfoDialog(session).setVisible(true);
		}
	}

	/**
	 * Releases the lock, destroys every client process through TaskManager, then exits with status
	 * 0.
	 */
	synchronized public void shutdown()
	{
		fLockManager.close();
		fTaskManager.shutdown();
	    StarterExitHandler.exit(0);
	}

	/**
	 * Any os.name without "Windows" counts as Linux. The result picks ":" or ";" as the classpath
	 * separator in startObserver.
	 */
	@Override
    public boolean isLinux() {
	    boolean linux = true;
	    
	    String os = System.getProperty("os.name");
	    if (os.indexOf("Windows") != -1)
	        linux = false;
	    
	    return linux;
	}	
	
	/**
	 * Skipped entirely when conf182.txt exists in the starter install root. Otherwise an os.arch
	 * of "x86" with an os.version starting "5.2" gets an advisory message, and the start goes on
	 * either way.
	 */
	private void checkPlatformAndJRE()
	{
		
		if (isConfigFileExists())
		    return;
	    String arch = System.getProperty("os.arch");
		String version = System.getProperty("os.version");
		if (arch.equals("x86") && version.startsWith("5.2"))
		    NStarterOptionPane.showMessageDialog(new JFrame(),"Your CPU seems to support 64 bit addressing but your\nJava Runtime Environment (JRE) is only for 32 bit.\nYou could utilize the capabilities of your CPU by\ninstalling a 64 bit version of the JRE on your machine.");
	}

	private boolean isConfigFileExists() {
	    File newStyleConfigFile =  new File(sClientDirManager.getStarterInstallRoot()+ "conf182.txt");
	    return  newStyleConfigFile.exists() ;
	}	
	
    /**
     * Recursively deletes each directory in the install root, other than "logs", that was last
     * modified before now minus MIN_USE and whose name is not the server version. All exceptions
     * are swallowed, so cleanup never stops a session.
     */
    private synchronized void removeOldInstallations(Helper helper) {
        
        String libDir = helper.getInstallDirManager().getInstallRoot();
        if (libDir != null)
        {
            try {
                File file = new File(libDir);
                if (file.exists())
                {
                    final long stamp = System.currentTimeMillis() - MIN_USE;
                    // The guard rejects a negative cutoff. With a clock reading below
                    // 7,257,600,000 ms after the epoch, nothing is removed.
                    if (stamp > 0L)
                    {
                        File[] list = file.listFiles();              
                        // A root with a single entry is never cleaned, so a lone installation
                        // survives however old it is.
                        if (list != null && list.length > 1) {
                            Log.debug("Remove old installations, current server version: " + helper.getServerVersion());
                            for(int i = 0; i < list.length; i++) {
                                if (list[i].isDirectory()) {
                                    if (!list[i].getName().equals("logs")) {       
                                        if (list[i].lastModified() < stamp)
                                        {
                                            if (list[i].getName().equals(helper.getServerVersion()))
                                                Log.debug("Skip removing " + list[i].getName() + " because server has the same version");
                                            else {
                                                Log.debug("Version " + list[i].getName() + " was not used during the last three months, remove...");
                                                removeFiles(list[i]);
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            } catch (Exception ex) { }
        }
    }
	
    /**
     * Runs only when the user field params[0] is empty. It reads two UTF strings from the file "l"
     * in the JAR path, lowers each char by 1111, and writes them into params[0] and params[1] of
     * the caller's array. Any failure leaves params unchanged.
     */
    protected synchronized void loadLoginData(Helper helper, String[] params)
    {
        if (!params[0].equals(""))
            return;
        String path = helper.getInstallDirManager().getJARPath();
        try
        {
            File l = new File(path + "l");
            if (!l.exists())
                return;
            
            // Math.abs also rejects timestamps more than LIFETIME in the future; such a file is
            // deleted without being read.
            if (Math.abs(l.lastModified() - System.currentTimeMillis()) > LIFETIME){
                l.delete();
                return;
            }
            // The user string comes first in the file and the password second.
            DataInputStream dis = new DataInputStream(new FileInputStream(path + "l"));
            String us = dis.readUTF();
            String ps = dis.readUTF();
            dis.close();
            char[] u = us.toCharArray();
            for(int i = 0; i < u.length; i++)
                u[i] -= 1111;
            char[] p = ps.toCharArray();
            for(int i = 0; i < p.length; i++)
                p[i] -= 1111;
            params[0] = new String(u);
            params[1] = new String(p);
        } catch(Exception ex) { }
    }   

	/**
	 * Creates session "S"+n. Because && binds tighter than ||, the first branch runs for a
	 * standalone request (12 or more params with params[11] "standalone") or whenever a tray
	 * already exists. An existing tray is updated; a standalone request with no tray leaves the
	 * tray alone.
	 */
	@Override
    synchronized public void dialogHasBeenOKed(Helper helper, String[] params, final NStarterConfiguration config, final Vector<NStarterConnection> connections)
	{
		final NStarterSession session = new NStarterSession(config, "S" + getNextSessionID(), params, helper);
        if (params.length >= 12 && params[11].equals("standalone") || fSystemTray != null)
        {
            try 
            {
                if (fSystemTray != null)
                    SwingUtilities.invokeLater(new Runnable(){
                        @Override
                        public void run()
                        {
                            fSystemTray.addSession(session);
                            fSystemTray.refreshPreviousConnections(connections);
                        }
                    });
            } catch (Exception ex) {
                Log.debug(ex.toString() + "::" + ex.getMessage());
            }
            
 
        } else {
            try {
                // The tray object is made on the calling thread, but its icon and menus are built
                // later on the event thread.
                fSystemTray = new NStarterSystemTray(NorneRaStarter.this);
                SwingUtilities.invokeLater(new Runnable(){
                    @Override
                    public void run()
                    {
                        fSystemTray.createSystemTray(session, connections);                        
                    }
                });
            } catch (Exception ex) {
                Log.debug(ex.toString() + "::" + ex.getMessage());
            }
                       
        }
        // Cleanup runs on the caller's thread while holding this starter's monitor, before the
        // session's task starts.
        removeOldInstallations(helper);       
		fTaskManager.addTask(session);
	}

	@Override
    public void dialogHasBeenCancelled()
	{
		// Cancelling with sessions still running leaves them running; only a starter with no tasks
		// exits.
		if (fTaskManager.getTaskCount() < 1) 
		{
			fTaskManager.shutdown();
			Log.debug("dialogHasBeenCancelled");
		    StarterExitHandler.exit(0);
		}
	}
	
	private synchronized int getNextSessionID()
	{
		// Synchronized pre-increment, so concurrent callers get distinct ids 1, 2, 3 and so on.
		return ++fSessionID;
	}
	
	/**
	 * Joins jarDir+jar with the separator between entries and none after the last. For example
	 * ("lib/", ":", "a.jar", "b.jar") gives "lib/a.jar:lib/b.jar", and no jars give "".
	 */
	protected static String createClassPathString(String jarDir, String classPathSeparator, String ... jars) {
	    
	    StringBuilder classPathBuilder = new StringBuilder();
	    
	    int index = 0;
	    
	    for (String jar : jars) {
	        classPathBuilder.append(jarDir).append(jar);
            if (index++ < (jars.length - 1)) {
                classPathBuilder.append(classPathSeparator);
            }
	    }
	    
	    return classPathBuilder.toString();
	}
	/**
	 * Deletes depth-first because File.delete removes only empty directories; failed deletes are
	 * not reported.
	 */
	public static void removeFiles(File source) throws IOException
    {
        if (source.isDirectory())
        {
            File[] files = source.listFiles();
            for(int i = 0; i < files.length; i++)
            {
                removeFiles(files[i]);
            }
            source.delete();
        }
        else
            source.delete();
    } 
    
    /**
     * Takes the first run of digits in the runtime MXBean name, so "4312@host" gives "4312". With
     * no digits fPid becomes "", and the parse exists only to log whether a number was found.
     */
    private   String identifyPid()
    {
        String name = ManagementFactory.getRuntimeMXBean().getName();
        StringBuilder pid = new StringBuilder();
        int l = name.length();
        for(int i = 0; i < l; i++)
            if(Character.isDigit(name.charAt(i)))
                pid.append(name.charAt(i));
            else if (pid.length() > 0)
                break;
        try
        {
            Log.debug("Our PID is: " +Integer.parseInt(pid.toString()));
        } catch (NumberFormatException e)
        {
            Log.debug("PID can NOT identify!");
        }     
        fPid = pid.toString();
        return fPid;        
    }	

    public NStarterConfiguration getConfiguration(String config)
    {
        // Returns null until createGUI has built the dialog.
        return fDialog == null ? null : fDialog.getConfiguration(config);
    }
	
    /**
     * Called with each line plus "\n"; lines from an error stream carry an "err: " prefix.
     */
    public interface StreamGlobblerListener
    {
        public void outputChanged(String newLine);
    }
    
    /**
     * Reads one stream of a child process line by line until end of stream, logging each line,
     * passing it to listeners and keeping recent lines in fBuffer. The public constructors start
     * the thread themselves, so reading starts before the child's waitFor in run.
     */
    public class StreamGobbler extends Thread
    {
        private static final int MAX_LOG_LINES = 2000;
        private BufferedReader fReader;
        private boolean fError;
        private StringBuffer fBuffer;
        private int fLineCounter;
        /**
         * Guards the buffer trimming, the listener list and the end-of-stream notify.
         */
        private Object fStreamMonitor = new Object();
        private List<StreamGlobblerListener> fListeners;
        
        /**
         * Sets only the thread name and flags; the public constructors add the reader and start
         * the thread.
         */
        private StreamGobbler(NStarterSession session, boolean error)
        {
            super("StreamGobbler-" + session.getSessionID() + "-" + (error ? "error" : "out"));
            fError = error;
            fBuffer = new StringBuffer();
            fListeners = new ArrayList<StreamGlobblerListener>();
        }
        
        StreamGobbler(NStarterSession session, InputStream is)
        {
            this(session, false);
            fReader = new BufferedReader(new InputStreamReader(is));
            start();            
        }
        
        StreamGobbler(NStarterSession session, InputStream is, boolean error)
        {
            this(session, error);
            fReader = new BufferedReader(new InputStreamReader(is));
            start();            
        }
        
        @Override
        public void run()
        {
            String line;
            try 
            {
                // readLine returns null once the child closes the stream, which ends the loop.
                while ((line = fReader.readLine()) != null)
                {
                    if (fError)
                    {
                        uppendLog("err: " + line + "\n");
                        Log.debug("err: " + line + "\n");
                        synchronized (fStreamMonitor) {
                            for(StreamGlobblerListener l : fListeners)
                                l.outputChanged("err: " + line + "\n");
                        }
                    }
                    else
                    {
                        uppendLog(line + "\n");
                        Log.debug(line + "\n");
                        synchronized (fStreamMonitor) {
                            for(StreamGlobblerListener l : fListeners)
                                l.outputChanged(line + "\n");
                        }
                    }
                }
                // we have just notified listeners
                // let them know that we just exited
                // this had to be synchronized
                synchronized (fStreamMonitor) {
                    // notify if someone is waiting for exit notification
                    fStreamMonitor.notify();
                }
            } catch (IOException e) {
                Log.debug("SG Exc: " + e.getMessage());
            } finally {
                // The reader is closed on every path, including an IOException.
                try { fReader.close(); }  catch (Exception e) {}
            }
        }
        
        // FIFO cache to limit no. of log lines
        private void uppendLog(String msg) {
            synchronized (fStreamMonitor) {
                // check if exceeded max log lines
                if (fLineCounter++ > MAX_LOG_LINES)
                {
                    int pos = 0;
                    StringTokenizer st = new StringTokenizer(msg, "\n", false);
                    int tokens = st.countTokens();
                    for (int i=0; i<tokens; i++)
                        pos = fBuffer.indexOf("\n", pos) + 1;
                    if (pos > 0)
                        fBuffer.delete(0, pos);
                    fBuffer.append(msg);
                } else
                    fBuffer.append(msg);
            }
        }
        
        public String getString()
        {
            // A snapshot of the buffered lines at the time of the call.
            return fBuffer.toString();
        }
        
        public void addListener(StreamGlobblerListener l) {
            synchronized (fStreamMonitor) {
                fListeners.add(l);
            }
        }
        
        public void removeListener(StreamGlobblerListener l) {
            synchronized (fStreamMonitor) {
                fListeners.remove(l);
            }
        }
        
        public void removeAllListeners() {
            synchronized (fStreamMonitor) {
                fListeners.clear();
            }
        }
    }

	/**
	 * Its thread only waits on fLock until fShutdown is set, then ends the process with status 0.
	 * The task list is guarded by the TaskManager's own monitor, and fShutdown by fLock.
	 */
	public class TaskManager extends Thread
	{
		List<ClientTask> fClientTasks = new ArrayList<ClientTask>();
		Object fLock = new Object();
		boolean fShutdown;
		
		TaskManager()
		{
			super("TaskManager");
		}
		
		@Override
        public void run()
		{
			while (!isShutdown())
			{
				synchronized (fLock) {
					try {
						// Woken by notifyAll in shutdown; the loop re-checks the flag, so a
						// spurious wakeup just waits again.
						fLock.wait();
					} catch (InterruptedException e) { }
				}
			}
			Log.debug("Done.");
            StarterExitHandler.exit(0);
		}
		
		/**
		 * Destroys each task's process, clears the list, sets the flag and wakes run, which then
		 * exits the process. It also removes the starter's tray icon.
		 */
		public synchronized void shutdown()
		{
			for (ClientTask task : fClientTasks)
				task.shutdown();
			fClientTasks.clear();
			synchronized (fLock) {
				fShutdown = true;
				fLock.notifyAll();
			}
			if (fSystemTray != null)
			    fSystemTray.removeSystemTray();
		}
		
		public boolean isShutdown()
		{
			synchronized (fLock) {
				return fShutdown;
			}
		}
		
		public synchronized int getTaskCount()
		{
			return fClientTasks.size();
		}
		
		public synchronized ClientTask getTask(int index)
		{
			return fClientTasks.get(index);
		}
		
		public synchronized boolean contains(long id)
		{
			// Compares against Thread.getId, not the session id string.
			for (ClientTask task: fClientTasks)
				if (task.getId() == id)
					return true;
			return false;
		}
		
		synchronized void addTask(NStarterSession session)
		{
			ClientTask task = new ClientTask(session);
			fClientTasks.add(task);
			// The task is added before it starts, so the removeTask at the end of its run always
			// finds it in the list.
			task.start();
		}
		
		synchronized void removeTask(String sessionID)
		{
			Log.debug("Removing session#" + sessionID);
			for (ClientTask task : fClientTasks)
			{
				// Matches by session id string. The break is needed because removing inside the
				// for-each would throw ConcurrentModificationException on the next step. An
				// unknown id leaves the list unchanged.
				if (task.fSession.getSessionID().equals(sessionID))
				{
					fClientTasks.remove(task);
					if (fSystemTray != null)
						fSystemTray.removeSession(task.fSession);
					break;
				}
			}
			// Removing the last task shuts everything down, and TaskManager's run then ends the
			// process.
			if (fClientTasks.size() == 0)
				shutdown();
		}
		
		synchronized void checkTaskSize()
		{
			if (fClientTasks.size() == 0)
				shutdown();
		}
	}
	
	/**
	 * One thread per session, named after the session id. AppID 0 runs the Java observer and AppID
	 * 1 runs LNT.exe; any other id runs nothing and the task just removes itself.
	 */
	public class ClientTask extends Thread
	{
		NStarterSession fSession;
		Object fLock;
		
		ClientTask(NStarterSession session)
		{
			super(session.getSessionID());
			fSession = session;
			fLock = new Object();
		}
		
		@Override
        public void run()
		{
			try {
				if (fSession.getConfig().getAppID() == 0)
			        startObserver(fSession.getParams());
				else if (fSession.getConfig().getAppID() == 1)
					startLNT(fSession.getParams());
			} catch (IOException ex) {
				Log.error("Execution error:", ex);
			}
			Log.debug("Client session#" + fSession.getSessionID() + " to host: " + fSession.getConfig().getHostAddress() + " closed.");
			// Reached on every path out of the try, so the session always leaves the task list
			// when its run ends.
			fTaskManager.removeTask(fSession.getSessionID());
		}
		
		public NStarterSession getSession()
		{
			return fSession;
		}
		
		/**
		 * Wakes anything waiting on this task's lock, then destroys the session's process, which
		 * ends run's waitFor.
		 */
		public void shutdown()
		{
			synchronized (fLock) {
				fLock.notifyAll();
			}
			fSession.getProcess().destroy();
		}

		private String initSessionLogPath() throws IOException {
			// One directory per session id under the starter log root. It returns the canonical
			// path with a trailing separator, or null when the directory cannot be created.
			File sessionDir = new File(sClientDirManager.getStarterLogRoot() + File.separator + fSession.getSessionID());
			Log.debug("session logPath: " + sessionDir.getCanonicalPath());			
			if (sessionDir.exists() || sessionDir.mkdirs())
				return sessionDir.getCanonicalPath() + File.separator;
			return null;
		}

		/**
		 * Builds the java command line in a fixed order: JVM options, main class, server URLs,
		 * then name=value arguments from params. It runs the command and branches on the exit
		 * status. 0 ends the session, 2 restarts it, 3 restarts it with the login cleared, and
		 * anything else counts as a crash with a limited number of restarts.
		 */
		private void startObserver(String[] params) throws IOException
		{
			List<String> taskList = new ArrayList<String>();
			
            // May fill an empty user and password from the login file before they are used below.
            loadLoginData(fSession.getHelper(), params);
            
			taskList.add("java");

            taskList.add("-splash:" + fSplash);
			
            taskList.add("-classpath");
            String cp = fSession.getHelper().getInstallDirManager().getJARPath();
            taskList.add(StarterClassPath.createClassPathStringForAllJars(cp, NorneRaStarter.this.isLinux() ? ":" : ";"));
           
			taskList.add("-Dsun.java2d.d3d=false");
            // default heap options are added only if JVMopts.txt does not set them
            
            boolean xmxAdded = false, xmsAdded = false, xmnAdded = false;
            String[] extraOpts = getExtraJVMParams();
            if (extraOpts != null) {
                for(int i =0; i < extraOpts.length; i++)
                {
                    Log.debug("getExtraJVMParams: add option " + extraOpts[i]);
                    // Matches the option anywhere in the line, so "-Xmx2g" suppresses the default
                    // -Xmx1024m. The else-if chain lets one line count for only one of the three
                    // options.
                    if (extraOpts[i].indexOf("-Xmx") != -1)
                        xmxAdded = true;
                    else if (extraOpts[i].indexOf("-Xms") != -1)
                        xmsAdded = true;
                    else if (extraOpts[i].indexOf("-Xmn") != -1)
                        xmnAdded = true;
                    
                    taskList.add(extraOpts[i]);
                }
            }
            
            if (!xmxAdded)
                taskList.add("-Xmx1024m");
            if (!xmsAdded)
                taskList.add("-Xms64m");
            if (!xmnAdded)
                taskList.add("-Xmn16m");
            
			taskList.add("applet.top_panel.ArmsMainApplet");
			// params[2] is used as the host part of both URLs, so a "host:port" value passes
			// straight through.
			taskList.add("http://" + params[2] + "/arms/");
			taskList.add("http://" + params[2] + "/nornera/start.jsp");
			taskList.add("usesecureconnection=" + params[3]);
			taskList.add("awidth=" + params[4]);
			taskList.add("aheight=" + params[5]);
			// An empty user or password is left out rather than passed as an empty value.
			if (!(params[0].equals("") ))
				taskList.add("user=" + params[0]);
			if (!(params[1].equals("") ))
				taskList.add("pwd=" + params[1]);
			taskList.add("ulx=" + params[6]);
			taskList.add("uly=" + params[7]);
			if (!(params[8].equals("") ))
				taskList.add("hide=" + params[8]);
			if (!(params[9].equals("") ))
				taskList.add("panel=" + params[9]);
		    // Client-on-server sessions get params[10] as a bare argument; others get it as
		    // iniSection= only when it is not empty.
		    if (fSession.getConfig().isClientOnServer())
		    	taskList.add(params[10]);
		    else if (!params[10].equals("") )
		    	taskList.add("iniSection=" + params[10]);
		    String logPath = initSessionLogPath();
		    // Without a log directory a normal session is aborted with a message, while a
		    // client-on-server session continues without logPath.
		    if (logPath == null)
		    {
		        if (!fSession.getConfig().isClientOnServer())
		        {
        			NStarterOptionPane.showMessageDialog(null, "Can NOT create Log directory for Observer session: " + fSession.getConfig().getName() + "\nplease check: available disk space, permissions, etc.");
        			fTaskManager.removeTask(fSession.getSessionID());
        			return;
		        }
		    }
		    else
		        taskList.add("logPath=" + logPath);

		    if (fSession.getHelper().isDebug())
		    	taskList.add("logDebug=true");
		    
	        Properties extraParams = null;
		    File extraParamFile = new File("starter_extra_params.properties");
	        if (extraParamFile.exists() && extraParamFile.canRead())
	        {
	        	Log.debug("Reading extra parameters...");
	            extraParams = new Properties();
				try (FileInputStream extraIn = new FileInputStream(extraParamFile)) {
					extraParams.load(extraIn);
				}
	        }
	        
	        if (extraParams != null)
	        {
	        	String key;
	        	// Keys are appended in the Properties enumeration order, which is not the order of
	        	// the file.
	        	for (Enumeration<?> e = extraParams.keys(); e.hasMoreElements();)
	        	{
	        		key = (String)e.nextElement();
	        		taskList.add(key + "=" + extraParams.getProperty(key));
	        		Log.debug("Appending extra param: " + key + "=" + extraParams.getProperty(key));
	        	}
	        }
	        
	        String task[] = new String[taskList.size()];
	        Log.debug("Final command line:");
	        String p;
			for (int i = 0; i < taskList.size(); i++)
			{
				p = taskList.get(i);
				// The password argument is kept out of the log but still passed to the process.
				if (!p.startsWith("pwd="))
					Log.debug("param: " + p);
				task[i] = p;
			}
			fSession.resetReconnectCounter();
			fSession.setTasks(task);
			
			// Blocks this task's thread until the child process exits.
			int status = run(task);
			
			if (status == 0)
			{
			    fTaskManager.removeTask(fSession.getSessionID());
			}
			else if (status == 2)
			{
				restartObserver(false);
			}
			else if (status == 3)
			{
				restartObserver(true);
			}
			else
			{
	            Log.debug("status= " + status);
	            Log.debug("Output:\n*****" + fSession.getOutput().getString() + "\n*****");
	            Log.debug("Error:\n*****" + fSession.getError().getString() + "\n*****");
	            
	            // Restart after JVM crash, if not too many crashes did happen
	            if (System.currentTimeMillis() - fLastCrash > CRASH_INTERVAL)
	                fRestartCounter = 0;
	            
	            fRestartCounter++;
	            fLastCrash = System.currentTimeMillis();
	            
	            if (fRestartCounter < 3)
	            {
	                Log.debug("Possible JVM crash, restarting ...");
	                restartObserver(false);
	            }
	            else
	                fTaskManager.removeTask(fSession.getSessionID());
			}
		}

		/**
		 * Restarts by calling startObserver again on the same thread, so each restart adds a stack
		 * frame. Clearing the user and password lets loadLoginData refill them from the login
		 * file.
		 */
		private void restartObserver(boolean clearUserInfo) throws IOException
		{
			if (isSessionStartable())
			{
				String[] params = fSession.getParams();
				if (clearUserInfo)
				{
					// feed parameters to create new session
					params[0] = "";
					params[1] = "";
				}
				startObserver(params);
			}
		}
		
        /**
         * Repeats the environment check while it returns 25, raising the reconnect counter each
         * time. It returns true on 0 and false on any other status.
         */
        private boolean isSessionStartable()
        {
            int status;
            while (true)
            {
                // perform complete environment detection again
                status = fSession.getHelper().checkClientEnvironment(fSession.mayRestartSession());
                if (status == 0)
                    return true;
                if (status == 25)
                    fSession.incrementReconnectCounter();
                else
                    break;
            }
            return false;
        }

        
        /**
         * Returns the lines of JVMopts.txt in the install root, skipping empty lines and lines
         * starting with '#'. A missing or unreadable file gives an empty array, never null.
         */
        private String[] getExtraJVMParams() {
            String fileName = fSession.getHelper().getInstallDirManager().getInstallRoot() +"JVMopts.txt";
            BufferedReader fr;
            String line;
            ArrayList<String> al = new ArrayList<String>();
            try {
                fr =  new BufferedReader(new InputStreamReader(new FileInputStream(fileName)));
                while((line = fr.readLine()) != null) {
                    if (!line.startsWith("#") && !"".equals(line))
                        al.add(line);
                }
                fr.close();
            } catch (IOException ex) {
                Log.debug("No JVM extra params (" + fileName + ")");
            }
            return al.toArray(new String[0]);
        }
		/**
		 * Runs LNT/LNT.exe under the JAR path with flag/value pairs, leaving out -passwd when it
		 * is empty. For server versions of 1.10.0 or later it also passes -path and creates the
		 * session log directory. Status 0 ends the session and 2 restarts it.
		 */
		private void startLNT(String[] params)
		    throws IOException
		{
		    List<String> taskList = new ArrayList<String>();
		    boolean oldLNT = fSession.getHelper().isServerVersionLT(1, 10, 0);
            String path;
		    String cp = fSession.getHelper().getInstallDirManager().getJARPath();
            taskList.add(cp + "LNT" + File.separator + "LNT.exe");
		    Log.debug("starting LNT...");
		    taskList.add("-user");
		    taskList.add(params[0]);
		    if(!(params[1].equals("")))
		    {
		        taskList.add("-passwd");
		        taskList.add(params[1]);
		    }
		    taskList.add("-server");
		    taskList.add(params[2]);
		    taskList.add("-useSecureConnection");
		    taskList.add(params[3]);
		    taskList.add("-windowSize");
		    // For example, params[4] "800" and params[5] "600" give "800x600"; the position is
		    // built the same way.
		    taskList.add(params[4] + "x" + params[5]);
		    taskList.add("-windowPosition");
            taskList.add(params[6] + "x" + params[7]);
            taskList.add("-lang");
            taskList.add("en");
            if(!oldLNT) {
                taskList.add("-path");
                path = cp;
                // Drops the last character of the JAR path and wraps the rest in quotes, so
                // "C:\app\lib\" becomes "\"C:\app\lib\"".
                taskList.add("\"" +  path.substring(0, path.length()-1) + "\"");
                initSessionLogPath();   
                
            }
		    
		    String task[] = taskList.toArray(new String[0]);
		    fSession.resetReconnectCounter();
            fSession.setTasks(task);
		    int status = run(task);  
		    if (status == 0)
		    {
		        fTaskManager.removeTask(fSession.getSessionID());
		    }
		    else if (status == 2) 
		        restartLNT();
		    else
		        try {
		            Object lock = new Object();
		            lock.wait();
		        } catch (Exception e) {
                }
        }
		
		private void restartLNT() throws IOException 
		{
			if (isSessionStartable())
				startLNT(fSession.getParams());
		}

		/**
		 * Runs the array through Runtime.exec, so no shell is involved. It stores the process and
		 * both gobblers on the session, then waits for the exit. The result is the exit value, or
		 * 1 when starting or waiting throws.
		 */
		private int run(String[] task)
		{
			int status = 0;
			Log.debug("Executing app#" + fSession.getConfig().getAppID() + " with connection to host: " + fSession.getConfig().getHostAddress());
			try
			{
				Runtime rt = Runtime.getRuntime();
				Process proc = rt.exec(task);

				fSession.setProcess(proc);
				
                StreamGobbler outputGobbler = new StreamGobbler(fSession, proc.getInputStream());
                fSession.setOutput(outputGobbler);
                StreamGobbler errorGobbler = new StreamGobbler(fSession, proc.getErrorStream(), true);
                fSession.setError(errorGobbler);
				
                proc.waitFor();
                
                status = proc.exitValue();
			} catch (Exception ex) {
				Log.error("Application start exception", ex);
				status = 1; 
			}
			return status;
		}
	}

	/**
	 * The constructor takes an exclusive lock on starter.lock, retrying for about a second; if
	 * that fails it writes an instance file for the holder and exits. run polls every
	 * INSTANCE_CHECKING_PERIOD for such files and shows the dialog. close stops the polling and
	 * releases the lock.
	 */
	class LockManager extends Thread
	{
		public static final long MAX_WAITING_TIME_FOR_LOCKING = 1000L;
		public static final long INSTANCE_CHECKING_PERIOD = 1000L;
        /**
         * Read from the static install-dir manager when the LockManager is built.
         */
        private String fInstanceRoot = sClientDirManager.getStarterInstallRoot();
		private RandomAccessFile fRaf;
		private FileLock fFileLock;
		private FileChannel fChannel;
		private boolean fShutdown;
		
		LockManager() throws Exception
		{
			super("LockManager");
			
			long startTime = System.currentTimeMillis();
			String lockFileName = sClientDirManager.getStarterInstallRoot()+"starter.lock";

			// try to lock this instance until the maximum waiting time is exceeded
			do
			{
				try {
					File lockFile = new File(lockFileName);
					if (!lockFile.exists()) 
					{
					    File dir = new File(sClientDirManager.getStarterInstallRoot());
						if (!dir.exists())
							dir.mkdirs();
						lockFile.createNewFile();
					}
					fRaf = new RandomAccessFile(lockFile, "rw");
					fChannel = fRaf.getChannel();
					// tryLock returns null while another process holds the lock.
					fFileLock = fChannel.tryLock();
					if (fFileLock == null)
					{
					    // held by the first instance: close this try's file, or the retries use up
					    // the process's file handles and the first instance is never notified
					    fRaf.close();
					    // In a do-while, continue jumps to the loop condition, so failed attempts
					    // repeat until MAX_WAITING_TIME_FOR_LOCKING has passed.
					    continue;
					}
					// we've gotten the lock
					fRaf.setLength(0L);
					fRaf.write((fPid + "\n").getBytes());
					return;
				} catch (Exception ex) {
					Log.debug("Can NOT lock: " + lockFileName);
					try {
					    releaseResources();
						notifyFirstInstance();
					} catch (Exception e) { Log.error(Core.getStackTrace(e)); }
					StarterExitHandler.exit(1);
				}
			} while (System.currentTimeMillis() - startTime < MAX_WAITING_TIME_FOR_LOCKING);
			
			// so we could not lock the file, we must notify the first instance and exit
			try {
			    releaseResources();
				notifyFirstInstance();
			} catch (Exception ex) { Log.error(Core.getStackTrace(ex)); }
			StarterExitHandler.exit(1);
		}
		/**
		 * Each step has its own try, so a failure in one still lets the others run; a step whose
		 * field is null logs its exception.
		 */
		private void releaseResources() {
		    try { fFileLock.release(); } catch (Exception ex) { Log.error("Failed to release file lock", ex); }
            try { fChannel.close(); } catch (Exception ex) { Log.error("Failed to close channel", ex); }
            try { fRaf.close();  } catch (Exception ex) { Log.error("Failed to close Raf", ex); }
		}
		/**
		 * Overwrites starter.instance with this PID, or "0" when it is unknown; the name matches
		 * the prefix that getInstanceFiles looks for.
		 */
		private void notifyFirstInstance() throws Exception
		{
			String instanceFileName = sClientDirManager.getStarterInstallRoot() + "starter.instance";
			File instance = new File(instanceFileName);
			instance.createNewFile();
			FileOutputStream fos = new FileOutputStream(instance);
			fos.write((fPid == null ? "0\n" : fPid + "\n").getBytes());
			fos.close();
		}
		
		@Override
        public void run()
		{
			// Files left from earlier requests are deleted before polling starts, so they do not
			// open the dialog.
			File[] files = getInstanceFiles();
			if (files != null)
			{
				for (int i = 0; i < files.length; i++)
				{
				    files[i].delete();
				}
			}
			
			synchronized (fFileLock) 
			{
				while(!fShutdown)
				{
                    try {
                        // wait releases the monitor on fFileLock, so close can take it, set the
                        // flag and wake this loop before the period ends.
                        fFileLock.wait(INSTANCE_CHECKING_PERIOD);
					} catch(InterruptedException ie){ }

					if (!fShutdown)
					{
						files = getInstanceFiles();
						if (files != null && files.length > 0)
						{
							for (int i = 0; i < files.length; i++)
							{
								try
								{
									byte[] pid = new byte[128];
									FileInputStream fis = new FileInputStream(files[i]);
									fis.read(pid);
									// Logs only the first 10 bytes read from the file.
									Log.debug("new instance invoked to show me up: " + new String(pid, 0, 10));
									fis.close();
								} catch (Exception ex) { }
								// Deleted even when reading failed, so each request is handled
								// once.
								files[i].delete();
							}
							// show the dialog from a separate thread so the lock monitor is not held meanwhile
							new Thread("LockManager-ShowDialog") {
							    @Override
							    public void run() {
							        // showDialog is synchronized on the starter, so requests that
							        // arrive close together open the dialog one after another.
							        showDialog();
							    }
							}.start();
						}
					}
				}
			}
		}
		
		private File[] getInstanceFiles()
		{
			// listFiles returns null when the directory is missing or cannot be read, which run
			// checks for.
			File instanceFileDir = new File(fInstanceRoot);
			File[] files = instanceFileDir.listFiles(new FileFilter() {
				@Override
                public boolean accept(File pathname)
				{
					if (pathname.getName().startsWith("starter.instance"))
						return true;
					return false;
				}
			}); 
			return files;
		}
		
		/**
		 * Sets the flag and releases the file lock under the same monitor run waits on, then wakes
		 * run so its loop ends.
		 */
		void close()
		{
			synchronized (fFileLock)
			{
				fShutdown = true;
				// release and cleanup
				releaseResources();
				fFileLock.notifyAll();
			}
		}
	}
}
