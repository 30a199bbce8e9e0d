package melletra.nornera.snap.api;

/**
 * This class represents a server that is connected to a SNAP server that acts as 
 * a proxy. The functionality of the SNAP server can be accessed through this 
 * connected server in the client code.          
 * 
 *
 */
public class HostDescriptor {
    
    protected String fName;
    protected String fAddress;
    protected long fHostID;
    /**
     * A snapshot of the channel state taken when the object was filled; it is not checked live.
     */
    protected boolean fConnected;
    
    /**
     * Protected with no setters, so only this package or subclasses can build and fill instances.
     */
    protected HostDescriptor() { }

    /**
     * Returns the name of the SNAP server represented by this HostDescriptor instance.
     * 
     * @return the name that the connected server obtained in the registration process
     */
    public String getName() {
        return fName;
    }
    
    /**
     * Returns the address (DNS name or IP address) of the SNAP server represented by this HostDescriptor instance.
     * Since the address descriptor is freely set by the connected SNAP server at registration time, the client 
     * application should be aware of the fact that this can be a virtual address for complex setups. In normal circumstances
     * the address should identify the IP address of the server.
     * 
     * @return the virtual address of the SNAP server
     */
    public String getAddress() {
        return fAddress;
    }
    
    /**
     * Returns the unique host id assigned by the main SNAP server. This identifier is used by the SNAP client
     * application to address the functionalities of the server represented by this HostDescriptor instance.
     * 
     * @return the unique host id
     */
    public long getHostID() {
        return fHostID;
    }
    
	/**
	 * Checks whether the communication channel between the SNAP server and the connected server is open and functioning.
	 * 
	 * @return true if the channel is up, otherwise false
	 */
    public boolean isConnected() {
        return fConnected;
    }
}
