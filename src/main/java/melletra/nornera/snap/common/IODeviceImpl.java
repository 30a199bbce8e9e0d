/*
 * Mutable subclass of IODevice whose setters write straight into the inherited fields, so code
 * building a device can fill in its ID, name, status and port list step by step.
 */
package melletra.nornera.snap.common;

import java.util.List;

import melletra.nornera.snap.api.IODevice;
import melletra.nornera.snap.api.IOPort;

public class IODeviceImpl extends IODevice {

    public void setDeviceID(int deviceID) {
        fDeviceID = deviceID;
    }

    public void setDeviceName(String name) {
        fDeviceName = name;
    }

    public void setStatusID(int statusID) {
        fStatusID = statusID;
    }

    public void setStatusText(String text) {
        fStatusText = text;
    }

    public void setIOPortList(List<IOPort> ports) {
        fIOPortList = ports;
    }

}
