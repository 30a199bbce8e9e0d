package common.utils;

/**
 * Names of the CONTROL and SLAVE_CONTROL commands, indexed by command code, for message logs.
 * The commands themselves are the server program's; here each code is named by its number.
 */
public class ARMS {
	public static final String[] fCONTROL = names("CONTROL_", 64);
	public static final String[] fSLAVE_CONTROL = names("SLAVE_CONTROL_", 64);

	static String[] names(String prefix, int count) {
		String[] names = new String[count];
		for (int i = 0; i < count; i++) {
			names[i] = prefix + i;
		}
		return names;
	}
}
