package melletra.nornera.snap.api;

/**
 * Progress callback; the byte counts are long, while the rate and remaining seconds are int.
 */
public interface DownloadProcessListener
{
    /**
     * Updates a download process with informations about the completion status.
     *
     * @param bytesDone completed bytes
     * @param bytesTotal total bytes
     * @param bytesPerSecond average bytes per second
     * @param seconds estimated seconds to completion
     */
    void updateDownloadProcess(long bytesDone, long bytesTotal, int bytesPerSecond, int seconds);
}
