package support.starter;

import applet.utils.install.Environment;
import applet.utils.install.Installer;
import applet.utils.install.Media;

import common.utils.ArmsMessage;
import common.utils.INIFile;
import common.utils.InstallDir;
import common.utils.Log;

import java.awt.Frame;
import java.io.ByteArrayOutputStream;
import java.util.HashSet;
import java.util.Set;
import java.util.Vector;

import javax.swing.JFileChooser;
import javax.swing.SwingUtilities;

import net.nornera.starter.NStarterAutoClosingInfoDialog;
import net.nornera.starter.NStarterDialog;
import net.nornera.starter.NStarterOptionPane;

/**
 * Collection of routines and automates the client side environment check.
 */

public class Helper implements CommunicatorListener
{
	NStarterDialog					fStarterDialog;

	/**
	 * The server version we are connected to.
	 */

	private String					fServerVersion;
	
	/**
	 * Versions of the starter on server side.
	 */
	
	private String					fStarterOnServerVersion;

	private int						fMajor		= 0;

	private int						fMinor		= 0;

	private int						fPatch		= 0;

	private int						fCommVer	= 0;

	private int						fBugfixVer	= 0;

	private String					fServerAddress;

	/**
	 * True if there is an alternative server.
	 */

	private boolean					fHasAlternative;

	private boolean					fUseSecureConnection;
	
	private boolean					fAutomaticClientDownload;

	private int						fApplicationID;

	/**
	 * All start parameters.
	 */

	private String[]				fStartParams;

	private INIFile					fINIFile;

	private String					fCurrentConfig;

	/**
	 * Lock used to wait for the answer of the server - simple blocking here.
	 */

	private Object					fLock		= new Object();

	private int						fState;

	/**
	 * The last answer from the server.
	 */

	private ArmsMessage				fResponse;

	private boolean					fStandalone;

	private InstallDir				fInstallDirManager;

	private boolean					fConnectionIsUserCancelled;
	
	private boolean					fDebug;
	
	private boolean					fUserCancelled;

	private CheckStarterEnvironment			fCheckStarterEnvironment;
	
	private CheckApplicationEnvironment		fCheckApplicationEnvironment;
	
	static private Set<String>		fCheckedEnvironments					= new HashSet<String>();

	public Helper(boolean standalone)
	{
		fStandalone = standalone;
	}

	public void setServerAddress(String value)
	{
		fServerAddress = value;
	}

	public String getServerAddress()
	{
		return fServerAddress;
	}

	public void setHasAlternative(boolean set)
	{
		fHasAlternative = set;
	}

	public boolean isUseSecureConnection()
	{
		return fUseSecureConnection;
	}

	public void setUseSecureConnection(boolean useSecureConnection)
	{
		this.fUseSecureConnection = useSecureConnection;
	}
	
	public boolean isAutomaticClientDownloadEnabled()
	{
		return fAutomaticClientDownload;
	}
	
	public void setAutomaticClientDownloadEnabled(boolean enabled)
	{
		this.fAutomaticClientDownload = enabled;
	}

	public void setStartParams(String[] value)
	{
		fStartParams = value;
	}

	public String[] getStartParams()
	{
		return fStartParams;
	}

	public void setApplicationID(int value)
	{
		fApplicationID = value;
	}

	public int getApplicationID()
	{
		return fApplicationID;
	}

	public void setDebug(boolean debug)
	{
		this.fDebug = debug;
	}
	
	public boolean isDebug()
	{
		return fDebug;
	}
	
	public void setStarterDialog(NStarterDialog value)
	{
		fStarterDialog = value;
	}

	public NStarterDialog getStarterDialog()
	{
		return fStarterDialog;
	}

	/**
	 * Handles all server communication for environment checks.
	 * @return the exit code of the check
	 */
	
	public int checkClientEnvironment(boolean restartable)
	{
		if (!getVersionInfo())
		{
			if (!fConnectionIsUserCancelled)
			{
				if (!fHasAlternative)
				{
					if (restartable)
					{
						// Restart? -> show counting dialog

						NStarterAutoClosingInfoDialog dialog = new NStarterAutoClosingInfoDialog((Frame) null);
						dialog.setModal(true);
						dialog.setAutoCloseSecs(30);
						dialog.setTitle("Connection error");
						dialog.setMessage("The Observer server on host " + fServerAddress + " is temporarily \n"
								+ "unavailable. Connection will automatically be re-established...");
						dialog.setCountdownMessage("Reconnect in {0} secs.");
						dialog.setButtonText("Do not wait, exit");
						dialog.setVisible(true);

						if (dialog.getDialogResult() == 0)
							// Canceled by the button (0) -> do not restart, exit
							return 3;
						else
							// Countdown has finished (-1) -> a counted retry
							return 25;
					}
					else
					{
						NStarterOptionPane.showMessageDialog(fStarterDialog, "The Observer server on host " + fServerAddress
								+ " is\npossibly not running and could not be connected.\nPlease contact your system administrator.",
								"Connection error", 0);
					}
				}
				else
				{
					Log.debug("Getting version info from server " + fServerAddress + " failed, but there is an alternative server to try...");
				}
			}
			return 3;
		}

		// Do not check environment again if it has already been checked in this session
		
		synchronized (fCheckedEnvironments)
		{
			// fCheckedEnvironments is static, so one successful check per server version string
			// covers every Helper in this JVM. Versions are added only after success, so failed
			// checks run again.
			if (fCheckedEnvironments.contains(fServerVersion))
			{
				Log.debug("Environment for version " + fServerVersion + " has already been checked. Skipping further checks.");
				return 0;
			}
		}
		
		fUserCancelled = false;
		// Must be assigned before run() so analyzeAnswer routes replies to the starter check.
		fCheckStarterEnvironment = new CheckStarterEnvironment(this);
		fCheckStarterEnvironment.run();
		
		// before we check all dlls and other related files
		// we check for installation kit

		if (isServerVersionGTE(3, 1, 0, 132, 299) && !fStandalone)
			try
			{
				if (installationChecker(fServerVersion))
					return 24;
			}
			catch (Exception ex)
			{
				Log.error("Installation was not successful, please check:" + "\n+available disk space, permissions, validity of CD, etc." + "\nCause: "
						+ ex);
			}
		
		// Cleared so that later replies go to the application check.
		fCheckStarterEnvironment = null;
		
		fUserCancelled = false;
		fCheckApplicationEnvironment = new CheckApplicationEnvironment(this);
		fCheckApplicationEnvironment.run();
		if (!fCheckApplicationEnvironment.isEnvOK())
		{
			// An error has occured. Inform the user unless the check was cancelled.
			
			if (!isUserCancelled())
				NStarterOptionPane.showMessageDialog(fStarterDialog, "Could not install application environment", "Installation error",
						0);
			fCheckApplicationEnvironment = null;
			return 24;
		}
		else
		{
			// The check has finished successfully
			
			fCheckApplicationEnvironment = null;
			
			// Mark it successful for future use

			synchronized (fCheckedEnvironments)
			{
				fCheckedEnvironments.add(fServerVersion);
				Log.debug("Environment for version " + fServerVersion + " has been checked succesfully. Marking " + fServerVersion + " as valid.");
			}
		}
		
		return 0;
	}
	
	/**
	 * Returns true only when the user cancels or closes the choice dialog. With automatic
	 * download, ret stays 1 and the loop exits, leaving the product uninstalled. The local-media
	 * path repeats until the product is installed or the user leaves.
	 */
	public boolean installationChecker(String version) throws Exception
	{
		Environment env = new Environment(version, fInstallDirManager);
		Installer installer = new Installer(env);
		boolean exit = false;
		while (!installer.isProductInstalled(false))
		{
			int ret = 1;
			if (!isAutomaticClientDownloadEnabled())
			{
				Object options[] = { "Local media", "Server over network", "Cancel" };
				ret = NStarterOptionPane.showOptionDialog(fStarterDialog, "Your client needs further program components.\nInstall program components from...",
					"Information", 1, 1, null, options, options[1]);
			}
			if (ret == 0)
			{
				NStarterOptionPane.showMessageDialog(fStarterDialog, "Please insert the media for version " + version
						+ ".\nClick OK when this has been done, than select\n"
						+ "the directory containing the installation\nkit (ClientInstaller) in the file chooser dialog.");
				JFileChooser fc = new JFileChooser();
				fc.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
				// Reassigns ret, but the else-if branches are not re-evaluated this pass; a
				// cancelled chooser simply asks again.
				ret = fc.showOpenDialog(fStarterDialog);
				if (ret == 0)
				{
					Media media = new Media(fc.getSelectedFile().getAbsolutePath());
					if (media.isValidFormat())
						if (media.getVersionOfMedia().equals(version))
							installer.install(media, getStarterDialog());
						else
							NStarterOptionPane.showMessageDialog(fStarterDialog, "The installation kit you have selected\nis not for the needed version.");
					else
						NStarterOptionPane.showMessageDialog(fStarterDialog, "The directory you have selected does not\n"
								+ "contain a valid installation kit.");
				}			
			}
			else if (ret == 1)
			{
				break;
			}
			else
			{
				exit = true;
				break;
			}
		}

		return exit;
	}

	/**
	 * Connects to server and gets the version info after connecting sucessfully.
	 * @return true if the version info has been received, otherwise false
	 */
	
	public boolean getVersionInfo()
	{
		// Connect to server and ask for version

		boolean connectionOK = false;
		MessageDialog md = null;
		do
		{
			// Set before the request starts; kick() resets it under fLock, so a reply arriving
			// before wait() is not missed.
			fState = 1;
			fResponse = null;
			fUserCancelled = false;
			Communicator sender = new Communicator(this, getServerAddress(), isUseSecureConnection(), new ArmsMessage(55));
			sender.start();
			// Wait for answer from server.
			synchronized (fLock)
			{
				try
				{
					if (fState == 1)
						fLock.wait();
				}
				catch (InterruptedException ex)
				{
					// An interrupt falls through to the response check like a timeout.
					;
				}
			}

			if (fResponse != null && fResponse.getType() == 54)
			{
				// Body holds five Integers: major, minor, patch, comm, bugfix, giving a version
				// string such as "3.1.0.132.299".
				Vector<?> body = (Vector<?>) fResponse.getBody();
				fMajor = ((Integer) body.elementAt(0)).intValue();
				fMinor = ((Integer) body.elementAt(1)).intValue();
				fPatch = ((Integer) body.elementAt(2)).intValue();
				fCommVer = ((Integer) body.elementAt(3)).intValue();
				fBugfixVer = ((Integer) body.elementAt(4)).intValue();
				fServerVersion = fMajor + "." + fMinor + "." + fPatch + "." + fCommVer + "." + fBugfixVer;

				fInstallDirManager = new InstallDir(fServerVersion, 0);
				
				Log.debug("Server: " + fServerVersion);

				connectionOK = true;
				break;
			}
			else
			{
				if (!isUserCancelled())
					Log.error("ERROR(H) connecting to host: " + fServerAddress, new Throwable());
				else
				{
					fConnectionIsUserCancelled = true;
					break;
				}
			}
			// In standalone mode it retries every 10 s with no limit, showing the "Connecting..."
			// dialog once and disposing it on success or cancel.
			if (fStandalone)
			{
				if (md == null)
				{
					md = new MessageDialog(getStarterDialog(), "Connecting...");
					// The notice is modal: it is shown by the event thread, so that this loop
					// goes on retrying while it is up.
					final MessageDialog shown = md;
					SwingUtilities.invokeLater(new Runnable()
					{
						public void run()
						{
							shown.setVisible(true);
						}
					});
				}
				try
				{
					Thread.sleep(10000);
				}
				catch (InterruptedException ex)
				{
					;
				}
			}
		}
		while (fStandalone);
		if (md != null)
		{
			// queued after the show above, so the notice cannot come up after it was quit
			final MessageDialog shown = md;
			SwingUtilities.invokeLater(new Runnable()
			{
				public void run()
				{
					shown.quitDialog();
				}
			});
		}
		return connectionOK;
	}

	public InstallDir getInstallDirManager()
	{
		return fInstallDirManager;
	}

	public boolean isServerVersionLT(int major, int minor, int patch)
	{
		// Compares only major.minor.patch; comm and bugfix are zeroed on both sides.
		return (getLongVersion(fMajor, fMinor, fPatch, 0, 0) < getLongVersion(major, minor, patch, 0, 0));
	}

	/**
	 * Creates a number of type long from all relevant version numbers to make comparison easy.
	 */
	
	private long getLongVersion(int major, int minor, int patch, int comm, int bf)
	{
		long versionIn = bf;
		versionIn |= (((long) comm) << 16);
		versionIn |= (((long) patch) << 32);
		versionIn |= (((long) minor) << 40);
		versionIn |= (((long) major) << 48);
		return versionIn;
	}

	public boolean isServerVersionGTE(int major, int minor, int patch, int comm, int bf)
	{
		return (getLongVersion(fMajor, fMinor, fPatch, fCommVer, fBugfixVer) >= getLongVersion(major, minor, patch, comm, bf));
	}

	/**
	 * Show download state in the dialog
	 * @param downloadStarted timestamp when download has started
	 * @param offset actual offset
	 * @param fullLength downloadsize
	 */
	
	@Override
	public void refreshDownloadState(long downloadStarted, long offset, long fullLength)
	{
		if (fStarterDialog != null)
		{
			// fullLength must be nonzero. Example: 5 MiB of 20 MiB after 10 s gives 25%, 512 KB/s
			// and 30 s remaining.
			int perc = (int) (offset * 100 / fullLength);
			long most = System.currentTimeMillis();
			int sec = (int) ((most - downloadStarted) / 1000);
			// Within the first second, the elapsed time counts as 1 s to avoid dividing by zero.
			int speed = (int) ((offset / 1024) / (sec == 0 ? 1 : sec));
			// No bytes yet means no estimate, shown as Integer.MAX_VALUE.
			int estimated = offset == 0 ? Integer.MAX_VALUE
					: (int) ((fullLength - offset) * (most - downloadStarted) / offset / 1000);

			fStarterDialog.updateDownloadText(this, perc, speed, estimated);
		}
		else
			Log.debug("refreshDownloadState: " + downloadStarted + "," + offset + "," + fullLength);
	}

	public void dowloadFinished()
	{
		// Unlike refreshDownloadState, this assumes a starter dialog is set.
		fStarterDialog.hideDownloadDialog();
		kick();
	}

	@Override
	public void analyzeAnswer(ArmsMessage mes, ByteArrayOutputStream buffer)
	{
		fResponse = mes;
		// The starter check takes priority; answers reach the application check only once the
		// starter check is cleared.
		if (fCheckStarterEnvironment != null)
			fCheckStarterEnvironment.analyzeAnswer(mes, buffer);
		else if (fCheckApplicationEnvironment != null)
			fCheckApplicationEnvironment.analyzeAnswer(mes, buffer);
		kick();
	}

	@Override
	public void timeout()
	{
		// A null response makes the waiting getVersionInfo treat the request as failed.
		fResponse = null;
		kick();
	}

	@Override
	public void userCancelled()
	{
		synchronized (fLock)
		{
			fUserCancelled = true;
		}
	}

	@Override
	public boolean isUserCancelled()
	{
		synchronized (fLock)
		{
			return fUserCancelled;
		}
	}

	private void kick()
	{
		synchronized (fLock)
		{
			fState = 0;
			// notify wakes a single thread; only getVersionInfo waits on fLock.
			fLock.notify();
		}
	}

	public void setINIFile(INIFile ini)
	{
		fINIFile = ini;
	}

	public INIFile getINIFile()
	{
		return fINIFile;
	}

	public void setCurrentConfig(String config)
	{
		fCurrentConfig = config;
	}

	public String getCurrentConfig()
	{
		return fCurrentConfig;
	}

	public String getServerVersion()
	{
		return fServerVersion;
	}

	public String getStarterOnServerVersion()
	{
		return fStarterOnServerVersion;
	}

	public void setStarterOnServerVersion(String version)
	{
		fStarterOnServerVersion = version;
	}
}
