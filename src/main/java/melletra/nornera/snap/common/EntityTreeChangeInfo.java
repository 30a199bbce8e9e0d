package melletra.nornera.snap.common;

/**
 * ENTITY_TREE change; the root entity ID is 0 if the server omits it.
 */
public class EntityTreeChangeInfo extends DataChangeInfo
{
	private int fRootEntityID;
	
	public EntityTreeChangeInfo()
	{
		super(ChangedDataType.ENTITY_TREE);
	}
	
	/**
	 * @return the rootEntityID
	 */
	public int getRootEntityID()
	{
		return fRootEntityID;
	}
	
	/**
	 * @param rootEntityID the rootEntityID to set
	 */
	public void setRootEntityID(int rootEntityID)
	{
		fRootEntityID = rootEntityID;
	}	
}
