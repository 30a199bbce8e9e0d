/*
 * Callbacks from DownloadLocker: lock failure, permission to start, download finished.
 */
package support.starter;

public interface DownloadLockListener
{

    public void lockFileError();

    public void canStartDownload();

    public void downloadFinished();
}
