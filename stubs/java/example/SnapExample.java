package example;

import java.util.Vector;

import melletra.nornera.snap.api.EntityTreeNode;
import melletra.nornera.snap.api.FileContainer;
import melletra.nornera.snap.api.FileItem;
import melletra.nornera.snap.api.FileList;
import melletra.nornera.snap.api.SNAP;
import melletra.nornera.snap.api.ScopeItem;
import melletra.nornera.snap.api.Session;

/**
 * EXAMPLE of a host program of the SNAP API (the API's callers are not in this repository): opens
 * a session, reads the entity tree, lists and fetches a file, and closes.
 * Arguments: host[:port] user password domain scope file.
 */
public class SnapExample {

	public static void main(String[] args) throws Exception {
		Session session = SNAP.openSession(args[0], false, args[1], args[2], "NORNERA_INTERNAL", null);
		System.out.println("session " + session.getSessionID());
		Vector<EntityTreeNode> tree = session.getEntityTree(0);
		for (EntityTreeNode node : tree)
			System.out.println("entity " + node.getEntityID() + " " + node.getType() + " '" + node.getName() + "' below " + node.getParentEntityID());
		FileList files = session.getFileList(args[3], args[4]);
		for (ScopeItem scope : files.getScopeItems())
			for (FileItem file : scope.getFileItems())
				System.out.println("file " + scope.getScope() + "/" + file.getName() + " " + file.getLength() + " bytes");
		for (FileContainer fc : session.getFile(args[3], args[4], args[5]).getFileContainers())
			System.out.println("fetched " + fc.getName() + ": " + fc.getDataSize() + " bytes");
		session.close();
		System.out.println("closed");
	}
}
