package support.starter;

import common.utils.ArmsMessage;

import java.io.ByteArrayOutputStream;

/**
 * Listening interface for ARMS communicator.
 *
 */
public interface CommunicatorListener {

    /**
     * Timeout occured, the communication is aborted.
     */
    public void timeout();

    /**
     * User cancelled the communication by pressing
     * 'cancel' button in information dialog.
     */
    public void userCancelled();

    /**
     * Check if user requested to cancel the operation in progress.
     * @return true, if user requested to cancel the operation, false if not.
     */
    public boolean isUserCancelled();

    /**
     * Overrides to display the progress info.
     *
     * @param downloadStarted - time when the download was started
     * @param downloaded - how many bytes are already downloaded
     * @param fileLength - total number of bytes to download
     */
    public void refreshDownloadState( long downloadStarted, long downloaded, long fileLength );

    /**
     * Processes the received answer.
     * @param mes the answer
     * @param tempBuffer the downloaded data
     */
    public void analyzeAnswer( ArmsMessage mes, ByteArrayOutputStream tempBuffer );
}
