/*
 * Wraps the root path of an installation medium, checks that it holds setup.exe, a client
 * directory and version.info, and reads the version from version.info.
 */
package applet.utils.install;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;

public class Media {

	private String fMediaPrefix;
	
	public Media(String prefix) {
		fMediaPrefix = prefix;
	}
	
	public String getVersionOfMedia() {
		String version = null;
		BufferedReader vfile = null;
		try {
			vfile = new BufferedReader(new FileReader(fMediaPrefix + File.separator + "version.info"));
			// Joins the first two lines with a dot, e.g. "4" and "2" give "4.2"; a missing file or
			// a missing second line ends in the catch and yields null.
			version = vfile.readLine().trim() + "." + vfile.readLine().trim();
		} catch (Exception e) {
			version = null;
		} finally {
			if ( vfile != null ) {
				try {
					vfile.close();
				} catch (Exception e) {
				}
			}
		}
		
		return version;
	}
	public boolean isValidFormat() {
		boolean valid = false;
		File fdir = new File(fMediaPrefix);
		if ( fdir.exists() && fdir.canRead() ) {
			// count the hits of each file in list
			File[] files = fdir.listFiles();
			if ( files != null ) {
				int hits = 0;
				for(int i = 0; i < files.length; i++) {
					if ( files[i].getName().equals("setup.exe") && files[i].isFile() ) {
						hits++;
					} else if ( files[i].getName().equals("client") && files[i].isDirectory() ) {
						hits++;
					} else if ( files[i].getName().equals("version.info") && files[i].isFile() ) {
						hits++;
					}
				}
				// File names are unique within a directory, so three hits mean all three entries
				// are present and of the right kind.
				if ( hits == 3 ) {
					valid = true;
				}
			}
		}
		return valid;
	}

	public String getMediaPath() {
		return fMediaPrefix;
	}
	
}
