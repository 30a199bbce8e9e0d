/*
 * Holds an ordered path of host IDs as boxed Longs. New IDs are appended at the end and removeHid
 * pops from the end, so getTopHid sees the most recent entry while getTargetHid returns the first
 * one. contains does a linear scan of the path. The path serializes as a count followed by each ID
 * as a long.
 */
package common.ddf;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

public class HidPath extends Instantiable {
  private Vector fHidPath = null;

  public HidPath () {
    fHidPath = new Vector();
  }

  /**
   * Appends the other path's IDs after any already held, so copying into a non-empty path joins
   * the two rather than replacing.
   */
  public void copy (HidPath other) {
    for (int i = 0; i < other.fHidPath.size(); i++) {
        addHid(((Long)other.fHidPath.elementAt(i)).longValue());
    }
  }

  public boolean contains (long hid) {
    for (int i = 0; i < this.fHidPath.size(); i++ ) {
        if  (((Long)this.fHidPath.elementAt(i)).longValue() == hid) {
            return true;
        }
    }
    return false;
  }

  public String toString () {
    String res = "";
    for (int i = 0; i < fHidPath.size(); i++) {
      res += (i != 0 ? "-" : "") + Core.getHostNameDontLoad(((Long)fHidPath.elementAt(i)).longValue());
    }
    return res;
  }

  public void addHid (Long hid) {
    fHidPath.addElement(hid);
  }

  public void addHid(long hid) {
    fHidPath.addElement(hid);
  }

  /**
   * Returns 0 for an empty path, the same value getTopHid gives, so 0 cannot be told apart from a
   * real ID here.
   */
  public long removeHid () {
    if (fHidPath.size() > 0) {
      synchronized (fHidPath) {
        Long hid = (Long)fHidPath.elementAt(fHidPath.size() - 1);
        fHidPath.removeElementAt(fHidPath. size() - 1);
        return hid;
      }
    } else {
      return 0;
    }
  }

  public long getTopHid () {
    if (fHidPath.size() > 0) {
      return ((Long)fHidPath.elementAt(fHidPath.size() - 1)).longValue();
    } else {
      return 0;
    }
  }

  public Long getTargetHid() {
    if (fHidPath.size() > 0) {
      return (Long)fHidPath.elementAt(0);
    } else {
      return null;
    }
  }

  public void log() {
    incrLogLevel();
    if (fHidPath != null) {
      for (int i = 0; i < fHidPath.size(); i ++) {
        log("HID path(" + i + "): " + (Long)fHidPath.elementAt(i));
      }
    } else {
      log("No HID path available!");
    }
    decrLogLevel();
  }

  public void writeObject (DataOutputStream out) throws IOException {
    out.writeInt(fHidPath.size());
    for (int i = 0; i < fHidPath.size(); i++) {
      out.writeLong(((Long)fHidPath.elementAt(i)).longValue());
    }
  }

  /**
   * Appends to any existing entries without clearing them first, so read into a fresh HidPath.
   */
  public void readObject (DataInputStream in) throws IOException {
    int hidCount = in.readInt();
    for (int i = 0; i < hidCount; i++) {
      addHid(in.readLong());
    }
  }
}
