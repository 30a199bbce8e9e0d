/*
 * Records one hop of a routed message: the local routing service's server HID, host address and
 * local-service flag, captured when the Hop is built, along with the current time in milliseconds
 * as its arrival stamp. The entity ID stays -1 and the transmission stamp 0 until set.
 * Serialization writes the fields in a fixed order that readObject must read back in the same
 * order.
 */
package common.ddf;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.Serializable;

public class Hop extends Instantiable implements Serializable {

  private String fHostAddress;
  private long fServerHID;
  private int fEntityID = -1;
  private boolean fIsLocalService;

  private long fArrivalStamp;
  private long fTransmissionStamp = 0;
  private int fFlags;

  /**
   * Needs Core's routing service to be available. Reading a Hop from a stream overwrites every
   * value set here, including the arrival stamp, with the sender's values.
   */
  public Hop () {
    fArrivalStamp = System.currentTimeMillis();

    fServerHID = Core.getRoutingService().getServerHID();
    fHostAddress = Core.getRoutingService().getHostAddress();
    fIsLocalService = Core.getRoutingService().isLocalService();
  }

  public void setHostAddress (String s) {
    fHostAddress = s;
  }

  public String getHostAddress () {
    return fHostAddress;
  }

  /**
   * Is this hop from a local service whose host address contains "SITE"?
   *
   * @return True if it is.
   */
  public boolean isLocalSiteServiceHop() {
    // A null host address throws here only when the hop is a local service, because the &&
    // short-circuits otherwise.
    return fIsLocalService && fHostAddress.indexOf("SITE") != -1;
  }

  public long getServerHID() {
    return fServerHID;
  }

  public void setServerHID (long hid) {
    fServerHID = hid;
  }

  public int getEntityID () {
    return fEntityID;
  }

  public void setEntityID (int eid) {
    fEntityID = eid;
  }

  public long getArrivalStamp () {
    return fArrivalStamp;
  }

  public long getTransmissionStamp () {
    return fTransmissionStamp;
  }

  public void setTransmissionStamp (long s) {
    fTransmissionStamp = s;
  }

  public int getFlags () {
    return fFlags;
  }

  public void setFlags (int f) {
    fFlags = f;
  }

  public boolean isLocalService() {
    return fIsLocalService;
  }

  /**
   * String representation of the Hop object
   *
   * @return String
   */
  public String toString() {
    return "[" + fHostAddress + (fIsLocalService ? "-LS" : "") +
        "," + Core.getHostNameDontLoad(fServerHID) +
        "," + fEntityID + "]";
  }

  public void log() {
    log(toString());
  }

  /**
   * The host address is preceded by a presence flag because writeUTF cannot write null. The flag
   * is followed by HID, entity ID, arrival, transmission, flags and the local-service flag.
   */
  public void writeObject (DataOutputStream out) throws IOException {
    if (fHostAddress != null) {
      out.writeBoolean(true);
      out.writeUTF(fHostAddress);
    } else {
      out.writeBoolean(false);
    }
    out.writeLong(fServerHID);
    out.writeInt(fEntityID);
    out.writeLong(fArrivalStamp);
    out.writeLong(fTransmissionStamp);
    out.writeInt(fFlags);
    out.writeBoolean(fIsLocalService);
  }

  public void readObject (DataInputStream in) throws IOException {
    // When the flag is false, fHostAddress is set to null.
    if (in.readBoolean()) {
      fHostAddress = in.readUTF();
    } else {
      fHostAddress = null;
    }
    fServerHID = in.readLong();
    fEntityID = in.readInt();
    fArrivalStamp = in.readLong();
    fTransmissionStamp = in.readLong();
    fFlags = in.readInt();
    fIsLocalService = in.readBoolean();
  }
}
