/*
 * Carries one lock request: an optional locker transaction, a flag that picks a refresh or a new
 * lock, and a list of lock items. writeObject and readObject use the same field order, so the two
 * must change together. Routing conversion passes only to the item list.
 */
package common.ddf;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class LockDetails extends TransportData implements Routable {

  private Transaction fLockerTransaction;
 /**
  *if false, then object will be locked. 
  *if true refresh
  */
  private boolean fDoRefresh = false;
  
  /**
   * Stays null until setLockItems or the first addLockItem. In that case writeObject writes a
   * false presence flag and log reports an error.
   */
  private DistributedList fLockItems;
  
  public Transaction getLockerTransaction(){
    return fLockerTransaction;
  }
 
  public void setLockerTransaction(Transaction t){
    fLockerTransaction = t;
  }
  
  public boolean doRefresh(){
    return fDoRefresh;
  }
  
  public void setDoRefresh(boolean b){
    fDoRefresh = b;
  }
  
  public DistributedList getLockItems(){
    return fLockItems;
  }
  
  public void setLockItems(DistributedList dl){
    fLockItems = dl;
  }

  /**
   * The list is created here on first use, so callers can add items without setting a list first.
   */
  public void addLockItem(LockItem i){
    if (fLockItems == null)
      fLockItems = Core.newDistributedList();
    fLockItems.addElement(i);
  }
  
  /**
   * A false refresh flag prints as ALLOC. A null item list is appended as the text "null".
   */
  public String toString(){
    String result;
    if (fLockerTransaction != null)
      result =  "Locker transaction: " + fLockerTransaction;
    else
      result = "No locker transaction !";
    if (fDoRefresh)
      result += " REFRESH " ;
    else
      result += " ALLOC ";
    result += fLockItems;
    return result;
  }
  
  public void log(){
    super.log();
    if (fLockerTransaction != null){
      log("Locker transaction: ");
      incrLogLevel();
      fLockerTransaction.log();
      decrLogLevel();
    }
    else
      log("No locker transaction !");
    log("doRefresh: " + fDoRefresh);
    incrLogLevel();
    if (fLockItems != null)
      fLockItems.log();
    else
      log("ERROR: no items to be locked!");
    decrLogLevel();
  }

  /**
   * Wire order is: superclass fields, a presence boolean and the item list, a presence boolean and
   * the transaction, then the refresh flag. readObject reads in exactly this order.
   */
  public void writeObject(DataOutputStream out) throws IOException{
    super.writeObject(out);
    if (fLockItems != null){
      out.writeBoolean(true);
      fLockItems.writeObject(out);
    }
    else
      out.writeBoolean(false);
    if (fLockerTransaction != null){
      out.writeBoolean(true);
      fLockerTransaction.writeObject(out);
    }
    else
      out.writeBoolean(false);
    out.writeBoolean(fDoRefresh);
  }

  /**
   * When a presence flag is false, the matching field keeps whatever value it already had. The
   * transaction is built by name through Core.instantiate before it reads its own fields.
   */
  public void readObject(DataInputStream in) throws IOException{
    super.readObject(in);
    boolean hasLockList = in.readBoolean();
    if (hasLockList){
      fLockItems = Core.newDistributedList();
      fLockItems.readObject(in);
    }
    boolean hasLockerTransaction =  in.readBoolean();
    if (hasLockerTransaction){
      fLockerTransaction = (Transaction) Core.instantiate("Transaction");
      fLockerTransaction.readObject(in);
    }
    fDoRefresh = in.readBoolean();
  }
//------------------------------------------------------------------------------------
 // IMPLEMENTATION OF THE ROUTABLE INTERFACE METHODS
//------------------------------------------------------------------------------------
  public void convertToLocal(boolean ce){
    // lock tree remote HIDs are exchanged to local HIDs and remote IDs to local IDs
    if (fLockItems != null)
      fLockItems.convertToLocal(ce);
  }

  /**
   * Only the lock items are converted; the locker transaction is left unchanged.
   */
  public void convertToRemote(){
    if (fLockItems != null)
      fLockItems.convertToRemote();
  }
  
} //-- END OF CLASS LockDetails
