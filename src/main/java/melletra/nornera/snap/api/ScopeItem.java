/*
 * Groups FileItem entries under a domain and scope fixed at construction; addFileItem appends to a
 * list that starts empty and keeps call order.
 */
package melletra.nornera.snap.api;

import java.util.Vector;

public class ScopeItem {
    private String fDomain = null;
    private String fScope = null;

    private Vector<FileItem> fFileItems = null;

    public ScopeItem(String domain, String scope) {
        fDomain = domain;
        fScope = scope;
        fFileItems = new Vector<FileItem>();
    }

    public void addFileItem(FileItem fi) {
        fFileItems.addElement(fi);
    }

    /**
     * Returns the internal list itself rather than a copy.
     */
    public Vector<FileItem> getFileItems() {
        return fFileItems;
    }

    public String getDomain() {
        return fDomain;
    }

    public String getScope() {
        return fScope;
    }
}
