package common.ddf;

import common.cache.EntityList;
import common.cache.EntityTopologyList;
import common.cache.ExternalDeviceList;
import common.cache.IODeviceList;
import common.data.IDType;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/** 
 * A single element of a LockTree. Stores a lock key specification
 * that is the "specimen" of an object to be locked, 
 * plus its locking parameters and the result of the lock.
 * Uses more locking parameters defined in LockDetails, which is the root
 * of a LockTree
*/
public class LockItem extends Instantiable implements Routable{
  
/**
*  prototype object for a lock, specimen for locking
*/
  private DistributedData fLockKeyData;
/**
  * information about the lock, informs about request type
  * and affected entities and lists 
*/
  private int fFlags;
/**
 * result of the locking
*/
  private boolean fLockSucceeded;
/**
 * in case of lock failure, list element id is the next in the
 * LockList to try locking.
*/
  private int fNextID;
/**
 * in case of lock failure, HID is the home HID of fNextID
*/
  private long fHomeHID;

  public DistributedData getLockKeyData(){
    return fLockKeyData;
  }
 
  public void setLockKeyData(DistributedData d){
    fLockKeyData = d;
  }
 
  public int getFlags(){
    return fFlags;
  }

  public void setFlags(int f){
    fFlags = f;
  }

  public boolean getLockSucceeded(){
    return fLockSucceeded;
  }
 
  public void setLockSucceeded(boolean b){
    fLockSucceeded = b;
  }
 
  public int getNextID(){
    return fNextID;
  }
 
  public void setNextID(int f){
    fNextID = f;
  }
 
  public long getHomeHID(){
    return fHomeHID;
  }
 
  public void setHomeHID(long h){
    fHomeHID = h;
  }
  
   /**
    * A missing key is only logged and does not appear in the returned text.
    */
   public String toString(){
    String result = "LOCKI: ";
    if (fLockKeyData != null)
        result += fLockKeyData.getDataName() + " Key:" + fLockKeyData.getKey();
    else
      log("ERROR: NO LOCK KEY DATA!");
    if (fLockSucceeded)
      result += " SUCC";
    else
      result += " FAILED";
    result += " NextID:" + fNextID;
    result += " H:" + Core.getHostNameDontLoad(fHomeHID);
    return result;
  }

  public void log(){
    log("Object to be locked: ");
    incrLogLevel();
    if (fLockKeyData != null)
      log("Name: " + fLockKeyData.getDataName() + " Key: " + fLockKeyData.getKey());
    else
      log("ERROR: NO LOCK KEY DATA !!!!!!!!!");
    log("Flags: " + fFlags);
    log("Succeeded: " + fLockSucceeded);
    log("NextID: " + fNextID);
    log("H: " + fHomeHID);
    decrLogLevel();
  }
/**
  *
  * OVERRIDDEN FROM INSTANTIABLE.
  *
  */
  public void writeObject(DataOutputStream out) throws IOException{
    // The data name goes first so readObject can instantiate the matching class by name before
    // reading its fields.
    if (fLockKeyData != null){
      out.writeBoolean(true);
      out.writeUTF(fLockKeyData.getDataName());
      // Makes the key data carry only its key. The flag stays set on this object after the write.
      fLockKeyData.setTransportKeyOnly(true);
      fLockKeyData.writeObject(out);
    }
    else
      out.writeBoolean(false);
    out.writeInt(fFlags);
    out.writeBoolean(fLockSucceeded);
    out.writeInt(fNextID);
    out.writeLong(fHomeHID);
  }
/**
  *
  * OVERRIDDEN FROM INSTANTIABLE.
  *
  */
  public void readObject(DataInputStream in) throws IOException{
    // Must mirror writeObject: presence flag, data name, key data, then flags, result, next ID and
    // home HID.
    boolean hasFilterData = in.readBoolean();
    if (hasFilterData){
      String filterKeyDataName = in.readUTF();
      fLockKeyData = (DistributedData) Core.instantiate(filterKeyDataName);
      fLockKeyData.readObject(in);
    }
    fFlags = in.readInt();
    fLockSucceeded = in.readBoolean();
    fNextID = in.readInt();
    fHomeHID = in.readLong();
  }
//------------------------------------------------------------------------------------
 // IMPLEMENTATION OF THE ROUTABLE INTERFACE METHODS
//------------------------------------------------------------------------------------
  public void convertToLocal(boolean ce){
    log("LI convertToLocal called, fNextID: " + fNextID);
    // Without key data nothing is converted, including fNextID.
    if (fLockKeyData != null){
      fLockKeyData.convertToLocal(ce);
      // in case of entity lock target next id is the remote entity ID
      // and must be mapped to local. If the key locks deeper in the
      // remote tree the object tree (nextID is per LI not per LD !) the next id 
      // is the remote id of the top findable object and must be mapped
      if ((!((Object) fLockKeyData instanceof EntityList) &&
          !(fLockKeyData instanceof EntityTopologyList)) ||
          fNextID <= 0)
      {
        // device IDs are mapped with their own ID type
        if (fLockKeyData instanceof IODeviceList &&
             fNextID > 0){
          // A positive next ID of an IODeviceList or ExternalDeviceList is mapped with its own ID
          // type under the home HID. Other lists and next IDs of zero or less stay unchanged.
          fNextID = Core.getCache().mapRemoteIDToLocalID(IDType.IO_DEVICE_ID, getHomeHID(), fNextID, ce);
          log("LI MAPPED fNextID: " + fNextID + " for IODeviceList");
        }
        else if ((Object) fLockKeyData instanceof ExternalDeviceList &&
                 fNextID > 0){
          fNextID = Core.getCache().mapRemoteIDToLocalID(IDType.EXTERNAL_DEVICE_ID, getHomeHID(), fNextID, ce);
          log("LI MAPPED fNextID: " + fNextID + " for ExternalDeviceList");
        }
      }
      else {
        // Reached only for EntityList or EntityTopologyList with a positive next ID, which is
        // mapped under the home HID.
        fNextID = Core.getCache().mapRemoteToLocal(getHomeHID(), fNextID, ce); 
        log("LI MAPPED fNextID: " + fNextID);
      }
    }
  }

  /**
   * Only the key data is converted. fNextID and fHomeHID keep their values.
   */
  public void convertToRemote(){
    if (fLockKeyData != null)
      fLockKeyData.convertToRemote();
  }

} //-- END OF CLASS LockItem
