package common.ddf;

/** 
 * distributed data which can be locked
*/
public interface LockableData {

  /**
   * Reports whether this data is currently held by a lock.
   */
  public boolean isLocked();
  
  /**
   * set lock state
   * @return true if set was successful, false if not 
   */
  public boolean setLocked(boolean lock);
  
}
