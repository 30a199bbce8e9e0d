package melletra.nornera.snap.api;

/**
 * This enumeration represents the CamControl action enumeration in the PTZ plugin. 
 * 
 *
 */
public enum PTZDirection {
	
    /**
     * Valid action values, that can be used with the ptz api
     */
    UP("up"),
    DOWN("down"),
    LEFT("left"),
    RIGHT("right"),
    /**
     * Zoom print forms differ from the constant names: ZOOMIN prints "in" and ZOOMOUT prints
     * "out".
     */
    ZOOMIN("in"),
    ZOOMOUT("out"),
    NONE("none");
    
    private final String fPrintForm;
    
    private PTZDirection(String printForm) {
    	fPrintForm = printForm;
    }

	public String getStateAsString( ) {
		return fPrintForm;
	}	
}
