package common.utils;

import applet.utils.install.Installer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Locale;

import javax.swing.JFrame;
import javax.swing.JOptionPane;

/**
 * <p>
 * Description: This class provides utilities for working with directories. It
 * is usable either by installer (when checking access to various places on the
 * computer) and by applications (to read libraries, MS etc).
 * 
 */
public class InstallDir {
	
	/** Identifier for installer application */
	public static final int INSTALLER = 0;
	
	/** Identifier for installed client application */
	public static final int INSTALLED_CLIENT = 1;
	
	/** Identifier for client application running in applet way */
    public static final int APPLET_CLIENT = 2;

    
    /** Indication of one megabyte */
	private static final int MB = 1024 * 1024;
	
	/** How much megabytes available disk space on the computer has to be reserved */
	private static final int NR_MB = 30;
	
	/** Array of system properties which are checked to find if the Java is 64bit */
	private static final String[] SYSTEM_PROPERTY_NAMES = {
		// the oracle approach
		"sun.arch.data.model",
		// the IBM approach
		"com.ibm.vm.bitmode",
		// the x64 approach
		"os.arch",
	};
	
	/** Version this program has to be related to */
	private String fVersion;
	
	/** Which application is going to use this class */
	private int fApplication;

	/** Possible places to install the version */
	private String[] fPath;
		
	/** TRUE is this is Linux OS */
	private boolean fIsLinux;
	
	/** Locally supported platform */
	private String fLocalPlatform;
	
	/** Appropriate extension for libraries */
	private String fLibraryExtension;
	
	/** Appropriate prefix for libraries */
    private String fLibraryPrefix;
    
    /** Index in 'fPath' where already installed version exists, in case 
     * installer tries to install/update this version */
    private int fCurrentPathIndex = -1;
    
    /** TRUE is 'fCurrentPathIndex' points to a place where this version of 
     * software already is installed (to be straightforward - its install dir */
    private boolean fPathPointsToInstallDir;
    
    /** Index in 'fPath' where logs dir exists */
    private int fLogPathIndex = -1;
	
    
    /**
     * Creates a new instance of this object
     * 
     * @param version Version this program has work with. If it is null, install root is
     * given back ignoring the version
     * @param app Application which will use this class: INSTALLER is for the installer,
     * INSTALLED_CLIENT is for 'classical' application, APPLET_CLIENT is for applet client application.
     */
	public InstallDir(String version, int app) {
		fVersion = version;
        fApplication = app;
        // setOS must run first because setupPossiblePaths reads fIsLinux and the path getters use
        // the library fields. On a 32-bit runtime it ends the JVM, so construction never returns.
        setOS();
        setupPossiblePaths();
        // setupPossiblePaths has already set this to 0 when NORNERA_DIRECTORY is accessible.
        // Otherwise the candidates are searched for an existing logs directory.
        if (fLogPathIndex == -1) {
            findLogDir();
        }
        // Without a version no installed copy is searched for, and fPathPointsToInstallDir stays
        // false.
        if (fVersion != null) {
            findInstalledVersion();
        }
        // An installed client keeps whatever index was found, possibly -1, and the getters then
        // fall back to user.home. The installer and the applet client instead reset the index and
        // take the first writable candidate.
        if (!fPathPointsToInstallDir && fApplication != INSTALLED_CLIENT) {
            findSutablePlace();
        }
    }
	
	
	/**
	 * Fills necessary information about OS because some low level differences
	 * should be noticed.
	 */
	private void setOS() {
		// Any OS whose name lacks "WINDOWS" is treated as Linux, with lib-prefixed .so library
		// names.
		fIsLinux = true;
		
		String os = System.getProperty("os.name");
		if (os.toUpperCase(Locale.ENGLISH).indexOf("WINDOWS") != -1) {
			fIsLinux = false;
			
			fLibraryExtension = ".dll";
			fLibraryPrefix = "";
		} else {
			fLibraryExtension = ".so";
			fLibraryPrefix = "lib";
		}
		
		// fLocalPlatform can only become "64"; it names the native library subdirectory.
		if (is64bitCPU()) {
			fLocalPlatform = "64";
		} else {
            JOptionPane.showMessageDialog(null, 
            		"32 bit CPUs are no longer supported! Please make sure both your operating system and your Java are 64 bit versions.",
   					"Error", JOptionPane.ERROR_MESSAGE);
   		    // Exits with status 1 once the dialog is closed.
   		    System.exit(1);
		}
	}
	
	
	/**
	 * Finds out whether the user's OS works on 64 bits
	 * @return TRUE if it does, FALSE if it doesn't
	 */
	private boolean is64bitCPU() {
		boolean is64 = false;
		
		// The first property containing "64" decides, e.g. sun.arch.data.model "64" or os.arch
		// "amd64". Absent properties are skipped.
		for (String key: SYSTEM_PROPERTY_NAMES) {
			String property = System.getProperty(key);
			if (property != null && property.indexOf("64") >= 0) {
				is64 = true;
				break;
			}
		}
		
		return is64;
	}
	
	
	/**
	 * Defines list of places which can be used as install root. 'Install root'
	 * is the place where version directories reside, e.g. C:\Program Files\ARM-R
	 * This list is defined considering user's system and what version is this 
	 * class configured for. If environment variable 'NORNERA_DIRECTORY' is set,
	 * the only place to look at is taken from it.
	 */
	private void setupPossiblePaths() {
		ArrayList<String> al = new ArrayList<String>();
		String value = System.getenv("NORNERA_DIRECTORY");
		// When the variable is set, its value is the only candidate whether or not it is writable.
		// The indices become 0 only if checkAccess passes, and that check writes a 30 MB probe
		// file when a version is given.
		if (value != null) {
			al.add(value);
            if (checkAccess(value)) {
                fLogPathIndex = 0;
                fCurrentPathIndex = 0;
            }
		} else {
			// if !linux: first user's home place is C:\Documents and settings\USERNAME
			// else user's home place is /home/USERNAME (and the rest of the loop skipped)
			al.add(System.getProperty("user.home"));
			
			// On Windows the order is home, then all users, then 24 drive roots. Index 0 is always
			// the first candidate, which isStandardDirectory relies on.
			if (!fIsLinux) {
				// next are All users default home place (X:\Documents and settings\All users)
				value = System.getenv("ALLUSERSPROFILE");
				if (value != null) {
					al.add(value);
				}
				
				// and finally a grim sight of all drive letters from C: to Z:
				for (char letter = 'C'; letter <= 'Z'; letter++) {
					// The drive entries are "C:" to "Z:" without a separator. Every suffix
					// appended later starts with File.separator, giving e.g. "C:\netavisLibs\".
					al.add(letter + ":");
				}
			}
		}
		
		fPath = al.toArray(new String[0]);
	}
	
	
	/**
	 * Tries to find out which version is really installed and to repare possible
	 * maldance in installed SW. The possible errors are:
	 * 1) ObserverClient directory disappeared and therefore it is not known where 
	 * exactly the installed version is
	 * 2) Libraries exist but are not readable (e.g. there is old version)
	 * After run of this function 'fCurrentPathIndex' gives exact new position for where
	 * the version should be installed. If the installer has full access to the
	 * place, after run of this function it is able to install the version
	 * there.
	 */
	private void findInstalledVersion() {
	    // Candidates are scanned in fPath order. The first one with the marker file and either all
	    // libraries or enough free space wins.
	    fPathPointsToInstallDir = false;
		for (int i = 0; i < fPath.length; i++) {
            try {
    			String jars = fPath[i] + getJARPathI();
    			Log.debug("Try: " + jars);
    			// The marker is a file named "installed" inside the version's ObserverClient
    			// directory.
    			File f = new File(jars + "installed");
    			if (f.exists()) {
    				Log.debug("Found JARs in: " + jars);
    				if (checkLibraries(fPath[i] + getLibraryPathI())) {
    				    fCurrentPathIndex = i;
    				    fPathPointsToInstallDir = true;
    					Log.debug("Found corresponding libs");
    					return;
    				} else {
    					Log.debug("Some libs are missing, check space");
    					// The libraries are incomplete, but the place is still taken if
    					// checkAccess succeeds there.
    					if (!checkAccess(fPath[i])) {
    						Log.debug("Remaining disk space is not enough...");
    	                    // Every subdirectory of norneraLibs whose name differs from fVersion
    	                    // is deleted, including a logs directory.
    	                    String path = fPath[i] + File.separator 
    	                        + "norneraLibs" + File.separator;
    						// really there must reside previous version
    						removeOldInstallations(path);
    						// there is still no space?
    						if (!checkAccess(fPath[i])) {
    							Log.debug("Disk space is still not enough...");
    							// if still at installer mode -> try to remove 
    							// the version to be reinstalled, could be that 
    							// disk space is wasted by previous installation
    							if (fApplication == INSTALLER) {
    								// In installer mode this version's own directory is deleted
    								// too. The index is not taken, and the loop moves on to the
    								// next candidate.
    								try {
    									Log.debug("Removing version " + fPath[i] 
    										+ File.separator + getInstallDirStub());
    									removeFiles(new File(
    										fPath[i] + File.separator + getInstallDirStub()));
    								} catch (Exception e) {}
    							}
    						} else {
    						    fCurrentPathIndex = i;
    						    fPathPointsToInstallDir = true;
                                Log.debug("Remaining disk space is enough");
    						}
    					} else {
    					    fCurrentPathIndex = i;
    					    fPathPointsToInstallDir = true;
                            Log.debug("Remaining disk space is enough");
    					}
    				}
    			} else {
    				Log.debug("installed not found in: " + jars);
                }
            } catch (Exception e) {
                // An exception on one candidate is logged, and the next candidate is tried.
                Log.debug("findInstalledVersion, ex: " + e);
            }
		}
	}
	
	
	/**
	 * Removes previous installations located in given place
	 * 
	 * @param path Place to remove installed versions from
	 */
	private void removeOldInstallations(String path) {
		File dir = new File(path);
		File[] files = dir.listFiles();

		if (files != null) {
			for (int i = 0; i < files.length; i++) {
				if (files[i].isDirectory()
					&& !files[i].getName().equals(fVersion)) {
					try {
						Log.debug("Removing version " + files[i].getName());
						removeFiles(files[i]);
					} catch (Exception e) {
					}
				}
			}
		}
	}
	
	
	/**
	 * Removes files from under given directory. This is used to remove previous
	 * version (in order to have space to install new version)
	 * 
	 * @param source Source where the files have to be removed from
	 * @throws IOException In case of problems to find or remove given files 
	 */
	private void removeFiles(File source) throws IOException {
		// Children are removed before their directory because File.delete does not remove a
		// non-empty directory. Delete results are not checked.
		if (source.isDirectory()) {
			File[] files = source.listFiles();
			for (int i = 0; i < files.length; i++) {
				removeFiles(files[i]);
			}
			source.delete();
		} else {
			source.delete();
		}
	}
	
	
	/**
	 * Finds appropriate place for logs dir by looking at the already created ones
	 * on computer.
	 */
	private void findLogDir() {
        fLogPathIndex = -1;
		for (int i = 0; i < fPath.length; i++) {
            String dir = fPath[i] + File.separator + "norneraLibs" + File.separator + "logs";
            Log.debug("Try logDir: " + dir);
            File f = new File(dir);
            // A logs directory counts only if checkAccess also succeeds there. That check writes a
            // 30 MB probe when a version is given.
            if (f.exists() && checkAccess(fPath[i])) {
                fLogPathIndex = i;
                break;
            }
        }
	}
	
	
	/**
	 * Tries to find libraries at given place. This is used to evaluate places
	 * having version of the program installed, so that it will be tried to repair
	 * them.
	 * 
	 * @param dir Directory to find the libraries in
	 * @return TRUE in case all libraries are readble on given place. FALSE
	 * otherwise.
	 */
	@SuppressWarnings("deprecation")
	private boolean checkLibraries(String dir) {
		boolean ok = false;
		
		Installer ins = new Installer(null);
		String libs[] = ins.getLibraryNames();
		File libDir = new File(dir);
		if (!libDir.exists() || !libDir.canRead()) {
			// no directory or no enough rights
			return ok;
		}
		
		File[] files = libDir.listFiles();
		if (files == null) {
			return ok;
		}
		
		ok = true;
		for (int i = 0; i < libs.length; i++) {
			// Names are built per OS, e.g. "x" becomes "libx.so" on Linux or "x.dll" on Windows,
			// and contains compares them case-sensitively.
			String lib = fLibraryPrefix + libs[i] + fLibraryExtension;
			if (!contains(files, lib)) {
				ok = false;
				break;
			}
		}
		
		if (ok) {
			// previous test should be quite enough, but still...
			File player = new File(dir + File.separator + "SAFEplayer.exe");
			// SAFEplayer.exe is required under this name on every OS.
			if (!player.exists() || !player.canRead()) {
				ok = false;
			}
		}

		return ok;
	}
	
	
	/**
	 * Checks whether there is enough access (rights and enough disk space)
	 * on the machine to install SW to it there
	 * 
	 * @param path Place to check lack of access on
	 * @return TRUE in case there is enough access there, FALSE otherwise
	 */
	private boolean checkAccess(String path) {
		boolean ok = false;
		try {
			// The probe directory is norneraLibs if that is absent. Otherwise it is the version's
			// ObserverClient directory if that is absent, and otherwise norneraLibs/nornera_AC.
			String tryDir = path + File.separator + "norneraLibs";
			File f = new File(tryDir);
			if (f.exists()) {
				tryDir = path + getJARPathI();
				f = new File(tryDir);
				if (f.exists()) {
					tryDir = path + File.separator + "norneraLibs" + 
						File.separator + "nornera_AC";
				}
			}
			Log.debug("tryDir: " + tryDir);
			// check write permissions for local directory
			f = new File(tryDir);
			// delete removes only a file or an empty directory. If the probe still exists
			// afterwards, no write is tried and the result is false.
			if (f.exists()) {
				f.delete();
			}
			if (!f.exists()) {
				f.mkdirs();
				if (f.exists()) {
					// check free space: trying to create 30 MB
					String dummyFile = tryDir + File.separator + "dummy";
					FileOutputStream fos = null;
					try {
						Log.debug("Trying to write into a dummy file...");
						fos = new FileOutputStream(dummyFile);
						if (fVersion == null) {
							// only checking that writing works
							fos.write("test".getBytes());
						} else {
							// NR_MB * MB = 30 * 1,048,576 = 31,457,280 bytes must fit. If the disk
							// fills, write throws and the path is rejected.
							byte[] buf = new byte[MB];
							for (int i = 0; i < NR_MB; i++) {
								fos.write(buf);
							}
							buf = null;
						}
						fos.close();
						File df = new File(dummyFile);
						df.delete();
						ok = true;
						Log.debug("Access to path '" + path + "' is ok");
					} catch (Exception e) {
						Log.debug("Access error(1): " + e);
						Log.debug("Path '" + path + "' will be inaccessible");
					} finally {
						if (fos != null) {
							try {
								fos.close();
							} catch (IOException e) {
							}
						}
						new File(dummyFile).delete();
					}
		        }
			}
			// Removes the probe directory; parent directories created by mkdirs stay.
			f.delete();
		} catch (Exception e) {
			Log.debug("Access error(2): " + e);
			Log.debug("Path '" + path + "' will be inaccessible");
		}
		Log.debug("Access to path '" + path + " is " + (ok ? "OK" : "not OK"));
		return ok;
	}
	
	
	/**
	 * Finds out whether the place where this version is installed is "standard",
	 * i.e. accessible to all users
	 * 
	 * @return TRUE in case the installation is in "user.home", 
	 * FALSE otherwise.
	 */
	public boolean isStandardDirectory() {
		boolean std = true;
		// True whenever an installed version was found, wherever it is, or when the chosen place
		// is index 0 (user.home or NORNERA_DIRECTORY). False also when no place was chosen (-1).
		if (!fPathPointsToInstallDir && fCurrentPathIndex != 0) {
			std = false;
		}
		return std;
	}
	
	
	/**
	 * Gives the root of the installation
	 * 
	 * @return Installation root 
	 */
	public String getInstallRoot() {
        // Without a version, the root follows the logs index rather than fCurrentPathIndex.
        if (fVersion == null) {
            return getStarterInstallRoot();
        }
		String path = null;
		if (fCurrentPathIndex != -1) {
			path = fPath[fCurrentPathIndex] + 
				File.separator + 
				"norneraLibs" + 
				File.separator;
		} else {
			// Never returns null, because it falls back to user.home when no place was chosen.
			path = System.getProperty("user.home") + File.separator + 
				"norneraLibs" + File.separator;
		}
		return path;
	}
	
	
	/**
	 * Returns the first place in 'fPath' which is was qualified as accessible
	 * @return The place
	 */
	public String getFirstUsablePlace() {
		if (fCurrentPathIndex != -1) {
			return fPath[fCurrentPathIndex];
		} else {
			return fPath[0];
		}
	}
	
	
	/**
	 * Gives root of "home" directory for the "starter" applications. These
	 * applications differ from the rest by existing for any version of SW
	 * installed in sub-directory of given "home".
	 * 
	 * @return "Home" directory for the "starter" apps
	 */
	public String getStarterHome() {
        // This is the JVM working directory.
        return System.getProperty("user.dir");
	}
	
	
	/**
	 * Gives the root of the installation when installer runs in terms of
	 * being a "starter" application.
	 * 
	 * @return Installation root with root of all versions installed
	 */
	public String getStarterInstallRoot() {
        String path = null;
        if (fLogPathIndex != -1) {
            path = fPath[fLogPathIndex] + File.separator + "norneraLibs" + File.separator;
        } else {
            path = System.getProperty("user.home") + File.separator + "norneraLibs" + File.separator;
        }
        Log.debug("starterInstallRoot: " + path);
		return path;
	}
	
	
	public String getVersionRoot() {
		String path = null;
		if (fCurrentPathIndex != -1) {
			// Null when no place was chosen. Otherwise e.g. "C:" + "\netavisLibs\" + version +
			// "\".
			path = fPath[fCurrentPathIndex] + getInstallDirStub();
		}
		return path;
	}
	
	
	/**
	 * Gives the place where all the logs of app have to go
	 * 
	 * @return Install root for log files
	 */
	public String getLogRoot() {
		if (fVersion == null) {
			return getStarterLogRoot();
		}

		String path = getInstallRoot();
		if (path == null) {
			path = System.getProperty("user.home") + File.separator + 
		    "norneraLibs" + File.separator;
		}
		path += "logs" + File.separator;
		File d = new File(path);
		if (!d.exists()) {
			// Creates the directory as a side effect; a failed mkdirs is not reported.
			d.mkdirs();
		}
		return path;
	}
		
		
	/**
	 * Gives the place where all the logs of an app have to go when it is
	 * a "starter" app
	 * 
	 * @return Install root for log files with respect to all versions installed 
	 */
    public String getStarterLogRoot() {
        String path = null;
        if (fLogPathIndex != -1) {
            path = fPath[fLogPathIndex] + File.separator + "norneraLibs" + File.separator + "logs" + File.separator;
        } else {
            path = System.getProperty("user.home") + File.separator + "norneraLibs" + File.separator + 
                "logs" + File.separator;
        }
        File d = new File(path);
        if (!d.exists()) {
            d.mkdirs();
        }
        Log.debug("starterLogRoot: " + path);
        return path;
    }
    
        
    /**
     * Gives the "stub" of the directory 'norneraLibs'. This "stub" always begins
     * with File.separator and ends with File.separator, i.e. looks like:
     * "\netavisLibs\VERSION\" or "/norneraLibs/VERSION/"
     * 
     * @return The "stub" as mentioned above
     */
    private String getInstallDirStub() {
        // With a null version the stub is just norneraLibs, so the JAR and library paths sit
        // directly below it.
        return File.separator + "norneraLibs" + File.separator + (fVersion == null ? "" : fVersion + File.separator);
    }
	
	
	/**
	 * Gives proposal on where to search for native libraries of software
	 * in case of 'standard' environment.
	 * 
	 * @return Proposed path to the libraries
	 */
	private String getLibraryPathI() {
		return 
			getInstallDirStub() + 
			fLocalPlatform + File.separator;
	}
	
	
	/**
	 * Gives path to native libraries. The libraries might reside in a
	 * different place respect to the version of SW being run if the computer 
	 * has several installations, hence we have to "know" the version the
	 * install application is run for and where it is
	 * 
	 * @return The path itself
	 */
	public String getLibraryPath() {
		String path = null;
		if (fCurrentPathIndex != -1) {
			path = fPath[fCurrentPathIndex] + getLibraryPathI();
		} else {
			// should not happen...
			path = System.getProperty("user.home") + getLibraryPathI();
		}
		return path;
	}
	
	
	/**
	 * Gives proposal on where to search for JAR files of software
	 * in case of 'standard' environment
	 * 
	 * @return Proposed path to the JARs
	 */
	private String getJARPathI() {
		return
            getInstallDirStub() + 
            "ObserverClient" + File.separator;
	}
	
	
	/**
	 * Gives path to the JAR files. The libraries might reside in a
	 * different place respect to the version of SW being run if the computer 
	 * has several installations, hence we have to "know" the version the
	 * install application is run for and where it is
	 * 
	 * @return The path itself
	 */
	public String getJARPath() {
		String path = null;
		if (fCurrentPathIndex != -1) {
			// Null when no place was chosen.
			path = fPath[fCurrentPathIndex] + getJARPathI();
		}
		return path;
	}
	
	
	/**
	 * Gives the path to folder with standard logical test models. Note, this
	 * isn't the place where models are loaded from, instead this is the path
	 * from where models are loaded into the database during installation.
	 * 
	 * @param version Version of SW the path has to be created for, in case
	 * it is different respect to what the instance has
	 * @return The path where LNT models reside
	 */
	public String getLNTPath(String version) {
		// Built from the starter root, which follows the logs index, not the install place. The
		// argument overrides fVersion when it is non-null.
		return 
			getStarterInstallRoot() + 
			(version == null ? fVersion : version) + File.separator +
			"ObserverClient" + File.separator + "LNT" + File.separator; 
	}
	
	
	/**
	 * Gives the path to folder with icons
	 * 
	 * @return The path where icons reside
	 */
	public String getIconsPath() {
		String path = null;
		if (fCurrentPathIndex != -1) {
			path = fPath[fCurrentPathIndex] + getJARPathI()
				+ "icons" + File.separator;
		} else {
			path = System.getProperty("user.home") + getJARPathI()
					+ "icons" + File.separator;
		}
		return path;
	}
	
	
	/**
	 * Gives the path to the language resource files
	 * 
	 * @return The path where the language files reside
	 */
	public String getLanguageFilesPath() {
		String path = null;
		if (fCurrentPathIndex != -1) {
			path = fPath[fCurrentPathIndex] + getJARPathI()
				+ "LanguageFiles" + File.separator;
		} else {
			path = System.getProperty("user.home") + getJARPathI()
					+ "LanguageFiles" + File.separator;
		}
		return path;
	}
	
	
	/**
	 * This method is used in order to find one of possible places where installing this
	 * version would be possible according to the access rights of the computer's user
	 */
	private void findSutablePlace() {
		// Each candidate is probed in order, and a probe may write 30 MB. The index stays -1 when
		// none qualifies, which is the case handleNoHope reports.
		fCurrentPathIndex = -1;
		for (int i = 0; i < fPath.length; i++) {
			if (checkAccess(fPath[i])) {
			    fCurrentPathIndex = i;
			    // getJARPath is non-null here because the index was just set. Creating the
			    // directory makes the version's JAR path exist for later checks.
			    File idir = new File(getJARPath());
				if (!idir.exists()) {
					idir.mkdirs();
				}
			    break;
			}
		}
	}	
	
	
	/**
	 * Finds out whether the array of names contains given name
	 * 
	 * @param files Files to look in
	 * @param lib Name of the library which is looked for
	 * @return TRUE in case the library name was found, FALSE otherwise
	 */
	private boolean contains(File[] files, String lib) {
		boolean found = false;
		for (int i = 0; i < files.length; i++) {
			if (files[i].getName().equals(lib)) {
				found = true;
				break;
			}
		}
		
		return found;
	}
	
	
	/**
	 * Handles the case when installer couldn't find good place to install
	 * the version on
	 */
	public void handleNoHope() {
		String win = "";
		String value = System.getenv("NORNERA_DIRECTORY");
		// This list mirrors setupPossiblePaths, so the message names the directories that were
		// actually tried.
		if (value != null) {
			win = value + "\n";
		} else {
			win = System.getProperty("user.home") + "\n";
			if (!fIsLinux) {
				// next are All users default home place (X:\Documents and settings\All users)
				value = System.getenv("ALLUSERSPROFILE");
				if (value != null) {
					win += value + "\n";
				}
				win += "root directories of drives from C: to Z:\n";
			}
		}
		
		JOptionPane.showMessageDialog(new JFrame(), 
			"The installer has tried to find a suitable\n" +
			"place on your computer to install the product,\n" +
			"but either it did not have enough permissions or\n" +
			"found too little available disk space.\n" +
			"Directories used:\n" +
            win +
			"Please correct the problem and restart the installation.");
   		// Ends the JVM with status 0 once the dialog is closed.
   		System.exit(0);
	}
	
	
	/**
	 * Finds out whether the app is a client in applet mood
	 * 
	 * @return TRUE if the app is applet client, FALSE otherwise
	 */
	public boolean isApplet() {
		return fApplication == APPLET_CLIENT;
	}
	
	
	/**
	 * Finds out whether this application is a "starter" application
	 * 
	 * @return TRUE if it is, FALSE otherwise
	 */
	public boolean isStarter() {
		// Only the installer counts as a starter application.
		return fApplication == INSTALLER;
	}
}
