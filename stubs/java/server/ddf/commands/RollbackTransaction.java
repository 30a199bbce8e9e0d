package server.ddf.commands;

import common.ddf.Core;
import common.ddf.Response;
import common.ddf.Result;

/**
 * STAND-IN for the server program's rollback command (not in this repository): the home service
 * has written nothing yet, so dropping the transaction's changes leaves cache and tables as they
 * were.
 */
public class RollbackTransaction extends common.ddf.commands.RollbackTransaction {

	@Override
	public Response send(Response resp) {
		Result res = (Result) Core.instantiate("Result");
		resp.setResult(res);
		return resp;
	}
}
