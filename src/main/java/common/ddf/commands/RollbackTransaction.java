package common.ddf.commands;

import common.ddf.Core;
import common.ddf.Request;
import common.ddf.Transaction;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * This request will rollback the {@link #fTransaction} on the receiver side.
 *
 * @see CommitTransaction
 * @see Transaction
 */
public class RollbackTransaction extends Request {
	/**
	 * Contains the Transaction object to rollback.
	 */
	private Transaction fTransaction = null;

	/**
	 * Returns the transaction object to be rolled back on the receiver side.
	 *
	 * @return the transaction object
	 */
	public Transaction getTransaction() {
		return fTransaction;
	}

	/**
	 * Sets the transaction object to be rolled back on the receiver side.
	 *
	 * @param l
	 *            the transaction
	 */
	public void setTransaction(Transaction l) {
		fTransaction = l;
	}

	/**
	 * Log this object. Does also log the contained {@link Transaction#log()}
	 */
	@Override
	public void log() {
		super.log();
		// With no transaction, only the request itself is logged.
		if (fTransaction != null)
			fTransaction.log();
	}

	/**
	 * Serializes the command specific content of this request. In this case it
	 * writes the {@link #fTransaction} object to be rolled back on the receiver
	 * side.
	 *
	 * @param out
	 *            the output stream
	 * @throws IOException
	 */
	@Override
	public void writeObject(DataOutputStream out) throws IOException {
		super.writeObject(out);
		// The boolean flag lets a null transaction round-trip; readObject reads it right after the
		// superclass fields.
		if (fTransaction != null) {
			out.writeBoolean(true);
			fTransaction.writeObject(out);
		} else
			out.writeBoolean(false);
	}

	/**
	 * Reads the command specific content of this request. In this case it
	 * deserializes the {@link #fTransaction}.
	 *
	 * @param in
	 *            the input stream
	 * @throws IOException
	 */
	@Override
	public void readObject(DataInputStream in) throws IOException {
		super.readObject(in);
		if (in.readBoolean()) {
			// A fresh Transaction is created for each read; a false flag keeps any transaction
			// already set.
			fTransaction = (Transaction) Core.instantiate("Transaction");
			fTransaction.readObject(in);
		}
	}
}
