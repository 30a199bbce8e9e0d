package common.ddf;

/**
 * Used to receive a notification when a transaction has been finished.
 */
public interface EndOfTransactionListener {

  /**
   * Callback function when a transaction has finished.
   *
   * @param result DDF results for the transaction.
   */
  void endOfTransaction(Result result);
}
