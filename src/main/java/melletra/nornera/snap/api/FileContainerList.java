package melletra.nornera.snap.api;

import java.util.Vector;

/**
 * Container class to represent a list of file containers. Used whenever a list of files relating
 * to one or mare items has to be transferred. 
 */
public class FileContainerList {
    // vector of individual file container objects
    private Vector<FileContainer> fFileContainers = new Vector<FileContainer>();
  
    /**
     * Accepts duplicates and keeps the order in which containers are added.
     */
    public void addFileContainer(FileContainer fc) {
        fFileContainers.addElement(fc);
    }
    
    /**
     * Returns the live vector, so changes made by the caller alter this list.
     */
    public Vector<FileContainer> getFileContainers() {
        return fFileContainers;
    }
}
