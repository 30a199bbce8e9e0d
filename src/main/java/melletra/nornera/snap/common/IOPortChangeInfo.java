/*
 * Change notice of type IO_PORT_VALUE that records which port on which device changed and its new
 * value as text; the IDs stay 0 and the value null until set.
 */
package melletra.nornera.snap.common;

public class IOPortChangeInfo extends DataChangeInfo {

    private int fDeviceID;
    private int fPortID;
    private String fPortValue;

    public IOPortChangeInfo() {
        super(ChangedDataType.IO_PORT_VALUE);
    }

    public int getDeviceID() {
        return fDeviceID;
    }

    public void setDeviceID(int deviceID) {
        this.fDeviceID = deviceID;
    }

    public int getPortID() {
        return this.fPortID;
    }

    public void setPortID(int portID) {
        this.fPortID = portID;
    }

    public String getPortValue() {
        return this.fPortValue;
    }

    public void setPortValue(String portValue) {
        this.fPortValue = portValue;
    }

}
