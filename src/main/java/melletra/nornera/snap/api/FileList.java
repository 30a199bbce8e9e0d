package melletra.nornera.snap.api;

import java.util.Vector;

/**
 * Container class to represent a list of files.
 * 
 * The files are organized so that a domain may contain several scopes, and a scope may contain several file items.
 * This organization is represented by means of the <code>ScopeItem</code> object. 
 * 
 * A <code>FileList</code> object is returned by the  getFileList method.
 *
 */
public class FileList {
    // vector of individual scope objects
    protected Vector<ScopeItem> fScopeItems = new Vector<ScopeItem>();
  
    /**
     * Accepts duplicates and keeps the order in which scopes are added.
     */
    public void addScopeItem(ScopeItem si) {
        fScopeItems.addElement(si);
    }
    
    /**
     * Gets the scope items in the file list. One <code>ScopeItem</code> instance represents one scope
     * item that contains files belonging to that category.
     *  
     * @return a vector to hold the returned ScopeItems
     */
    public Vector<ScopeItem> getScopeItems() {
        // Returns the live vector, so changes made by the caller alter this list.
        return fScopeItems;
    }
    
    /**
     * Returns the instance of <code>ScopeItem</code> describing a scope with the specified name.
     * 
     * @param scopeName The name of the scope 
     * @return <code>ScopeItem</code> if a scope with the given name exists, <code>null</code> otherwise
     */
    public ScopeItem getScopeItem(String scopeName) {
        // Returns the first match in insertion order. A null scopeName never matches by the equals
        // contract, so the result is then null.
        for (ScopeItem si : fScopeItems) {
            if (si.getScope().equals(scopeName))
                return si;
        }
        return null;
    }
}
