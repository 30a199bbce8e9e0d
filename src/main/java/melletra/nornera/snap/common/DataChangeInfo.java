/*
 * Base class for data change notices. It holds the ChangedDataType that tells a listener which
 * subclass it has received.
 */
package melletra.nornera.snap.common;

public class DataChangeInfo {

	ChangedDataType fChangedDataType;
	
	public DataChangeInfo(ChangedDataType type) {
		fChangedDataType = type;
	}
	
	/**
	 * @return the changedDataType
	 */
	public ChangedDataType getChangedDataType()
	{
		return fChangedDataType;
	}	
}
