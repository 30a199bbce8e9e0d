package melletra.nornera.snap.api;

/**
 * Class, describing which details should be included into
 * <code>HostDescriptor</code>.
 */
 
 
public enum RequestedDetails{
	/** Includes host's IP address in <code>HostDescriptor</code>. */
	IP_ADDRESS(1),
	/** Includes host's NPR status codes in <code>HostDescriptor</code>. */
	STATUS_CODES(2),
	/** Includes host's PTZ model and position in <code>HostDescriptor</code>. */
	PTZ_DETAILS(3);
	
	/**
	 * IDs are fixed, not taken from ordinal(); they currently equal ordinal()+1, which stops
	 * holding if the constants are reordered.
	 */
	private int fID;
	
	private RequestedDetails(int id) {
		fID = id;
	}
	
	public int getID() {
		return fID;
	}
}
