package common.ddf;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Root object of all DIST objects
 */
public abstract class Instantiable extends Loggable
{

  /**
   * Defaults to false until setServerSide is called.
   */
  private boolean fIsServerSide = false;
  private String fDataName = null;

  /**
   *
   * @return boolean  True if this object is marked as server side
   */
  public boolean isServerSide()
  {
    return fIsServerSide;
  }

  /**
   * setServerSide
   *
   * @param ss boolean [  in]
   */
  public void setServerSide(boolean ss)
  {
    fIsServerSide = ss;
  }

  /**
   * getDataName
   *
   * @return String
   */
  public String getDataName()
  {
    // Computed once and then cached. DistributedList writes this name before each element so the
    // reader can instantiate the right type.
    if (fDataName == null) {
      fDataName = Core.getPlainClassName(this);
    }
    return fDataName;
  }

  /**
   * writeObject
   *
   * @param out DataOutputStream [  in]
   */
  public abstract void writeObject(DataOutputStream out) throws IOException;

  /**
   * readObject
   *
   * @param in DataInputStream [  in]
   */
  public abstract void readObject(DataInputStream in) throws IOException;
}
