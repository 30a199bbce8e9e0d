package net.nornera.starter;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.net.URL;

import javax.swing.ImageIcon;

/**
 * Loads icons from the working directory if present, otherwise from the classpath.
 */
public class NStarterIconFactrory {

	/** Returns an ImageIcon, or null if the path was invalid. */
	public static ImageIcon getImageIcon(String name) {
		return getImageIcon(name, name);
	}

	/** Returns an ImageIcon, or null if the path was invalid. */
	public static ImageIcon getImageIcon(String name, String description) {
		// For example, "start16.png" and "resources/icons/start16.png" both resolve to
		// "resources/icons/start16.png".
		String filename = name.startsWith("resources/icons/") ? name : "resources/icons/" + name;
		// try filesystem first, then classpath
		try {
			File f = new File(filename);
			if (f.exists()) {
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				FileInputStream fis = new FileInputStream(f);
				byte[] buf = new byte[1024];
				int n = 0;
				// Reads the whole file into memory in 1024-byte chunks before building the icon.
				while ((n = fis.read(buf, 0, 1024)) != -1) {
					baos.write(buf, 0, n);
				}
				fis.close();
				baos.close();
				return new ImageIcon(baos.toByteArray(), description);
			} else {
				// First tries the classpath root, then a path relative to this class's package.
				URL imgURL = NStarterIconFactrory.class.getResource("/" + filename);
				if (imgURL != null) {
					return new ImageIcon(imgURL, description);
				} else {
					imgURL = NStarterIconFactrory.class.getResource(filename);
					if (imgURL == null) {
						return null;
					} else {
						return new ImageIcon(imgURL, description);
					}
				}
			}
		} catch (Exception e) {
			return null;
		}
	}
}
