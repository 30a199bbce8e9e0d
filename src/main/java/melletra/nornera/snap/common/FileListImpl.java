/*
 * Adds files to a FileList grouped by scope. A ScopeItem is created the first time a scope is
 * seen, and the domain of that first file names the group.
 */
package melletra.nornera.snap.common;

import melletra.nornera.snap.api.FileItem;
import melletra.nornera.snap.api.FileList;
import melletra.nornera.snap.api.ScopeItem;

public class FileListImpl extends FileList {

	public void addFile(String domain, String scope, String name,long length, String type)
	{
		if (getScopeItem(scope) == null)
			fScopeItems.add(new ScopeItem(domain, scope));

		ScopeItem si = getScopeItem(scope); 
		si.addFileItem(new FileItem(domain, scope, name, length, type));
	}
}
