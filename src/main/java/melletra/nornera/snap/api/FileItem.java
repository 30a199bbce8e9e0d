package melletra.nornera.snap.api;

/**
 * 
 * This class represents an item in the SNAP client/server file transfer protocol. This class but does not
 * contain the file data itself, only the server side file item properties. It is returned by the
 * <code>getFileLength</code> and <code>getFileList</code> client operations.
 * 
 *
 */
public class FileItem {
    private String fName;
    private long fLength;
    private String fType;
    private String fScope;
    private String fDomain;

    /**
     * With this constructor, domain and scope stay null.
     */
    public FileItem(String name, long len, String type) {
        fName  = name;
        fLength  = len;
        fType = type;
    }

    /**
     * Adds the domain and scope to the name, length and type fields.
     */
    public FileItem(String domain, String scope, String name, long len, String type) {
        this(name, len, type);
        fDomain = domain;
        fScope = scope;
    }

    public String getName() {
        return fName;
    }

    /**
     * The length is a long, so it holds sizes beyond the int range.
     */
    public long getLength() {
        return fLength;
    }

    public String getType() {
        return fType;
    }

    public String getDomain() {
        return fDomain;
    }

    public String getScope() {
        return fScope;
    }
}
