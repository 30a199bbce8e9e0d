package common.ddf;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
* Transport entity containing a return code and optionally
* an error message.
*/
public class Result extends Instantiable {

  /**
   * Result code
   */
  private int fCode = 0;
  
  /**
   * Error message
   */
  private String fErrorText = null;

/**
  * Optional additional information.
  */
  private Instantiable fDetails;

/**
  * Static constants for the predefined result codes.
  */
  public static final int OK = 0;
  /**
   * Each new code needs a name at the same index in fCodeNames.
   */
  public static final int NO_RECORD_FOUND=1;
  public static final int SQL_ERROR = 2;
  public static final int VERSION_MISMATCH = 3;
  public static final int NO_ENTITY_SPECIFIC_REQUEST = 4;
  public static final int EXCHANGE_FOR_LOCAL_ENTITY = 5;
  public static final int MESSANGER_EXCEPTION = 6;
  public static final int INSTANTIATION_ERROR = 7;
  public static final int OBJECT_IO_ERROR = 8;
  public static final int OBJECT_NOT_FOUND = 9;
  public static final int OBJECT_TYPE_ERROR = 10;
  public static final int ILLEGAL_OPERATION = 11;
  public static final int TRANSACTION_ERROR = 12;
  public static final int LOCK_PROBLEM = 13;
  public static final int REMOTE_HOST_UNREACABLE = 14;
  public static final int REMOTE_HOST_ACCESS_VIOLATION = 15;
  public static final int REMOTE_HOST_COMMUNICATION_ERROR = 16;
  public static final int TRANSACTION_ROLLED_BACK = 17;
  

/**
 * Indexed by code, so entries must follow the constants 0 to 17. toString and log throw for any
 * code outside that range.
 */
private static final String[] fCodeNames = {"OK",
                                      "NO RECORD FOUND",
                                      "SQL ERROR",
                                      "VERSION MISMATCH",
                                      "NO ENTITY SPECIFIC REQUEST",
                                      "EXCHANGE FOR LOCAL ENTITY",
                                      "MESSANGER EXCEPTION",
                                      "INSTANTIATION ERROR",
                                      "OBJECT IO ERROR",
                                      "OBJECT NOT FOUND",
                                      "OBJECT TYPE_ERROR",
                                      "ILLEGAL OPERATION",
                                      "TRANSACTION ERROR",
                                      "LOCK PROBLEM",
                                      "REMOTE HOST UNREACABLE",
                                      "REMOTE HOST ACCESS VIOLATION",
                                      "REMOTE HOST COMMUNICATION ERROR",
                                      "TRANSACTION_ROLLED_BACK"};

/**
  * Test for success.
  * @return True if success.
  */
  public boolean isOK(){
    return fCode == OK;
  }

/**
  * Return the result code.
  * @return Result code.
  */
  public int getCode(){
    return fCode;
  }

/**
  * Set the result code.
  * @param c Result code.
  */
  public void setCode(int c){
    fCode = c;
  }

/**
  * Return the error text.
  * @return Error text.
  */
  public String getErrorText(){
    return fErrorText;
  }

/**
  * Set the Error text.
  * @param t Error text.
  */
  public void setErrorText(String t){
    fErrorText = t;
  }

/**
  * Return the details. Are returned 
  * by reference.
  * @return Instantiable details.
  */
  public Instantiable getDetails(){
    return fDetails;
  }

/**
  * Set the details.
  * @param d details object.
  */
  public void setDetails(Instantiable d){
    fDetails = d;
  }

  public String toString(){
    return fCodeNames[fCode] + (fErrorText != null ? ": " + fErrorText : "");
  }

  /**
   * Only the code and error text are written. fDetails does not travel with the result.
   */
  public void writeObject(DataOutputStream out) throws IOException{
    out.writeInt(fCode);
    if (fErrorText != null){
      out.writeBoolean(true);
      out.writeUTF(fErrorText);
    }
    else
      out.writeBoolean(false);
  }

  /**
   * The text is read only when its flag is set. Otherwise the previous value stays.
   */
  public void readObject(DataInputStream in) throws IOException{
    fCode = in.readInt();
    if (in.readBoolean())
      fErrorText = in.readUTF(); 
  }

  public void log(){
    log(fCodeNames[fCode]);
    if (fErrorText != null)
      log(fErrorText);
    if (fDetails != null){
      log("Details:");
      incrLogLevel();
      fDetails.log();
      decrLogLevel();
    }
  }
  
} //-- END OF CLASS Result
