package melletra.nornera.snap.api;

import java.util.List;

/**
 * This class represents an IODevice. 
 * 
 *
 */
public class IODevice {

    /**
     * The DeviceID assigned by the server.
     */
	protected int fDeviceID; // the local device id assign by the server
	/**
	 * The device name.
	 */
	protected String fDeviceName; // the name of the iodevice
	/**
	 * The status id. See Constants table for a list of valid IDs.
	 */
	protected int fStatusID; // the id of the current status
	protected String fStatusText; // the text representation of the current status
	/**
	 * No constructor sets this, so it may be null.
	 */
	protected List<IOPort> fIOPortList; // the list ot io ports and its values

	/**
	 * Protected, so only this package or subclasses create devices. The port list stays null until
	 * it is set.
	 */
	protected IODevice(){
		
	}
    /**
     * Gets the id of the IO device.
     * 
     * @return the id of this IO device
     */
	public int getDeviceID()  {
		return fDeviceID;
	}
	
	 /**
     * Gets the name of the IO device.
     * 
     * @return the name of this IO device
     */
    public String getDeviceName() {
        return fDeviceName;
    }
    
    /**
     * Gets the status id. The status parameter show weather the IO device is online/functional or offline/corrupted.
     * 
     * @return the status id
     */
    public int getStatusID()  {
        return fStatusID;
    }
    
    /**
     * Gets the readable statustext equavilent.
     * 
     * @return the textual representation of the status
     */
    public String getStatusText()  {
        return fStatusText;
    }
    
    /**
     * Gets all ports. A port is a input- or outputelement with values like: "On" or "Active".
     * 
     * @return all ports
     */
    public List<IOPort> getIOPortList() {
        // Returns the list itself, not a copy.
        return fIOPortList;
    }
	
    /** 
     * {@inheritDoc}
     */
	public String toString() {
		// The port list is left out of the text.
		return "ID:"+fDeviceID+" name:"+fDeviceName+" StatusID:"+fStatusID+" StatusText:"+fStatusText;
	}

}
