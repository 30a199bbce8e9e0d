package common.ddf;

import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Helper class to more easily handle the common sequence of committing a transaction and waiting for
 * end-of-transaction.
 */
public class TransactionCommitHelper {

    private static final Logger LOGGER = LoggerFactory.getLogger(TransactionCommitHelper.class);

    private static final int DEFAULT_EOT_TIMEOUT_SECS = 10;

    /**
     * Commit a transaction and wait for the end-of-transaction response from all involved cache servers.
     * The method will return after all servers have responded with end-of-transaction, or a fixed timeout
     * period has passed (ten seconds).
     *
     * @param transaction
     */
    public void commitAndWaitForEOT(Transaction transaction) {
        commitAndWaitForEOT(transaction, DEFAULT_EOT_TIMEOUT_SECS);
    }

    /**
     * Commit a transaction and wait for the end-of-transaction response from all involved cache servers.
     * The method will return after all servers have responded with end-of-transaction, or a given timeout
     * period has passed.
     *
     * @param transaction
     * @param timeoutSecs
     */
    public void commitAndWaitForEOT(Transaction transaction, int timeoutSecs) {
        // Zero permits, so tryAcquire blocks until the listener releases one.
        Semaphore endOfTransactionMutex = new Semaphore(0);
        // Set before commit so a notification that arrives during commit still releases the
        // semaphore. This replaces any listener already on the transaction.
        transaction.setEndOfTransactionListener(res -> {
            // result code 17 is an intermediate notification, not the end of the transaction
            if (res.getCode() != 17) {
                endOfTransactionMutex.release();
            }
        });
        Result r = Core.getCache().commit(transaction);
        // A failed commit is only logged; the method still waits for the listener or the timeout.
        if (r.getCode() != 0) {
            LOGGER.warn("Failed to commit data: {}", r);
        }
        try {
            // On timeout the method returns normally, so callers cannot tell it apart from
            // success.
            if (!endOfTransactionMutex.tryAcquire(timeoutSecs, TimeUnit.SECONDS)) {
                LOGGER.warn("EndOfTransaction notification not received within {} secs, " +
                        "cache might contain invalid data.", timeoutSecs);
            }
        } catch (InterruptedException e) {
            // Restores the interrupt flag for the caller.
            Thread.currentThread().interrupt();
        }
    }
}
