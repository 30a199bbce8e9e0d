package support.starter;

import java.util.Vector;

import net.nornera.starter.NStarterConfiguration;
import net.nornera.starter.NStarterConnection;

public interface ApplicationStarter
{   /**
    *  This callback comes when the client user pushes the OK button of the dialog.
    *  The starter dialog is supposed to be ready to read the client user
    *  input after return from this indirect call.
    *
    *  @param helper     - the ARMS support helper object
    *  @param args       - arguments from command line
    *  @param config     - the ARMS configuration object
    *  @param connutils  - all the starter connection objects
    */
    void dialogHasBeenOKed(Helper helper, String[] args, NStarterConfiguration config,
                                                            Vector<NStarterConnection> connutils);

    void dialogHasBeenCancelled();
    
    boolean isLinux();
}
