package common.ddf;

//------------------------------------------------------------------------------------
// INTERFACE TO IMPLEMENT BY ALL CLASSES WHICH MAY BE ROUTED
// INTERNALLY, E. G. A TRANSPORTDATA OR A CONCRETE DATA CLASS 
// FROM A DISTRIBUTEDLIST
//------------------------------------------------------------------------------------
 /**
   * Called local to canonize entity and return local mapped entity reference.
   * Can be used to convert remote refs to local references after receiving
   * an entity.
   */
public interface Routable {

  /**
   * Maps remote IDs and HIDs held by this object to local ones. The flag is passed on to nested
   * data and items.
   */
  public void convertToLocal(boolean converseIDs);

  public void convertToRemote();
  
}
