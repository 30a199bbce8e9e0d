package melletra.nornera.snap.common;

/**
 * DataChangeListener InData parameter for the dataHasChanged() function. 
 * 
 * Provides different changed data types. Depending on the type, different data can be delivered
 * inside the InData object. 
 */
public enum ChangedDataType {
    /**
     * The enum indicates that an entity tree has changed on the server side and that a new 
     * entity tree is delivered as InData
     */ 
    ENTITY_TREE,
    /**
     * The enum indicates that base data of an I/O device has changed and
     * the InData parameter contains the reference to the new I/O device.
     */
    IO_DEVICE_BASE_DATA,
    /**
     * The enum indicates that a basic I/O value has changed and
     * the InData parameter contains the reference to the IOValue
     */
    IO_PORT_VALUE;
}
