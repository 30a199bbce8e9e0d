package applet.utils;

/**
 * STAND-IN for the client program's applet service (not in this repository). The memory logger
 * asks it whether the Java runtime can report its maximum heap, which every supported one can.
 */
public class ArmsAppletService {
	private static final ArmsAppletService fApplet = new ArmsAppletService();

	public static ArmsAppletService getArmsApplet() {
		return fApplet;
	}

	public boolean isJava14OrHigher() {
		return Runtime.version().feature() >= 2;
	}
}
