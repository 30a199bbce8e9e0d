/*
 * Holds how one launchable application entry is displayed, with its type, name, font, colour, icon
 * and number. It also maps the type to a numeric id and a label.
 */
package net.nornera.starter;

import java.awt.Color;
import java.awt.Font;

import javax.swing.ImageIcon;

/**
 * The class to store application values (Server, Observer, LNT and NCT)
 */

public class NStarterApplication {
	public enum ApplicationType {
		Server, Observer, LNT, NCT
	}

	ApplicationType fType;
	String fName;
	Font fFont;
	Color fForeground;
	ImageIcon fIcon;
	int fAppNum;

	public NStarterApplication(ApplicationType type, String name, Font font, Color foreground, ImageIcon icon, int appNum) {
		fType = type;
		fName = name;
		fFont = font;
		fForeground = foreground;
		fIcon = icon;
		fAppNum = appNum;
	}
	
	/**
	 * Observer gives 0, LNT 1 and NCT 2. Server, or a null type, gives -1.
	 */
	public int getAppID() {
		return (fType==ApplicationType.Observer) ? 0: 
			(fType==ApplicationType.LNT) ? 1:
	    	(fType==ApplicationType.NCT) ? 2: -1;
	}

	/**
	 * Returns each type's own name, for example LNT gives "LNT". "Unknown" is returned only when
	 * fType is null.
	 */
	public String toString() {
		return	(fType==ApplicationType.Server) ? "Server": 
		(fType==ApplicationType.Observer) ? "Observer": 
	       	(fType==ApplicationType.LNT) ? "LNT":
	       	(fType==ApplicationType.NCT) ? "NCT": "Unknown";
	}
}
