package common.ddf;

//##############################################################################
//################################ ROUTER ######################################
//##############################################################################

public abstract class RoutingService extends Loggable{
  
//------------------------------------------------------------------------
// get address of current remote host
//------------------------------------------------------------------------
  public abstract String getRemoteHostAddress(int eid);

//----------------------------------------------------
// remote server HID, which knows the remote database
//----------------------------------------------------
  public abstract long getRemoteServerHID(int eid);

//------------------------------------------------
// entity ID can differ from remote entity ID
//------------------------------------------------
  public abstract int getRemoteEID(int eid);
//---------------------------------------------------
// check if entities' db is on a remote server host
//---------------------------------------------------
  public abstract boolean isRemote(int eid);
//-------------------------------------------
// get home HID of current service 
//-------------------------------------------
  public abstract long getServerHID();

  /**
   * Address of this host, the local counterpart of getRemoteHostAddress.
   */
  public abstract String getHostAddress();

  public abstract boolean isLocalService();
   
  /**
   * Forwards the request to hostIpName. Implementations decide how timeOut, isUDPRequest and
   * useSSL apply and what is returned in place of the given response.
   */
  public abstract Response passRequestToRemoteServer(Request request, String hostIpName,
                                              Response response, int timeOut, boolean isUDPRequest, boolean useSSL);

} //-- END OF CLASS ROUTINGSERVICE
