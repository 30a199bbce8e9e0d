/*
 * Mutable subclass of IOPort whose setters fill the inherited device ID, port ID, type and value
 * fields in place.
 */
package melletra.nornera.snap.common;

import melletra.nornera.snap.api.IOPort;

public class IOPortImpl extends IOPort {

    public void setDeviceID(int deviceID) {
        fDeviceID = deviceID;
    }

    public void setPortID(int portID) {
        fPortID = portID;
    }

    public void setPortType(String type) {
        fPortType = type;
    }

    public void setPortValue(String value) {
        fPortValue = value;
    }
}
