/*
 * Change notice tagged with the IO_DEVICE_BASE_DATA type that carries no further data of its own.
 */
package melletra.nornera.snap.common;

public class IODeviceBaseDataChangeInfo extends DataChangeInfo { 

    public IODeviceBaseDataChangeInfo() {
        super(ChangedDataType.IO_DEVICE_BASE_DATA);
    }
	
}
