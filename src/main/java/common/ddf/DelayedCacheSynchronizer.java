/*
 * A worker thread runs cache synchronization jobs one at a time, in the order they were queued.
 * addJob can be called from any thread. run takes each job from the shared queue and passes its
 * transaction, target HID and changed-data list to Core.getCache().synchronize. Jobs only run once
 * the thread has been started.
 */
package common.ddf;

import common.utils.LogToken;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DelayedCacheSynchronizer extends Thread {

    private static final Logger LOGGER = LoggerFactory.getLogger(DelayedCacheSynchronizer.class);

    private BlockingQueue<SynchronizeCacheJob> jobQueue;

    public DelayedCacheSynchronizer() {
        super();
        this.setName("DelayedCacheSynchronizer-" + LogToken.getThreadIDToken(this.getId()));
        jobQueue = new LinkedBlockingQueue<SynchronizeCacheJob>();
    }

    public void addJob(Transaction tr, long focusOnHid, DistributedList changedDataList) {
        jobQueue.add(new SynchronizeCacheJob(tr, focusOnHid, changedDataList));
        // The queue is unbounded, so these thresholds only log and never reject or block. For
        // example, 7 queued jobs give a warning and 11 give an error.
        if (jobQueue.size() > 10) {
            LOGGER.error("There are more than 10 cache synch jobs in the queue: {}", Integer.valueOf(jobQueue.size()));
        } else if (jobQueue.size() > 5) {
            LOGGER.warn("There are more than 5 cache synch jobs in the queue: {}", Integer.valueOf(jobQueue.size()));
        }
    }

    @Override
    public void run() {
        while (!isInterrupted()) {
            SynchronizeCacheJob synchJob;
            try {
                synchJob = jobQueue.take();
                try {
                    Core.getCache().synchronize(synchJob.fTransaction, synchJob.fTargetHID, synchJob.fChangedDataList);
                } catch (Exception e) {
                    LOGGER.error("Cache synchronization failed", e);
                }
            } catch (InterruptedException e) {
                // take() clears the interrupt flag when it throws, so the flag is set again here.
                // That makes isInterrupted() true and ends the loop.
                Thread.currentThread().interrupt();
            }
        }
    }

    // simple data object
    private class SynchronizeCacheJob {
        private Transaction fTransaction;
        private long fTargetHID;
        private DistributedList fChangedDataList;

        public SynchronizeCacheJob(Transaction tr, long focusOnHid, DistributedList changedDataList) {
            super();
            fTransaction = tr;
            fTargetHID = focusOnHid;
            fChangedDataList = changedDataList;
        }
    }
}
