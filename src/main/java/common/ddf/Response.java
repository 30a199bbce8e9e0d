package common.ddf;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
* Response wrapper. Consists of the result
* and the request id. The request id can be 
* used to reassign a response to a request.
*/
public class Response extends TransportData{

  /**
  * request id
  */
  private int fRequestID;

  /**
  * Result of the request
  */
  private Result fResult;

  /**
  * Home id of request
  */
  private long fRequestHomeHID;

  /**
  * No-argument constructor.
  */
  public Response(){
  }

  /**
  * Constructor supplying result (embedding).
  * @param res Result.
  */
  public Response(Result res){
    fResult = res;
  }

  /**
  * Return the result.
  * @return Result. 
  */
  public Result getResult(){
    return fResult;
  }
  
  /**
  * Set the result.
  * @param r Result. 
  */
  public void setResult(Result r){
    fResult = r;
  }

  /**
  * Return the request ID. 
  * @return Request ID. 
  */
  public int getRequestID(){
    return fRequestID;
  }

  /**
  * Return the result code.
  * @return Code of embedded result.
  */
  public int getCode(){
    // A response without a result counts as OK.
    if (fResult != null)
      return fResult.getCode();
    return Result.OK;
  }

  public void setCode(int c){
    // Creates the Result on demand, so a code can be set on an empty response.
    if (fResult == null)
      fResult = (Result)(Core.instantiate("Result"));
    fResult.setCode(c);
  }

/**
  * Return the error text.
  * @return Error text of embedded result.
  */
  public String getErrorText(){
    // Gives "" only when there is no result. A Result's own text may still be null.
    if (fResult != null)
      return fResult.getErrorText();
    else return "";
  }

  public void setErrorText(String t){
    if (fResult == null)
      fResult = (Result)(Core.instantiate("Result"));
    fResult.setErrorText(t);
  }

/**
  * Set the request ID.
  * @param rid Request ID. 
  */
  public void setRequestID(int rid){
    fRequestID = rid;
  }

/**
  * Set the request home HID.
  * @param rh Home ID.
  */
  public void setRequestHomeHID(long rh){
    fRequestHomeHID = rh;
  }

  public String toString(){
    return "RESPONSE ReqID:" + fRequestID + " from " +
      Core.getHostNameDontLoad(fRequestHomeHID)  + "\n" + super.toString();
  }

  public void log(){
    log ("RID: " + fRequestID + " HID: " + fRequestHomeHID);
    if (fResult != null)
      fResult.log();
    else
      log("No result.");
    super.log();
  }

  /**
   * Wire order is base data, result presence flag and result, request ID, then request home HID.
   */
  public void writeObject(DataOutputStream out) throws IOException{
    super.writeObject(out);
    if (fResult != null){
      out.writeBoolean(true);
      fResult.writeObject(out);
    }
    else
      out.writeBoolean(false);
    out.writeInt(fRequestID);
    out.writeLong(fRequestHomeHID);
  }

  public void readObject(DataInputStream in) throws IOException{
    super.readObject(in);
    boolean hasResult = in.readBoolean();
    if (hasResult){
      // An existing Result is reused and overwritten instead of being replaced.
      if (fResult == null)
        fResult = (Result)Core.instantiate("Result");
      fResult.readObject(in);
    }
    fRequestID = in.readInt();
    fRequestHomeHID = in.readLong();
  }

} //-- END OF CLASS Response
