/*
 * A placeholder DistributedData with a fixed key, no children and a constant text form; setKey and
 * resetChildren ignore their input.
 */
package common.ddf;

import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Vector;

public class DummyObject extends DistributedData {

  public String getKey() {
    return "";
  }

  public void setKey(String key) {
  }

  public Vector getChildren() {
    return null;
  }

  public void resetChildren() {
  }

  public void writeObject(ObjectOutputStream out) {
  }

  public void readObject(ObjectInputStream in) {
  }

  public String toString() {
    return "DUMMY OBJECT";
  }

}
