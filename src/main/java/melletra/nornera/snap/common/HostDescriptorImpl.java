/*
 * Writable HostDescriptor whose setters store the name, address, host ID and connection state
 * directly into the base class fields.
 */
package melletra.nornera.snap.common;

import melletra.nornera.snap.api.HostDescriptor;

public class HostDescriptorImpl extends HostDescriptor {

	///////////////////////
	// setter functions
	public void setName(String Name) 
	{
		fName = Name; 
	}
	
	public void setAddress(String Address)
	{ 
		fAddress = Address; 
	}
	
	public void setHostID(long hid) 
	{	
		fHostID = hid;
	}
		
	public void setConnected(boolean c) 
	{ 
		fConnected = c;	
	}
}
