/*
 * Wraps a single name string as an Instantiable that logs itself with a "DName: " prefix and is
 * sent over the wire as exactly one UTF string.
 */
package common.ddf;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class DistributedName extends Instantiable {
  private String fName;

  public DistributedName() {
  }

  public void setName(String value) {
    this.fName = value;
  }

  public String getName() {
    return fName;
  }

  public String toString() {
    return "DName: " + fName;
  }

  public void log() {
    log(toString());
  }

  /**
   * writeUTF throws on a null name, so set a name before writing.
   */
  public void writeObject(DataOutputStream out) throws IOException {
    out.writeUTF(fName);
  }

  public void readObject(DataInputStream in) throws IOException {
    fName = in.readUTF();
  }
}
