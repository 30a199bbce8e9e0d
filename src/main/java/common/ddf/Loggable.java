/*
 * Prefixed debug logging for compound objects. log(String) writes only when Logger.isSet(2) is
 * true, but log() always writes toString.
 */
package common.ddf;

import common.utils.Log;
import common.utils.Logger;

/** 
 * Base class for all entities
 * involved in recursive compound logging
*/
public class Loggable {

  public void log(String txt){
    if (Logger.isSet(2))
      Log.debug(getPrefix() + txt);
  }

  /**
   * Example: a DistributedData whose key is "7" gets the class name plus "-7: ".
   */
  public String getPrefix(){
  	String key = null;
  	if (this instanceof DistributedData)
      key = ((DistributedData)this).getKey();
    return Core.getPlainClassName(this) + (key != null ? "-" + key : "") + ": ";
  }
 
  public void incrLogLevel(){
  }

  public void decrLogLevel(){
  }

  public void log(){
    Log.debug(this.toString());
  }
  
}
