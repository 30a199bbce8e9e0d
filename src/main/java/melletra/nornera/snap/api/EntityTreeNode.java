/*
 * One node of an entity tree, identified by fEntityID and linked to its parent only through
 * fParentEntityID, so a tree is rebuilt by matching IDs. Instances are filled by subclasses or
 * same-package code through the protected constructor and fields.
 */
package melletra.nornera.snap.api;

public class EntityTreeNode
{
    /**
     * Type strings for camera and group nodes. getType returns fType, which nothing here limits to
     * these values.
     */
    public static final String CAMERA_TYPE = "Camera";
    public static final String GROUP_TYPE = "Group";

    protected int fEntityID;
    protected int fParentEntityID;
    protected String fType;
    protected String fName;
    protected String fComment;
    protected HostDescriptor fHostDescriptor;
    protected String fStatusCodes;
    protected String fAddress;
    protected CameraPTZCapabilities fPTZCapabilities;

    protected EntityTreeNode()
    {
    }

    public int getEntityID()
    {
        return fEntityID;
    }

    public int getParentEntityID()
    {
        return fParentEntityID;
    }

    public String getType()
    {
        return fType;
    }

    public String getName()
    {
        return fName;
    }

    public String getComment()
    {
        return fComment;
    }

    public HostDescriptor getHostDescriptor()
    {
        return fHostDescriptor;
    }
    public String getStatusCodes()
    {
        return fStatusCodes;
    }

    public String getAddress()
    {
        return fAddress;
    }

    public CameraPTZCapabilities getPTZCapabilities()
    {
        return fPTZCapabilities;
    }
}
