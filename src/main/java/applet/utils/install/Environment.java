/*
 * Detects the host OS and requires a 64-bit JVM, exiting the process otherwise. On Windows it then
 * extracts and loads the native environment checker to learn the CPU architecture. The constructor
 * runs setEnv first because copyPlatformDLL builds the source library name from the platform and
 * extension that setEnv sets. Installer reads the results through the getters to pick library
 * suffixes and to build the client's top, library and application directories under the install
 * root.
 */
package applet.utils.install;

import applet.utils.LibraryEnvironmentChecker;

import common.utils.InstallDir;
import common.utils.Log;
import common.utils.UpdateLogger;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;

import javax.swing.JOptionPane;

public class Environment {
	private boolean fIsLinux;
	
	private InstallDir fInstallDirManager;
	private String fLocalArchitecture;
	private String fLocalPlatform;
	private String fLibraryExtension;
	private String fLibraryPrefix;
	private String fOSSubDir;
	private String fClientVersion;

	private static final String LEC = "LibraryEnvironmentChecker";
	/**
	 * Checked in order by is64bitCPU, and the first property whose value contains "64" decides, so
	 * "sun.arch.data.model" = "64" or "os.arch" = "amd64" both count as 64 bit.
	 */
	private static final String[] SYSTEM_PROPERTY_NAMES = { "sun.arch.data.model" /*SUN JDK and OpenJDK*/, "com.ibm.vm.bitmode" /*IBM JDK*/, "os.arch" /* SUN and BEA JDK*/};

	
	public Environment(String clientVersion, InstallDir idm) throws Exception {
		fClientVersion = clientVersion;
		fInstallDirManager = idm;
		setEnv();
		
		// On Linux the CPU architecture is left empty, so Installer's architecture suffix becomes
		// just "_" plus the extension, and only the platform suffix can match real library names.
		if ( fIsLinux ) {
		    // we do not have way on linux to get architecture
		    fLocalArchitecture = "";
		} else {
		    // not needed on linux, only on windoze
			// create a General exception if error
			String pathToELC = fInstallDirManager.getInstallRoot();
			// A failure while copying propagates out of the constructor, whereas any Throwable
			// from loading or querying the checker below is only logged.
			copyPlatformDLL(pathToELC, LEC);
			try {
				LibraryEnvironmentChecker lec = LibraryEnvironmentChecker.getInstance(pathToELC);
	    		if ( lec == null ) {
	    			throw new Exception("ERROR loading environment checker");
	    		}
	    		
	    		fLocalArchitecture = lec.getArchitecture();
	    		
	    		// A null architecture is treated as an unsupported CPU, and the process ends with
	    		// status 1.
	    		if (fLocalArchitecture == null) {
	    			JOptionPane.showMessageDialog(null, "Unsupported CPU!", "Error", JOptionPane.ERROR_MESSAGE);
	    			System.exit(1);
	    		}
			} catch (Throwable th) {
				Log.debug("lec: " + th);
			}
		}
	}
	
	private void setEnv() {
		fIsLinux = true;
		String os = System.getProperty("os.name"); 
			// Upper-casing with Locale.ENGLISH keeps the match independent of the default locale,
			// and any os.name without "WINDOWS" is handled as Linux.
			if (os.toUpperCase(Locale.ENGLISH).indexOf("WINDOWS") != -1) {
				fIsLinux = false;
				fOSSubDir = "windows/";
				fLibraryExtension = ".dll";
				fLibraryPrefix = "";
			}
			else {
				fOSSubDir = "linux/";
				fLibraryExtension = ".so";
				fLibraryPrefix = "lib";
			}

		// Only 64 bit is accepted, so fLocalPlatform is "64" whenever the constructor returns.
		if ( is64bitCPU() ) {
			fLocalPlatform = "64";
		} else {
		    JOptionPane.showMessageDialog(null, "32 bit CPUs are no longer supported! Please make sure both your operating system and your Java are 64 bit versions.", "Error", JOptionPane.ERROR_MESSAGE);
		    System.exit(1);
		}
	}
	
	private boolean is64bitCPU() {
		boolean is64 = false;
		for(String key : SYSTEM_PROPERTY_NAMES) {
			String property = System.getProperty( key );
			if ( null != property && property.indexOf("64") >= 0 ) {
				is64 = true;
				break;
			}
		}
		return is64;
	}
	
	private void copyPlatformDLL( String pathToInstall, String what ) throws Exception {
		boolean isWriteLogFile = false;
		UpdateLogger.log("copyPlatformDLL pathToInstall: '" + pathToInstall + "' what: '" + what + "'");
		// The install root is joined without a separator, so it must already end in one, giving
		// root + "LibraryEnvironmentChecker.dll", the same path LibraryEnvironmentChecker loads
		// from.
		String outdll = pathToInstall  + what + this.fLibraryExtension;
		File od = new File(outdll);
		// An existing copy is reused as is; otherwise the 64-bit variant, e.g.
		// "LibraryEnvironmentChecker_64.dll", is copied to the unsuffixed name.
		if ( !od.exists() ) {
			UpdateLogger.log("output does NOT exist: " + od);
			// copy out the platform dependent DLL		
			String indll = what + "_" + this.fLocalPlatform + this.fLibraryExtension;
			
			InputStream is = null;
			// A starter reads the source relative to the working directory and an applet reads it
			// as a class resource beside Environment; in any other mode nothing is copied.
			if (this.fInstallDirManager.isStarter()) {
				UpdateLogger.log("isStarter");
				is = new FileInputStream(indll);
			} else if (this.fInstallDirManager.isApplet()) {
				UpdateLogger.log("isApplet");
				is = Environment.class.getResourceAsStream(indll);
			}
			
			if (is != null) {
				isWriteLogFile = true;
				UpdateLogger.log("is is null -> writting out");
				OutputStream out = null;
				try {
					out = new BufferedOutputStream(new FileOutputStream(outdll));
					byte[] buffer = new byte[1048];
					int bytesRead;
					while ( (bytesRead = is.read(buffer)) != -1 ) {
						out.write(buffer, 0, bytesRead);
					}
				} finally {
					// The input is closed first, and the inner finally still closes the output if
					// that close throws.
					try {
						is.close();
					} finally {
						if (out != null) {
							out.close();
						}
					}
				}
				UpdateLogger.log("out written");
			}
		}
		// Passes true only when a copy was actually written during this call.
		UpdateLogger.clean(isWriteLogFile);
	}
		
	/**
	 * Built lazily and cached as install root plus client version, e.g. root + "3.1", again with
	 * no separator in between.
	 */
	private String fClientTopDir;   // the top directory for the particular version of the client
	public String getClientTopDir() {
		if ( fClientTopDir == null ) {
			fClientTopDir = this.fInstallDirManager.getInstallRoot() + this.fClientVersion;
		}
		return fClientTopDir;
	}
	public String getClientLibDir() {
		// E.g. <top>/64, where Installer puts the libraries and the player.
		return getClientTopDir() + File.separator + this.fLocalPlatform;
	}
	public String getClientAppDir() {
		return getClientTopDir() + File.separator + "ObserverClient";
	}
	
	public String getLibraryExtension() {
		return fLibraryExtension;
	}
	public String getLibraryPrefix() {
		return fLibraryPrefix;
	}
	public String getOSSubDirectory() {
		return fOSSubDir;
	}
	public String getJAVAArchitecture() {
		return fLocalPlatform;
	}
	public String getCPUArchitecture() {
		return fLocalArchitecture;
	}
	public boolean isLinux() {
		return fIsLinux;
	}

	/**
	 * Drains a stream on its own thread, which the constructor starts, so a caller can later
	 * collect the whole text through getString.
	 */
	static class StreamReader extends Thread {
	    private InputStream fIs;
	    private String fReturnedString = null;
	    private Object fStreamMonitor = new Object();
	    private boolean fDone = false;
	   
	    StreamReader(InputStream is) {
	        fIs = is;
	        start();
	    }
	    @Override
		public void run() {
	        try {
	        	StringBuffer sb = new StringBuffer();
	        	int c;
	        	// Each byte becomes one char, so the text is read as single-byte characters.
	        	while ( (c = fIs.read()) != -1 ) {
	        		sb.append((char)c);
	        	}
	            synchronized (fStreamMonitor) {
	            	fReturnedString = sb.toString();
	            }
	        } catch (IOException e) { /*all exceptions causes return null */
	        } finally {
	        	try {
	        		fIs.close();
	        	} catch (IOException e) { /* already closed or unusable */ }
	        	// Set in finally so getString stops waiting even when reading failed, in which
	        	// case the string stays null.
	        	synchronized (fStreamMonitor) {
	        		fDone = true;
	        		fStreamMonitor.notify();
	        	}
	        }
	    }
	    public String getString() {
	        synchronized (fStreamMonitor) {
	            int count = 0;
	            // Waits at most 30 one-second intervals, and an interrupt also uses up one
	            // attempt; if the reader has not finished by then, null is returned.
	            while ( !fDone  &&  count++ < 30 /* max 30 sec */ ) try {
	            	fStreamMonitor.wait(1000);
	            } catch (InterruptedException ie) {
	            	// waiting again
	            }
	        }
	        return fReturnedString;
	    }
	}
}
