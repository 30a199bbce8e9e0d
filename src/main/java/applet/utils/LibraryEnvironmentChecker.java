package applet.utils;

import common.ddf.Core;

/**
 * Loads the native library once and exposes its architecture, platform and library checks through
 * native methods.
 */
public class LibraryEnvironmentChecker {

	public native String getArchitecture();
	public native String getPlatform();
    public native boolean checkLibrary(String libName, String dirName);
    
    private static LibraryEnvironmentChecker fChecker;

    /**
     * Loads the "LibraryEnvironmentChecker" native library, through Core.loadLibrary() when no
     * directory is given, otherwise the DLL from the given directory.
     * @throws Throwable
     * @see getInstance
     */
    private LibraryEnvironmentChecker(String dirName) throws Throwable {
        if (dirName == null) {
            Core.loadLibrary("LibraryEnvironmentChecker");
        } else {
            // dirName is joined to the file name as is, so it must already end with a path
            // separator.
            System.load(dirName + "LibraryEnvironmentChecker.dll");
        }
    }
    
    /** Instantiates a LibraryEnvironmentChecker class as a singleton. 
     * @throws Throwable */
    public static LibraryEnvironmentChecker getInstance(String dirName) throws Throwable {
        // The first call fixes the directory; later calls return the same instance and ignore
        // dirName.
        if (fChecker == null) {
            fChecker = new LibraryEnvironmentChecker(dirName);
        }
        return fChecker;
    }
}
