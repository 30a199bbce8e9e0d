package melletra.nornera.snap.api;

/**
 * The representation of an IOPort.
 * 
 *
 */
public class IOPort {

    /**
     * The id of the parent device.
     */
    protected int fDeviceID; 
    /**
     * The id of this IOPort.
     */
    protected int fPortID;
    /**
     * The type as string or uppercase single letter [IO]:
     * <ul>
     * <li> IN, i, or I - Input </li>
     * <li> OUT, o, or O - Output </li>
     * </ul>
     */
    protected String fPortType;// the IN=i// or OUT=o type
    /**
     * The readable value of this port.
     */
    protected String fPortValue; // the value of the port in humen readable string form like "ON" or "OFF"

    /**
     * Protected, so only this package or subclasses create ports.
     */
    protected IOPort(){
        
    }
    
    /**
     * Returns the id of the parent device.
     * @return the id of the parent device
     */
	public int getDeviceID()  {
		return fDeviceID;
	}
	/**
	 * Returns the id of this IOPort.
	 * @return the id of this IOPort
	 */
	public int getPortID()  {
		return fPortID;
	}
	/**
	 * Returns the type as string or uppercase single letter [IO]:
	 * <ul>
	 * 	<li> IN, i, or I - Input </li>
	 * 	<li> OUT, o, or O - Output </li>
	 * </ul>
	 * 
	 * @return The type of this io port.
	 */
	public String getPortType()  {
		// Each direction has three spellings, so comparisons must accept all of them.
		return fPortType;
	}
    /**
     * The readable value of this port.
     * @return The value of this port
     */
    public String getPortValue()  {
        return fPortValue;
    }
	
    /**
     * {@inheritDoc}
     */
	public String toString() {
		return "DeviceID:"+fDeviceID+" PortID:"+fPortID+" PortType:"+fPortType+" PortValue:"+fPortValue;
	}

}
