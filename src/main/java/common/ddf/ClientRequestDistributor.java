/*
 * Sends a request to all hosts except one path, to all or only activated clients, or to a client
 * by user or IP.
 */
package common.ddf;

public interface ClientRequestDistributor {
	public Result sentToAllHosts(Request request, HidPath except);

	public Result sentToAllClients(Request request, boolean onlyActivated);

	public Result sentToUserClient(Request request, String userName);

	public Result sentToIPClient(Request request, String ip);
}
