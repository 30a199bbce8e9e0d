package common.ddf;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
* Base of all types of requests. 
* The request id should only be used to
* reassign a request 's response. A
* router has to preserve unchanged 
* request ids. Flags contain specific
* header options.
*/
public abstract class Request extends TransportData {
 
  /**
    * request id, unique id generated at runtime
  */
  private int fRequestID;

/**
  * session id. used to assign a request to a conversation
  */
  private int fSessionID;

  /**
   * request flags
   */
  private long fFlags;

  /**
   * No argument constructor, generates request id.
   */
  public Request(){
    // Each new request gets a fresh ID. readObject overwrites it with the sender's ID.
    fRequestID = Core.getUniqueRequestID();
  }

  /**
   * -1 when there is no data or it is not DistributedData.
   */
  public int getEntityID(){
    Instantiable data = getData();
    int eid = -1;
    if (data != null && data instanceof DistributedData)
      eid = ((DistributedData)data).getEntityID();
    return eid;
  }

  /**
   * 0 when there is no data or it is not DistributedData.
   */
  public int getClusterID(){
    Instantiable data = getData();
    int cid = 0;
    if (data != null && data instanceof DistributedData)
      cid = ((DistributedData)data).getClusterID();
    return cid;
  }
  
/**
  * execution methods not used in base class, only relevant for
  * executing entity specific requests
*/
  public Response execute(){
    // Subclasses that execute must override this. The base version only logs and returns null.
    log("FATAL: empty execute() called!");
    return null;
  }

  public Response send(Object o){
    log("ERROR: null send(Object) called!");
    return null;
  }


  public Response send(Response o){
    log("ERROR: null send(Response) called!");
    return null;
  }

  public void log(){
    super.log();
    if (fFlags != 0)
      log("Request flags: " + fFlags);
  }

  public void setRequestID(int rid){
    fRequestID = rid;
  }

  public int getRequestID(){
    return fRequestID;
  }

  public void setSessionID(int sid){
    fSessionID = sid;
  }       

  public int getSessionID(){
    return fSessionID;
  }

  public void setFlags(long flags){
    fFlags = flags;
  }       

  public long getFlags(){
    return fFlags;
  }

  public Response send(boolean silent){
    log("FATAL: null send(boolean) called!");
    return null;
  }

  /**
   * Written after the base data in this order, which readObject must follow.
   */
  public void writeObject(DataOutputStream out) throws IOException{
    super.writeObject(out);
    out.writeInt(fRequestID);
    out.writeInt(fSessionID);
    out.writeLong(fFlags);
  }

  public void readObject(DataInputStream in) throws IOException{
    super.readObject(in);
    fRequestID = in.readInt();
    fSessionID = in.readInt();
    fFlags = in.readLong();
  }
} //-- END OF CLASS REQUEST
