/*
 * Copies the client's native libraries, player and application archive from an installation medium
 * into the directories Environment derives, and checks whether such an installation is complete.
 * install creates the top, library and application directories and copies every listed library
 * whose name ends in the CPU or JVM suffix, under its unsuffixed name. It then copies the player
 * and unpacks the application archive only when the "installed" marker is absent, creating the
 * marker afterwards. isProductInstalled checks those same outputs. Each step bumps a progress
 * counter shown in the starter dialog, and fIsWriteLogFile is the flag handed to
 * UpdateLogger.clean.
 */
package applet.utils.install;

import common.utils.UpdateLogger;
import common.utils.ZipTools;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import net.nornera.starter.NStarterDialog;

public class Installer {
	/**
	 * Base names of the required libraries; install progress is scaled to their count plus three
	 * extra steps.
	 */
	private static final String[] LIBRARY_LIST = { "ImageExporter", "AudioDecoder", "MPEGDecoder", "JPEGCodec", "IPPJPEG", "IPPAV", "ObjectStatistics", "MPEG4Codec", "H264Codec", "MxPEGCodec" };

	protected Environment fEnvironment;
	private int fProgress;
	private NStarterDialog fStarterDialog;
	
	/**
	 * Set true by copying, unzipping and every failed check, and never set back to false within
	 * this class, so once set it stays true for later calls on this instance.
	 */
	private boolean fIsWriteLogFile;

	public Installer(Environment env) {
		fEnvironment = env;
	}

	public String[] getLibraryNames() {
		return LIBRARY_LIST;
	}

	protected void copyArchitectureFiles(String fromDir, String toDir) throws Exception {
	    this.fIsWriteLogFile = true;
	    UpdateLogger.log("copyArchitectureFiles fromDir: '" + fromDir + "' toDir: '" + toDir + "'");
		File fdir = new File(fromDir);
		if ( fdir.exists() && fdir.canRead() ) {
		    UpdateLogger.log("fromDir is exists and can read");
			File[] files = fdir.listFiles();
			if ( files != null ) {
				// E.g. "_64.dll" for the JVM suffix on Windows; on Linux the CPU part is empty,
				// giving "_.so".
				String archDepExt = "_" + fEnvironment.getCPUArchitecture() + fEnvironment.getLibraryExtension();
				String platformDepExt = "_" + fEnvironment.getJAVAArchitecture() + fEnvironment.getLibraryExtension();				
				for(int i = 0; i < files.length; i++) {
					String name = files[i].getName();
					// A file must both start with a listed name and end in one of the suffixes, so
					// "ImageExporter_64.dll" is copied as "ImageExporter.dll"; anything else is
					// only logged.
					if ( inOurList(name) && (name.endsWith(archDepExt) || name.endsWith(platformDepExt)) ) {
						incrProgress();
						copy( files[i].getAbsolutePath(), toDir + File.separator + cutArchitecture( name ) );
					} else {
					    this.fIsWriteLogFile = true;
					    UpdateLogger.log("file is NOT in our list: " + name);
					}
				}
			} else {
			    this.fIsWriteLogFile = true;
			    UpdateLogger.log("fromDir does NOT have files!");
			}
		} else {
		    this.fIsWriteLogFile = true;
		    UpdateLogger.log("fromDir does NOT exist or can NOT read!");
		}
	}
	
	protected void unzipFile(String zipFile, String toDir) throws Exception {
	    this.fIsWriteLogFile = true;
	    UpdateLogger.log("unzip zipFile: '" + zipFile + "' toDir: '" + toDir + "'");
        incrProgress();
        
	    // verifyZip runs before extract, so if it throws nothing is unpacked; progress advances
	    // once before each step, which accounts for two of the three extra steps in the scale.
	    ZipTools.verifyZip(zipFile);
        incrProgress();
        ZipTools.extract(toDir, zipFile);
	}
	
	/**
	 * Removes the last underscore part before the extension, so "libH264Codec_64.so" becomes
	 * "libH264Codec.so". A name without a dot loses only its underscore part, and one without an
	 * underscore is returned unchanged.
	 */
	private String cutArchitecture(String file) {
		String name = file;
		int idx = file.lastIndexOf(".");
		String ext = "";
		if ( idx != -1 ) {
			name = file.substring(0, idx);
			ext = file.substring(idx);
		}
		idx = name.lastIndexOf("_");
		if ( idx != -1 ) {
			name = name.substring(0, idx);
		}
		name = name + ext;
		return name;
	}
	
	/**
	 * Overwrites dst, and the nested finally blocks close the output and then the input even when
	 * reading or writing fails.
	 */
	protected void copy(String src, String dst) throws IOException {
	    this.fIsWriteLogFile = true;
	    UpdateLogger.log("copy src: '" + src + "' dst: '" + dst + "'");
        InputStream in = new FileInputStream(src);
        try {
            OutputStream out = new FileOutputStream(dst);
            try {
                // Copies in 10 KB chunks until read reports end of stream.
                byte[] buf = new byte[10240];
                int len;
                while ((len = in.read(buf)) > 0) {
                    out.write(buf, 0, len);
                }
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }
	}
	
    /**
     * Returns true only when the library directory holds a readable player and every listed
     * library under its platform name (prefix, base name and extension, e.g. "libAudioDecoder.so"
     * or "AudioDecoder.dll"). When isApplet is false, the "installed" marker must also exist in
     * the application directory. A missing or unreadable library directory gives false.
     */
    public boolean isProductInstalled(boolean isApplet) {
        boolean ok = false;
        File libDir = new File(this.fEnvironment.getClientLibDir());
        UpdateLogger.log("isProductInstalled(" + isApplet + ") on libDir: " + libDir);
        if ( libDir.exists() && libDir.canRead() ) {
            UpdateLogger.log("libDir is exists and can read");
            File[] files = libDir.listFiles();
            if ( files != null ) {
                ok = true;
                // first check if all the libraries are present ... otherwise we have to install
                for (int i = 0; i < LIBRARY_LIST.length; i++) {
                    String lib = this.fEnvironment.getLibraryPrefix() + LIBRARY_LIST[i] + this.fEnvironment.getLibraryExtension();
                    if ( !contains(files, lib) ) {
                        this.fIsWriteLogFile = true;
                        UpdateLogger.log("files("+files+") do NOt contain in lib: '" + lib + "'");
                        ok = false;
                        break;
                    }
                }
                if (ok) {
                    // check if there is a player
                    File player = new File(this.fEnvironment.getClientLibDir() + File.separator + "SAFEplayer.exe");
                    if ( !player.exists() || !player.canRead() ) {
                        this.fIsWriteLogFile = true;
                        UpdateLogger.log("player("+player+") does NOt exist");
                        ok = false;
                    }
                }
                if (ok  &&  !isApplet) {
                    // only check if the whole installation was OK, not only the presence of all files, 'cuz it might have been aborted
                    // installed is written as the last item info the installer
                    File flag = new File(this.fEnvironment.getClientAppDir() + File.separator + "installed");
                    if (!flag.exists() || !flag.canRead())
                    {
                        this.fIsWriteLogFile = true;
                        UpdateLogger.log("flaf("+flag+") does NOt exist");
                        ok = false;
                    }
                }
            } else {
                this.fIsWriteLogFile = true;
                UpdateLogger.log("libDir is exists and can read");
            }
        } else {
            this.fIsWriteLogFile = true;
            UpdateLogger.log("libDir is NOT exists or can NOT read!");
        }
        UpdateLogger.log("returning isProductInstalled: " + ok);
        UpdateLogger.clean(this.fIsWriteLogFile);
        return ok;
    }
    
    /**
     * Exact, case-sensitive comparison of file names; an empty array gives false.
     */
    private boolean contains(File[] files, String lib) {
        boolean found = false;
        for(int i = 0; i < files.length; i++) {
            if ( files[i].getName().equals(lib) ) {
                found = true;
                break;
            }
        }
        return found;
    }
    
    /**
     * Prefix match, so any name starting with the library prefix plus a listed base name counts,
     * whatever follows it.
     */
    private boolean inOurList(String name) {
        boolean found = false;
        for(int i = 0; i < LIBRARY_LIST.length; i++) {
            if ( name.startsWith(this.fEnvironment.getLibraryPrefix() + LIBRARY_LIST[i]) ) {
                found = true;
                break;
            }
        }
        return found;
    }
    
    /**
     * Resets progress and keeps the dialog for incrProgress. The media must contain
     * client/libs/<os subdirectory>, client/SAFEplayer.exe and client/ObserverClient.zip.
     */
    public void install(Media media, NStarterDialog sd) throws Exception {
        UpdateLogger.log("install media: " + media.getMediaPath());
        this.fStarterDialog = sd;
        this.fProgress = 0;
        // create the target directory
        File top = new File(this.fEnvironment.getClientTopDir());
        // Each mkdir creates only one level, so the top directory is made before the library and
        // application directories inside it.
        if (!top.exists()) {
            UpdateLogger.log("top does NOT exist: " + top);
            top.mkdir();
        }
        File lib = new File(this.fEnvironment.getClientLibDir());
        if (!lib.exists()) {
            UpdateLogger.log("lib does NOT exist: " + lib);
            lib.mkdir();
        }
        File app = new File(this.fEnvironment.getClientAppDir());
        if (!app.exists()) {
            UpdateLogger.log("app does NOT exist: " + app);
            app.mkdir();
        }
        // copy the proper set of files from the media into the target directory 
        String fromDir = media.getMediaPath() + File.separator + "client" + File.separator + "libs" + File.separator + this.fEnvironment.getOSSubDirectory();
        // Libraries and the player are copied on every install, overwriting existing files.
        copyArchitectureFiles(fromDir, this.fEnvironment.getClientLibDir());
        
        // copy the player
        String player = media.getMediaPath() + File.separator + "client" + File.separator + "SAFEplayer.exe";
        incrProgress();
        copy(player, this.fEnvironment.getClientLibDir() + File.separator + "SAFEplayer.exe");
        
        // check the flag
        File flag = new File(this.fEnvironment.getClientAppDir() + File.separator + "installed");
        if ( !flag.exists() ) // ie. previous installed unsuccessfully 
        {
            UpdateLogger.log("flag does NOT exist: " + flag);
            String client = media.getMediaPath() + File.separator + "client" + File.separator + "ObserverClient.zip";
            unzipFile(client, this.fEnvironment.getClientAppDir());
            // The marker is created only after extraction returns, so an exception during
            // unzipping leaves it absent and the archive is unpacked again on the next install.
            boolean created = flag.createNewFile();
            UpdateLogger.log("flag created: " + created);
        }
        UpdateLogger.clean(true);
    }

    /**
     * Counts only when a dialog is attached. The total is one step per library, one for the player
     * and two for the archive, e.g. after ten libraries and the player 100 * 11 / 13 = 84 percent,
     * with integer division rounding down.
     */
    private void incrProgress() {
        if (this.fStarterDialog != null) {
            this.fProgress++;
            int perc = 100 * this.fProgress / (LIBRARY_LIST.length + 3);
            this.fStarterDialog.updateDownloadText(perc, -1, 0);
        }
    }
}
