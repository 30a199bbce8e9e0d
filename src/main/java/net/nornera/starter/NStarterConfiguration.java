/*
 * Holds one saved connection entry: application type, name, address, credentials, window size and
 * position, and display options. The fields are package-private, so other classes in the package
 * read them directly; the comparator, for instance, reads fName. The no-argument constructor fills
 * in defaults, while the full constructor copies each argument unchanged.
 */
package net.nornera.starter;

import javax.swing.ImageIcon;

import net.nornera.starter.NStarterApplication.ApplicationType;

/**
* The class to store configuration values
* connection name, connection address, user, remember password, decoration, server (Server, Observer, LNT, NCT)
*/

public class NStarterConfiguration {

	ApplicationType fType;

	String fName;
	String fAddress;
	boolean fUseSecureConnection;
	ImageIcon fIcon;
	String fUser;
	String fPassword;
	boolean fRemember;
	/**
	 * Stays null when the no-argument constructor is used.
	 */
	String fAlternativeConfiguration;
	boolean fAlternativeNotification;
	boolean fDecoration;
	int fWidth;
	int fHeight;
	int fULX;
	int fULY;
	String fIName;
	boolean fTBCVisible;
	boolean fEBVisible;
	boolean fOMCBVisible;
	boolean fOPEnabled;
	/**
	 * Neither constructor takes this as a parameter. The full constructor leaves it at Java's
	 * default false, and the no-argument one sets false explicitly.
	 */
	boolean fClientOnServer;
	boolean fAutomaticClientDownloadEnabled;
	/**
	 * Defaults to 1 in the no-argument constructor; otherwise it is taken from the caller
	 * unchecked.
	 */
	int fReconnectCount;


	public NStarterConfiguration() {
		fType = ApplicationType.Observer;
		fName = "";
		fAddress = "";
		fUseSecureConnection = false;
		// The default icon is found by passing a mapping key through NStarterWhiteLabelingManager
		// and loading the result with NStarterIconFactrory.
		fIcon = NStarterIconFactrory.getImageIcon(NStarterWhiteLabelingManager.getMapping("STARTER_OBSERVER_ICON32"));
		fUser = "";
		fPassword	= "";
		fRemember =	true;
		fDecoration = true;
		fWidth	= 0;
		fHeight	= 0;
		fULX = 0;
		fULY = 0;
		fIName = "default";
		fTBCVisible =	true;
		fEBVisible =	true;
		fOMCBVisible = true;
		fOPEnabled = true;
		fClientOnServer = false;
		fAutomaticClientDownloadEnabled = false;
		fReconnectCount = 1;
	}

	public NStarterConfiguration(ApplicationType type, String name, String address, boolean useSecureConnection, ImageIcon icon, String usr, String psw, boolean remember, String alternativeConfiguration, boolean alternativeNotification, boolean decoration,
			int width, int height, int ulx, int uly, String iname,
				boolean tbc,
		boolean eb,
			boolean omcb,
			boolean ope,
			boolean automaticClientDownloadEnabled,
			int reconnectCount) {
		fType = type;
		fName = name;
		fAddress = address;
		fUseSecureConnection = useSecureConnection;
		fIcon = icon;
		fUser = usr;
		fPassword	= psw;
		fRemember = remember;
		fAlternativeConfiguration = alternativeConfiguration;
		fAlternativeNotification = alternativeNotification;
		fDecoration = decoration;
		fWidth	= width;
		fHeight	= height;
		fULX = ulx;
		fULY = uly;
		fIName = iname;
		fTBCVisible = tbc;
		fEBVisible = eb ;
		fOMCBVisible = omcb;
		fOPEnabled = ope;
		fAutomaticClientDownloadEnabled = automaticClientDownloadEnabled;
		fReconnectCount = reconnectCount;
	}
	
	/**
	 * Uses the same mapping as NStarterApplication.getAppID: Observer 0, LNT 1, NCT 2, anything
	 * else -1.
	 */
	public int getAppID() {
		return (fType==ApplicationType.Observer) ? 0: 
			(fType==ApplicationType.LNT) ? 1:
	    	(fType==ApplicationType.NCT) ? 2: -1;
	}

	public String getName() {
		return fName;
	}

	public String getHostAddress() {
		return fAddress;
	}
		
	public String getAlternativeConfiguration() {
		return fAlternativeConfiguration;
	}
	
	public boolean isAlternativeNotification() {
		return fAlternativeNotification;
	}
	
	public boolean isClientOnServer() {
		return fClientOnServer;
	}

	public boolean isAutomaticClientDownloadEnabled() {
		return fAutomaticClientDownloadEnabled;
	}

	public int getReconnectCount() {
		return fReconnectCount;
	}

	public String toString() {
		// Leaves the password out. For example, name "Home", user "user" and address "host" with
		// both flags true give "Configuration:: <Home> : user@host?true?true".
		return "Configuration:: <" + fName + "> : " + fUser + "@" + fAddress + "?" + fRemember + "?" + fDecoration;
	}
}
