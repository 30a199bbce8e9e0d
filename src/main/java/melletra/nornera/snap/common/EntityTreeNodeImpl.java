/*
 * Writable form of EntityTreeNode. Each setter stores one value directly into a protected field of
 * the base class, so code in this package can fill a node from server data. No setter checks or
 * converts its argument.
 */
package melletra.nornera.snap.common;

import melletra.nornera.snap.api.CameraPTZCapabilities;
import melletra.nornera.snap.api.EntityTreeNode;
import melletra.nornera.snap.api.HostDescriptor;

public class EntityTreeNodeImpl extends EntityTreeNode {

	///////////////////////
	// setter functions
	public void setEntityID(int eid)
	{
		fEntityID = eid;
	}

	public void setParentEntityID(int eid)
	{
		fParentEntityID = eid;
	}

	public void setType(String type)
	{
		fType = type;
	}

	public void setName(String n)
	{
		fName = n;
	}

	public void setComment(String n)
	{
		fComment = n;
	}

	public void setHostDescriptor(HostDescriptor hd)
	{
		fHostDescriptor = hd;
	}

	public void setStatusCodes(String codes)
	{
		fStatusCodes = codes;
	}

	public void setAddress(String ip)
	{
		fAddress = ip;
	}

	public void setPTZCapabilities(CameraPTZCapabilities caps)
	{
		fPTZCapabilities = caps;
	}
}
