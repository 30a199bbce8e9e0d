/*
 * Builds a modal Swing dialog where a user picks server log archives and crash dumps. The chosen
 * files are downloaded through a SNAP session into a temporary downloads folder. The client's own
 * log files are then added, and everything is packed with a typed problem description into one
 * zip. The constructor runs initComponents, then nInit. In client-only mode nInit shows the dialog
 * at once; otherwise it opens a session on a worker thread, fills the shared fSystemBackups and
 * fFatalDumps lists, and shows the dialog from the event thread. Both table models wrap those same
 * lists, so ticking a row sets the fLogSelected flag that download reads and refreshSelectedSize
 * sums. download runs on its own thread, fills fDownloadedFiles, calls compress and deletes the
 * temporary copies, posting every change of dialog visibility to the event thread.
 */
package net.nornera.observer.gui.components.compound;

import common.ddf.Core;
import common.utils.InstallDir;
import common.utils.Log;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableColumn;

import net.nornera.client.gui.components.compound.InterraptableProgressDialog;
import net.nornera.starter.NStarterDownloadDialog;
import net.nornera.starter.NStarterOptionPane;

import melletra.nornera.snap.api.DownloadProcessListener;
import melletra.nornera.snap.api.FileItem;
import melletra.nornera.snap.api.FileList;
import melletra.nornera.snap.api.SNAP;
import melletra.nornera.snap.api.SNAPException;
import melletra.nornera.snap.api.ScopeItem;
import melletra.nornera.snap.api.Session;

public class LogSelectorDialog extends JDialog {

  private static final long serialVersionUID = 649212611959206748L;

  /**
   * Serves three roles: the directory listed for fatal dumps, the only scope accepted when
   * filtering that listing, and the scope passed when each selected dump is downloaded.
   */
  private static final String FATALDIR = "nornera/NorneRa_out/fatalDumps";
  /**
   * Default archive name; nInit puts it in the user's home directory, so the initial target is the
   * home path plus separator plus logs.zip.
   */
  private static final String fZipFileName = "logs.zip";

  /**
   * When true no SNAP session is opened and fSNAPSession stays null. The two server lists stay
   * empty, and download skips every server request and the download dialog.
   */
  protected boolean fClientLogsOnly;
  protected InstallDir fInstallDirManager;
  protected Session fSNAPSession;
  /**
   * Byte size of the server's serverlogs.zip as last reported. It is 0 until initCurrentLogs or
   * checkSize finds that entry, and it is added to the selected total only while the Current log
   * files box is ticked.
   */
  protected long fCurrentLogSize;
  /**
   * Each model holds its list by reference, so the rows shown in a table are the same objects that
   * download and refreshSelectedSize read.
   */
  protected LogFileTableModel fSystemBackupsTableModel;
  protected List<ServerLogFile> fSystemBackups;
  protected LogFileTableModel fFatalDumpsTableModel;
  protected List<ServerLogFile> fFatalDumps;
  protected String fServerVersion;
  protected InterraptableProgressDialog fProgressDialog;
  /**
   * Files that go into the zip: first each server file downloaded in this run, then the client's
   * local log files. It is cleared at the start of each download.
   */
  protected List<ServerLogFile> fDownloadedFiles;
  /**
   * Shows per-file transfer progress; its isCancelled flag is checked after each file to stop the
   * sequence.
   */
  protected NStarterDownloadDialog fDownloadDialog;
  // Language resources

  private String fCheckSizeErrorMessage;
  private String fSelectPathErrorMessage;
  protected String fDownloadErrorMessage;
  private String fProgressInitMessage;
  private String fProgressInitSecondaryMessage;
  protected String fProgressWorkingMessage;
  protected String fProgressCollectingSecondaryMessage;
  protected String fProgressCompressingMessage;
  private String fOverwriteConfirmTitle;

  /**
   * Read by the LogFileTableModel constructor into its header array, so they must be set before
   * either model is built; changing them afterwards does not rename existing headers.
   */
  protected String fSelectedColumnName;
  protected String fFileNameColumnName;
  protected String fFileSizeColumnName;

  public LogSelectorDialog(JFrame owner, String host, String user, String password, boolean useSecureConnection, InstallDir installDir, boolean clientLogsOnly) {
    this(owner, host, user, password, useSecureConnection, installDir, clientLogsOnly, null);
  }

  /**
   * In server mode this returns as soon as the worker thread starts. The selector appears later
   * from the event thread once loading succeeds; on failure only the error is shown and the
   * selector stays hidden.
   */
  public LogSelectorDialog(JFrame owner, String host, String user, String password, boolean useSecureConnection, InstallDir installDir, boolean clientLogsOnly, String serverVersion) {
    super(owner);
    fInstallDirManager = installDir;
    // Set before nInit, which blocks in the modal dialog in client-only mode.
    fServerVersion = serverVersion;
    initComponents();
    nInit(host, user, password, useSecureConnection, clientLogsOnly);
  }

  /**
   * Sets texts and empty lists, binds both tables to their models, then branches on
   * clientLogsOnly. The worker thread fills the lists before posting fireTableDataChanged, so the
   * tables are empty until loading finishes.
   */
  private void nInit(final String host, final String user, final String password, final boolean useSecureConnection, boolean clientLogsOnly) {

    fClientLogsOnly = clientLogsOnly;

    fCheckSizeErrorMessage = "Error while retreiving log file size!";
    fSelectPathErrorMessage = "Can NOT set file selection path!";
    fDownloadErrorMessage = "Error while downloading files from server!";
    fProgressInitMessage = "Communicating...";
    fProgressInitSecondaryMessage = "Collecting log info from server please stand by...";
    fProgressWorkingMessage = "Working...";
    fProgressCollectingSecondaryMessage = "Collecting log files of your client...";
    fProgressCompressingMessage = "Compressing...";
    fOverwriteConfirmTitle = "Confirm overwrite";

    fSelectedColumnName = "";
    fFileNameColumnName = "Name";
    fFileSizeColumnName = "Size [KB]";

    // Replaces the plain logs.zip set by initComponents with an absolute default; download derives
    // its temporary folder from this path's parent.
    fPath.setText(System.getProperty("user.home") + File.separator + fZipFileName);

    fDownloadDialog = new NStarterDownloadDialog(this);
    fProgressDialog = new InterraptableProgressDialog(this, null);
    fProgressDialog.setStatusMessage(fProgressInitMessage);
    fProgressDialog.setSecondaryStatusMessage(fProgressInitSecondaryMessage);

    fDownloadedFiles = new ArrayList<ServerLogFile>();
    fSystemBackups = new ArrayList<ServerLogFile>();
    fFatalDumps = new ArrayList<ServerLogFile>();

    // init system backups table
    fSystemBackupsTableModel = new LogFileTableModel(fSystemBackups);
    fSystemBackupsTable.setModel(fSystemBackupsTableModel);

    // Column 0 holds the checkbox and column 1 the file name; the size column keeps its default
    // preferred width.
    TableColumn col = fSystemBackupsTable.getColumnModel().getColumn(0);
    col.setPreferredWidth(50);
    col = fSystemBackupsTable.getColumnModel().getColumn(1);
    col.setPreferredWidth(320);

    // init fatal dumps table
    fFatalDumpsTableModel = new LogFileTableModel(fFatalDumps);
    fFatalDumpsTable.setModel(fFatalDumpsTableModel);

    col = fFatalDumpsTable.getColumnModel().getColumn(0);
    col.setPreferredWidth(50);
    col = fFatalDumpsTable.getColumnModel().getColumn(1);
    col.setPreferredWidth(320);

    // Captured for the anonymous Runnable below, where this would refer to the Runnable itself.
    final JDialog selector = this;

    // Client-only mode needs no server data. The total comes from the checkbox alone, and since
    // fCurrentLogSize is still 0 it shows 0 KBytes; the modal dialog is then shown directly.
    if (fClientLogsOnly) {
      refreshSelectedSize();
      pack();
      selector.setVisible(true);
    }
    else {
      fProgressDialog.setVisible(true);

      // Opening the session and the three server queries run off the event thread so the progress
      // dialog can repaint. Their results are stored in fields before the invokeLater block reads
      // them.
      new Thread() {
        @Override
        public void run() {
          try {
            // The session stays open after loading because download and checkSize reuse it;
            // close() leaves it open and closeSNAPSession ends it.
            fSNAPSession = SNAP.openSession(host, useSecureConnection, user, password, "NORNERA_INTERNAL", null);

            fCurrentLogSize = initCurrentLogs();

            Log.debug("Current log size: " + fCurrentLogSize);
            initSystemBackups();
            Log.debug("System backups: " + fSystemBackups.size());

            initFatalDumps();

            Log.debug("Fatal dumps: " + fFatalDumps.size());

            SwingUtilities.invokeLater(new Runnable() {
              public void run() {
                fProgressDialog.setVisible(false);

                // Shown in whole kilobytes by integer division, e.g. 1,536,000 bytes give 1500
                // KBytes.
                fCurrentLogFilesSize.setText(Long.toString(fCurrentLogSize / 1024) + " KBytes");
                fSystemBackupsTableModel.fireTableDataChanged();
                fFatalDumpsTableModel.fireTableDataChanged();
                refreshSelectedSize();

                pack();
                selector.setVisible(true);
              }
            });
          }
          catch (final Exception ex) {
            SwingUtilities.invokeLater(new Runnable() {
              public void run() {
                fProgressDialog.setVisible(false);
              }
            });
            NStarterOptionPane.showException("Initialization Error in LogSelectorDialog: ", ex);
          }
        }
      }.start();
    }
  }

  /**
   * Scans every scope and file item of the server's log-size listing. It returns the byte length
   * of the first item named serverlogs.zip, or 0 when none is listed.
   */
  protected long initCurrentLogs() throws SNAPException {

    FileList logs = fSNAPSession.getServerLogSize();

    Vector<?> scopeItems = logs.getScopeItems();

    for (Iterator<?> it = scopeItems.iterator(); it.hasNext();) {
      for (Iterator<?> f = ((ScopeItem) it.next()).getFileItems().iterator(); f.hasNext();) {
        FileItem fileItem = (FileItem) f.next();

        if (fileItem.getName().equals("serverlogs.zip"))
          return fileItem.getLength();
      }
    }

    return 0;
  }

  /**
   * Appends one unselected row to fSystemBackups for each file in scope nornera/systemBackup;
   * items under any other scope are logged and skipped. The list is appended to without being
   * cleared.
   */
  protected void initSystemBackups() throws SNAPException {

    FileList fl = fSNAPSession.getFileList("System", "nornera/systemBackup");

    Vector<?> scopeItems = fl.getScopeItems();

    for (Iterator<?> it = scopeItems.iterator(); it.hasNext();) {
      ScopeItem scopeItem = (ScopeItem) it.next();
      if (!scopeItem.getScope().equals("nornera/systemBackup")) {
        Log.debug("skipping from systemBackups: " + scopeItem.getScope());
        continue;
      }
      for (Iterator<?> f = scopeItem.getFileItems().iterator(); f.hasNext();) {
        FileItem fileItem = (FileItem) f.next();

        fSystemBackups.add(new ServerLogFile(fileItem.getName(), fileItem.getLength()));
      }

    }
  }

  /**
   * Same filtering as initSystemBackups, applied to FATALDIR and filling fFatalDumps; new rows
   * start unselected because fLogSelected defaults to false.
   */
  protected void initFatalDumps() throws SNAPException {

    FileList fl = fSNAPSession.getFileList("System", FATALDIR);

    Vector<?> scopeItems = fl.getScopeItems();

    for (Iterator<?> it = scopeItems.iterator(); it.hasNext();) {
      ScopeItem scopeItem = (ScopeItem) it.next();
      if (!scopeItem.getScope().equals(FATALDIR)) {
        Log.debug("skipping from fatalDumps: " + scopeItem.getScope());
        continue;
      }
      for (Iterator<?> f = scopeItem.getFileItems().iterator(); f.hasNext();) {
        FileItem fileItem = (FileItem) f.next();

        fFatalDumps.add(new ServerLogFile(fileItem.getName(), fileItem.getLength()));
      }

    }
  }

  /**
   * Disposes both child dialogs before this one. The SNAP session is left open.
   */
  protected void close() {
    fDownloadDialog.dispose();
    fProgressDialog.dispose();
    setVisible(false);
    dispose();
  }

  /**
   * Ends the server session opened in nInit. Any exception is swallowed, including the one raised
   * when no session exists in client-only mode.
   */
  public void closeSNAPSession() {
    try {
      fSNAPSession.close();
    }
    catch (Exception ex) {
    }
  }

  /**
   * Re-queries the server for the current serverlogs.zip size when Check size is pressed, then
   * updates the size label and the selected total. It runs on the event thread, so the dialog
   * waits for the reply. Errors, including a call without a session, are shown in an exception
   * dialog.
   */
  protected void checkSize() {

    try {

      FileList fl = fSNAPSession.getServerLogSize();

      Vector<?> scopeItems = fl.getScopeItems();

      for (Iterator<?> it = scopeItems.iterator(); it.hasNext();) {
        for (Iterator<?> f = ((ScopeItem) it.next()).getFileItems().iterator(); f.hasNext();) {
          FileItem fileItem = (FileItem) f.next();

          if (fileItem.getName().equals("serverlogs.zip")) {
            fCurrentLogSize = fileItem.getLength();
            fCurrentLogFilesSize.setText(Long.toString(fCurrentLogSize / 1024) + " KBytes");

            refreshSelectedSize();
            break;
          }
        }
      }
    }
    catch (Exception e) {
      NStarterOptionPane.showException(fCheckSizeErrorMessage, e);
    }
  }

  /**
   * Opens a save chooser preset to the current text. On approval the field gets the canonical form
   * of the chosen file; if that cannot be resolved, the old text stays and the error is logged.
   */
  protected void selectPath() {

    String path = fPath.getText().trim();
    JFileChooser chooser = new JFileChooser(path);
    chooser.setSelectedFile(new File(path));
    int option = chooser.showSaveDialog(this);
    if (option == JFileChooser.APPROVE_OPTION) {
      try {
        fPath.setText(chooser.getSelectedFile().getCanonicalPath());
      }
      catch (IOException e1) {
        Log.error(fSelectPathErrorMessage + ": " + fPath.getText(), e1);
      }
    }
  }

  /**
   * Streams one server file into outDir/name and reports progress to fDownloadDialog. It blocks
   * the calling download thread until the transfer ends. When the user cancelled it deletes the
   * partial file and returns false; otherwise it records the file in fDownloadedFiles and returns
   * true.
   */
  protected boolean downloadFile(final String message, String scope, String name, File outDir) throws Exception {
    Log.debug("Downloading: " + name + " into: " + outDir.getCanonicalPath());
    SwingUtilities.invokeLater(new Runnable() {
      public void run() {
        fDownloadDialog.setMessageAndClear(message);
      }
    });
    final long downloadStarted = System.currentTimeMillis();

    DownloadProcessListener listener = new DownloadProcessListener() {
      public void updateDownloadProcess(long currentPosition, long totalLength, int part, int parts) {
        // Integer percent of bytes received, e.g. 512 KB of 2048 KB gives 25.
        int perc = (int) ((currentPosition * 100) / totalLength); // in %
        long most = System.currentTimeMillis();
        int sec = (int) ((most - downloadStarted) / 1000);
        // Uses whole seconds elapsed; during the first second the divisor is forced to 1, so the
        // rate is just the kilobytes received.
        int speed = (int) ((currentPosition / 1024) / (sec == 0 ? 1 : sec)); // KB/s
        // Scales elapsed time by remaining over received: 1 MB of 4 MB after 10,000 ms gives 3 ×
        // 10,000 / 1,000 = 30 s. With nothing received yet it reports Integer.MAX_VALUE.
        int estimated = currentPosition == 0 ? Integer.MAX_VALUE :
            (int) ((((totalLength - currentPosition) * (most - downloadStarted)) / currentPosition) / 1000); // s
        // The part label is 1-based, e.g. part 0 of 3 shows 1 / 3; with no parts the label is
        // null.
        fDownloadDialog.setDownloadValues(perc, speed, estimated, parts > 0 ? Integer.toString(part + 1) + " / " + parts : null);
      }
    };

    FileOutputStream outputStream = null;
    File output = new File(outDir + File.separator + name);

    String outDirPath = outDir.getCanonicalPath();
    // Compares canonical paths to reject names that resolve outside outDir, such as ones
    // containing "..". The appended separator stops a sibling such as downloads2 from matching as
    // a prefix of downloads.
    if (!output.getCanonicalPath().startsWith(outDirPath + File.separator))
      throw new IOException("Invalid file name: " + name);

    try {

      // Any earlier copy is removed and missing parent folders are created, so a name containing
      // subfolders inside outDir can be written.
      if (output.exists())
        output.delete();

      File dir = new File(output.getParent());
      if (!dir.exists()) {
        dir.mkdirs();
      }

      if (!output.exists())
        output.createNewFile();

      outputStream = new FileOutputStream(output);
      fSNAPSession.getLargeFile("System", scope, name, outputStream, listener);

      Log.debug("Download of file: " + name + " finished.");
    }
    finally {
      if (outputStream != null) {
        try {
          outputStream.close();
        }
        catch (Exception ex) {
        }
      }
    }
    // Cancellation is checked only after getLargeFile returns. The cancelled file is deleted and
    // never enters fDownloadedFiles.
    if (fDownloadDialog.isCancelled()) {
      output.delete();
      return false;
    }

    fDownloadedFiles.add(new ServerLogFile(output));
    return true;
  }

  /**
   * Removes each recorded file whose path lies under outDir, then outDir itself. Deleting the
   * folder only succeeds if it is empty by then.
   */
  private void deleteDownloads(File outDir) {
    // only the copies downloaded into outDir go; the local logs stay
    for (ServerLogFile file : fDownloadedFiles)
      if (file.fFile.toPath().startsWith(outDir.toPath()))
        file.fFile.delete();

    outDir.delete();
  }

  /**
   * Runs cleanup on the event thread after a cancelled file and re-enables Download. Files
   * downloaded earlier in the same run are removed too.
   */
  private void cancelDownload(final File outDir) {
    SwingUtilities.invokeLater(new Runnable() {
      public void run() {
        deleteDownloads(outDir);
        fDownloadDialog.setVisible(false);
        fDownloadButton.setEnabled(true);
      }
    });
  }

  /**
   * Checks the target, prepares a downloads folder beside the zip, and starts a worker thread.
   * That thread fetches the selected server files, collects client logs, zips them and cleans up.
   */
  protected void download() {
    final JDialog selectorDialog = this;

    File out = new File(fPath.getText());

    // showConfirmDialog returns 0 for Yes; any other answer, including closing the prompt, aborts
    // before anything changes.
    if (out.exists() &&
        JOptionPane.showConfirmDialog(selectorDialog, fPath.getText() + " already open! Do you really want to owerwrite it?", fOverwriteConfirmTitle, JOptionPane.YES_NO_OPTION) != 0)
      return;

    // Temporary folder next to the target zip, e.g. /home/u/logs.zip gives /home/u/downloads.
    // Server files land here and are deleted after zipping.
    final File outDir = new File(out.getParent() + File.separator + "downloads");

    if (!outDir.exists())
      outDir.mkdirs();

    // Disabled for the whole run so a second click cannot start a parallel download. Each exit
    // after this point either re-enables it or closes the dialog.
    fDownloadButton.setEnabled(false);
    fDownloadedFiles.clear();

    if (!fClientLogsOnly) {
      fDownloadDialog.setMessageAndClear("Start Downloading...");
      fDownloadDialog.setVisible(true);
    }

    new Thread("LogSelectorDialog-download_thread") {
      @Override
      public void run() {

        int downloaded = 0;
        try {
          // The short-circuit keeps client-only mode away from fSNAPSession, which is null there.
          // Current logs are fetched from a scope built from the session ID.
          if (!fClientLogsOnly && fCurrentLogFiles.isSelected()) {

            if (!downloadFile("serverlogs.zip", "tmp/SNAP" + fSNAPSession.getSessionID(), "serverlogs.zip", outDir)) {
              cancelDownload(outDir);
              return;
            }

            downloaded++;
            Log.debug("Current logs downloaded.");
          }
          else {
            Log.debug("Current logs was unselected.");
          }

          // Server lists are downloaded in table order; a cancelled file ends the whole run
          // without zipping. In client-only mode both lists are empty.
          for (int i = 0; i < fSystemBackups.size(); i++) {
            if (fSystemBackups.get(i).fLogSelected) {

              if (!downloadFile(fSystemBackups.get(i).fLogName, "nornera/systemBackup", fSystemBackups.get(i).fLogName, outDir)) {
                cancelDownload(outDir);
                return;
              }

              downloaded++;
              Log.debug("System backup: " + fSystemBackups.get(i).fLogName + " downloaded.");
            }
            else
              Log.debug("System backup: " + fSystemBackups.get(i).fLogName + " logs was unselected.");
          }

          for (int i = 0; i < fFatalDumps.size(); i++) {
            if (fFatalDumps.get(i).fLogSelected) {

              if (!downloadFile(fFatalDumps.get(i).fLogName, FATALDIR, fFatalDumps.get(i).fLogName, outDir)) {
                cancelDownload(outDir);
                return;
              }

              downloaded++;
              Log.debug("Fatal dump: " + fFatalDumps.get(i).fLogName + " downloaded.");
            }
            else
              Log.debug("Fatal dump: " + fFatalDumps.get(i).fLogName + " was unselected.");
          }

          // When no server file was chosen, the user is told only client logs follow, but the run
          // still continues to the client-log step.
          if (downloaded == 0 && !fClientLogsOnly) {
            fDownloadDialog.setMessageAndClear("Nothing to save!");

            SwingUtilities.invokeLater(new Runnable() {
              public void run() {
                fDownloadDialog.setVisible(false);
                JOptionPane.showMessageDialog(selectorDialog, "Only client logs are goin to be saved!");
              }
            });
          }

          // The progress dialog replaces the download dialog for the local part, and
          // setAlwaysOnTop keeps it above the selector.
          SwingUtilities.invokeLater(new Runnable() {
            public void run() {
              fDownloadDialog.setVisible(false);
              fProgressDialog.setAlwaysOnTop(true);
              fProgressDialog.setStatusMessage(fProgressWorkingMessage);
              fProgressDialog.setSecondaryStatusMessage(fProgressCollectingSecondaryMessage);
              fProgressDialog.setVisible(true);
            }
          });

          Log.debug("Collecting client's logs from: " + fInstallDirManager.getLogRoot());

          List<File> allFiles = new ArrayList<File>();
          // Takes every file under the client log root, descending into all subfolders.
          getFilesOfDirectory(fInstallDirManager.getLogRoot(), allFiles);
          Log.debug("client logs: " + allFiles);

          Log.debug("Looking for StackDump in: " + fInstallDirManager.getInstallRoot());
          // The file name is appended directly to the install root string, with no separator added
          // here.
          File stackDump = new File(fInstallDirManager.getInstallRoot() + "StackDump.log");
          if (stackDump.exists()) {
            Log.debug("StackDump file available");
            allFiles.add(stackDump);
          }

          // If getLNTPath returns null, LNT logs are skipped; otherwise only entries whose names
          // start with log_ are taken.
          String lntPath = fInstallDirManager.getLNTPath(fServerVersion);
          Log.debug("Looking for LNT log files: " + lntPath);
          if (lntPath != null) {
            getFilesOfDirectory(lntPath, allFiles, (File dir, String name) -> {
              return name.startsWith("log_");
            });
          }

          // Client files are appended after the server downloads, each wrapped with its canonical
          // path, which becomes its entry name in the zip.
          for (int i = 0; i < allFiles.size(); i++)
            fDownloadedFiles.add(new ServerLogFile(new File(allFiles.get(i).getCanonicalPath())));

          SwingUtilities.invokeLater(new Runnable() {
            public void run() {
              fProgressDialog.setStatusMessage(fProgressCompressingMessage);
              fProgressDialog.setSecondaryStatusMessage("");
            }
          });

          Log.debug("Compressing...");
          // Runs on this worker thread; compress replaces any file already at fPath.
          compress(fDownloadedFiles);

          Log.debug("Cleaning...");
          // deleteDownloads removes only files under outDir, so the client logs added above stay
          // on disk; close then disposes all dialogs.
          SwingUtilities.invokeLater(new Runnable() {
            public void run() {
              deleteDownloads(outDir);
              fProgressDialog.setVisible(false);
              close();
            }
          });

          Log.debug("Done.");
        }
        catch (final Exception ex) {
          Log.error(fDownloadErrorMessage, ex);
          final String message = fDownloadErrorMessage + "\n" + Core.getStackTrace(ex);

          SwingUtilities.invokeLater(new Runnable() {
            public void run() {
              fDownloadDialog.setVisible(false);
              fProgressDialog.setVisible(false);
              JOptionPane.showMessageDialog(selectorDialog, message);
              fDownloadButton.setEnabled(true);
            }
          });
        }
      }
    }.start();
  }

  /**
   * Depth-first walk that adds every regular file under path to allFiles. A missing or unreadable
   * path makes listFiles return null and adds nothing.
   */
  protected static void getFilesOfDirectory(String path, List<File> allFiles) throws Exception {

    File[] files = new File(path).listFiles();

    if (files != null)
      for (File file : files) {
        if (file.isDirectory())
          getFilesOfDirectory(file.getCanonicalPath(), allFiles);
        else
          allFiles.add(file);
      }

  }

  /**
   * Filtered variant. The filter also applies to folders, so a subfolder is entered only when its
   * own name passes; with the log_ filter, for example, a folder named archive is skipped
   * entirely.
   */
  protected static void getFilesOfDirectory(String path, List<File> allFiles, FilenameFilter nameFilter) throws Exception {

    File[] files = new File(path).listFiles(nameFilter);

    if (files != null)
      for (File file : files) {
        if (file.isDirectory())
          getFilesOfDirectory(file.getCanonicalPath(), allFiles, nameFilter);
        else
          allFiles.add(file);
      }
  }

  /**
   * Writes each file as a zip entry named by its fLogPath, then a Description.txt entry holding
   * the text area's contents in UTF-8. Any existing file at fPath is deleted first. Entries must
   * come from the File constructor, because the input stream is opened on fFile.
   */
  public void compress(List<ServerLogFile> files) throws IOException {

    File zipFile = new File(fPath.getText());

    if (zipFile.exists())
      zipFile.delete();

    if (!zipFile.exists())
      zipFile.createNewFile();

    FileOutputStream zipOut = new FileOutputStream(zipFile);
    ZipOutputStream out = new ZipOutputStream(zipOut);
    try {

      for (int i = 0; i < files.size(); i++) {

        final ServerLogFile logFile = files.get(i);
        FileInputStream in = null;

        try {
          // 1 KB copy buffer, allocated anew for each file.
          byte[] buf = new byte[1024];

          // Shows the name of the file being packed; it is posted to the event thread because
          // compress runs on the download thread.
          SwingUtilities.invokeLater(new Runnable() {
            public void run() {
              fProgressDialog.setSecondaryStatusMessage(logFile.fLogName);
            }
          });

          Log.debug("Compressing: " + logFile.fLogName);

          in = new FileInputStream(logFile.fFile);
          out.putNextEntry(new ZipEntry(logFile.fLogPath));

          int len;

          try {
            while ((len = in.read(buf, 0, buf.length)) != -1)
              out.write(buf, 0, len);
          }
          catch (Exception ex) {
          }
          out.closeEntry();
        }
        finally {
          try {
            if (in != null)
              in.close();
          }
          catch (Exception ex) {
          }
        }

      }

      // Add Description
      out.putNextEntry(new ZipEntry("Description.txt"));

      out.write(fDescription.getText().getBytes("UTF-8"));

      out.closeEntry();

      Log.debug("Compressing done");
    }
    finally {
      // Closing the ZipOutputStream writes the archive's central directory; errors while closing
      // are swallowed.
      try {
        if (out != null)
          out.close();

        if (zipOut != null)
          zipOut.close();
      }
      catch (Exception ex) {
      }

    }
  }

  /**
   * Serves as one table row or one zip input. The name-and-size constructor describes a server
   * listing entry with no local file; the File constructor describes a file on disk and reads its
   * size from it.
   */
  class ServerLogFile {

    public ServerLogFile(String name, long size) {
      fLogName = name;
      fLogPath = fInstallDirManager.getLogRoot() + File.separator + name;
      fLogSize = size;
    }

    public ServerLogFile(File file) {
      fFile = file;
      fLogName = file.getName();
      try {
        // The canonical path becomes the zip entry name; if it cannot be resolved, the parent plus
        // name is used instead.
        fLogPath = file.getCanonicalPath();
      }
      catch (Exception ex) {
        fLogPath = file.getParent() + File.separator + file.getName();
      }
      fLogSize = file.length();
    }

    @Override
    public String toString() {
      return "name:" + fLogName;
    }

    /**
     * Set through column 0 of a table; false until the user ticks the row.
     */
    boolean fLogSelected;
    String fLogName;
    String fLogPath;
    long fLogSize;
    File fFile;
  }

  /**
   * Adapts a ServerLogFile list to three columns: checkbox, name and size in KB. It keeps the list
   * by reference, so rows added by the loader appear after fireTableDataChanged.
   */
  private class LogFileTableModel extends AbstractTableModel {
    private static final long serialVersionUID = -1958471264947019993L;

    public LogFileTableModel(List<ServerLogFile> data) {
      super();
      fData = data;
    }

    private Class<?>[] columnClasses = new Class[] { Boolean.class, String.class, Long.class };

    /**
     * Evaluated once, when the model is constructed, from the outer header strings at that moment.
     */
    private String[] columnNames = new String[] {
        fSelectedColumnName, fFileNameColumnName, fFileSizeColumnName
    };

    public int getRowCount() {
      return fData.size();
    }

    public int getColumnCount() {
      return columnClasses.length;
    }

    @Override
    public boolean isCellEditable(int rowIndex, int columnIndex) {
      // Only the checkbox column is editable; name and size are read-only.
      return columnIndex == 0;
    }

    public Object getValueAt(int row, int column) {

      ServerLogFile file = fData.get(row);

      switch (column) {
        case 0:
          return file.fLogSelected;
        case 1:
          return file.fLogName;
        case 2:
          // Whole KB by integer division, so any file under 1024 bytes shows 0.
          return file.fLogSize / 1024;
      }
      return null;
    }

    @Override
    public void setValueAt(Object value, int row, int col) {
      if (col == 0) {
        // Updates the shared entry so download sees the choice, then recomputes the total label.
        fData.get(row).fLogSelected = ((Boolean) value).booleanValue();
        fireTableCellUpdated(row, col);
        refreshSelectedSize();
      }
    }

    @Override
    public Class<?> getColumnClass(int c) {
      return columnClasses[c];
    }

    @Override
    public String getColumnName(int c) {
      return columnNames[c];
    }

    List<ServerLogFile> fData;
  }

  /**
   * Adds the byte sizes of all ticked backups and dumps, plus the current-log size when that box
   * is ticked, and shows the sum in KB. Example: a 2,097,152-byte backup, a 524,288-byte dump and
   * 1,048,576 bytes of current logs give 3,670,016 bytes, shown as 3584 KBytes.
   */
  protected void refreshSelectedSize() {

    long sum = 0;

    for (int i = 0; i < fSystemBackups.size(); i++) {

      ServerLogFile log = fSystemBackups.get(i);
      if (log.fLogSelected)
        sum += log.fLogSize;
    }

    for (int i = 0; i < fFatalDumps.size(); i++) {

      ServerLogFile log = fFatalDumps.get(i);
      if (log.fLogSelected)
        sum += log.fLogSize;
    }

    sum += fCurrentLogFiles.isSelected() ? fCurrentLogSize : 0;

    fTotalSize.setText(sum / 1024 + " KBytes");
  }

  /**
   * Builds the widget tree only; nInit later replaces the path text and binds the table models.
   */
  private void initComponents() {
    fInputPanel = new JPanel();
    fProblemLabel = new JLabel();
    fDescriptionScroll = new JScrollPane();
    fDescription = new JTextArea();
    fCurrentLogFiles = new JCheckBox();
    fCurrentLogPanel = new JPanel();
    fCheckSizeButton = new JButton();
    fCurrentLogFilesSize = new JLabel();
    fSystemBackupsLabelPanel = new JPanel();
    fSystemBackupsLabel = new JLabel();
    fSystemBackupsScrollPane = new JScrollPane();
    fSystemBackupsTable = new JTable();
    fFatalDumpsLabelPanel = new JPanel();
    fFatalDumpsLabel = new JLabel();
    fFatalDumpsScrollPane = new JScrollPane();
    fFatalDumpsTable = new JTable();
    fTotalSizeLabelPanel = new JPanel();
    fTotalLabel = new JLabel();
    fTotalSize = new JLabel();
    fPathLabel = new JLabel();
    fPath = new JTextField();
    fFSelectPathButton = new JButton();
    fButtonPanel = new JPanel();
    fDownloadButton = new JButton();
    fCancelButton = new JButton();
    fSpaceLabel4 = new JLabel();
    fSpaceLabel5 = new JLabel();
    fSpaceLabel6 = new JLabel();

    // ======== this ========
    setTitle("Log file download selector");
    // Window closing is routed through close() by the listener below, so the child dialogs are
    // disposed the same way as with Cancel.
    setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
    // Modal, so setVisible(true) blocks its caller until close() runs.
    setModal(true);
    setResizable(false);
    addWindowListener(new WindowAdapter() {
      public void windowClosing(WindowEvent e) {
        close();
      }
    });
    Container contentPane = getContentPane();
    contentPane.setLayout(new BorderLayout());

    // ======== fInputPanel ========
    {
      // The trailing 1.0E-4 weights on the extra last row and column take up any spare space
      // around the content.
      fInputPanel.setLayout(new GridBagLayout());
      ((GridBagLayout) fInputPanel.getLayout()).columnWidths = new int[] { 0, 0, 0, 0, 0 };
      ((GridBagLayout) fInputPanel.getLayout()).rowHeights = new int[] { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
      ((GridBagLayout) fInputPanel.getLayout()).columnWeights = new double[] { 0.0, 0.0, 0.0, 0.0, 1.0E-4 };
      ((GridBagLayout) fInputPanel.getLayout()).rowWeights = new double[] { 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 1.0E-4 };

      // ---- fProblemLabel ----
      fProblemLabel.setText("Enter your problem shortly (English preferred):");
      fInputPanel.add(fProblemLabel, new GridBagConstraints(0, 0, 4, 1, 0.0, 0.0,
          GridBagConstraints.CENTER, GridBagConstraints.BOTH,
          new Insets(0, 0, 5, 0), 0, 0));

      // ======== fDescriptionScroll ========
      {
        fDescriptionScroll.setMinimumSize(new Dimension(21, 80));

        // ---- fDescription ----
        fDescription.setRows(10);
        fDescription.setTabSize(2);
        fDescription.setMinimumSize(new Dimension(4, 80));
        fDescriptionScroll.setViewportView(fDescription);
      }
      fInputPanel.add(fDescriptionScroll, new GridBagConstraints(0, 1, 4, 1, 0.0, 0.0,
          GridBagConstraints.CENTER, GridBagConstraints.BOTH,
          new Insets(0, 0, 5, 0), 0, 0));

      // ---- fCurrentLogFiles ----
      fCurrentLogFiles.setText("Current log files");
      fCurrentLogFiles.setSelected(true);
      // Ticking or unticking current logs recomputes the selected total.
      fCurrentLogFiles.addItemListener(new ItemListener() {
        public void itemStateChanged(ItemEvent e) {
          refreshSelectedSize();
        }
      });
      fInputPanel.add(fCurrentLogFiles, new GridBagConstraints(0, 3, 1, 1, 0.0, 0.0,
          GridBagConstraints.CENTER, GridBagConstraints.BOTH,
          new Insets(0, 0, 5, 5), 0, 0));

      // ======== fCurrentLogPanel ========
      {
        fCurrentLogPanel.setLayout(new FlowLayout(FlowLayout.CENTER, 25, 5));

        // ---- fCheckSizeButton ----
        fCheckSizeButton.setText("Check size");
        fCheckSizeButton.addActionListener(new ActionListener() {
          public void actionPerformed(ActionEvent e) {
            checkSize();
          }
        });
        fCurrentLogPanel.add(fCheckSizeButton);
      }
      fInputPanel.add(fCurrentLogPanel, new GridBagConstraints(1, 3, 1, 1, 0.0, 0.0,
          GridBagConstraints.CENTER, GridBagConstraints.BOTH,
          new Insets(0, 0, 5, 5), 0, 0));

      // ---- fCurrentLogFilesSize ----
      fCurrentLogFilesSize.setHorizontalAlignment(SwingConstants.RIGHT);
      fInputPanel.add(fCurrentLogFilesSize, new GridBagConstraints(2, 3, 2, 1, 0.0, 0.0,
          GridBagConstraints.CENTER, GridBagConstraints.BOTH,
          new Insets(0, 0, 5, 0), 0, 0));

      // ======== fSystemBackupsLabelPanel ========
      {
        fSystemBackupsLabelPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));

        // ---- fSystemBackupsLabel ----
        fSystemBackupsLabel.setText("System backups:");
        fSystemBackupsLabelPanel.add(fSystemBackupsLabel);
      }
      fInputPanel.add(fSystemBackupsLabelPanel, new GridBagConstraints(0, 4, 4, 1, 0.0, 0.0,
          GridBagConstraints.CENTER, GridBagConstraints.BOTH,
          new Insets(0, 0, 5, 0), 0, 0));

      // ======== fSystemBackupsScrollPane ========
      {
        fSystemBackupsScrollPane.setPreferredSize(new Dimension(450, 100));

        // ---- fSystemBackupsTable ----
        fSystemBackupsTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        fSystemBackupsTable.setFillsViewportHeight(true);
        fSystemBackupsTable.setPreferredScrollableViewportSize(null);
        fSystemBackupsTable.setAutoResizeMode(JTable.AUTO_RESIZE_LAST_COLUMN);
        fSystemBackupsScrollPane.setViewportView(fSystemBackupsTable);
      }
      fInputPanel.add(fSystemBackupsScrollPane, new GridBagConstraints(0, 5, 4, 1, 0.0, 0.0,
          GridBagConstraints.CENTER, GridBagConstraints.BOTH,
          new Insets(0, 0, 5, 0), 0, 0));

      // ======== fFatalDumpsLabelPanel ========
      {
        fFatalDumpsLabelPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));

        // ---- fFatalDumpsLabel ----
        fFatalDumpsLabel.setText("Fatal dumps:");
        fFatalDumpsLabelPanel.add(fFatalDumpsLabel);
      }
      fInputPanel.add(fFatalDumpsLabelPanel, new GridBagConstraints(0, 6, 4, 1, 0.0, 0.0,
          GridBagConstraints.CENTER, GridBagConstraints.BOTH,
          new Insets(0, 0, 5, 0), 0, 0));

      // ======== fFatalDumpsScrollPane ========
      {
        fFatalDumpsScrollPane.setPreferredSize(new Dimension(450, 100));

        // ---- fFatalDumpsTable ----
        fFatalDumpsTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        fFatalDumpsTable.setAutoResizeMode(JTable.AUTO_RESIZE_LAST_COLUMN);
        fFatalDumpsTable.setFillsViewportHeight(true);
        fFatalDumpsTable.setPreferredScrollableViewportSize(null);
        fFatalDumpsScrollPane.setViewportView(fFatalDumpsTable);
      }
      fInputPanel.add(fFatalDumpsScrollPane, new GridBagConstraints(0, 7, 4, 1, 0.0, 0.0,
          GridBagConstraints.CENTER, GridBagConstraints.BOTH,
          new Insets(0, 0, 5, 0), 0, 0));

      // ======== fTotalSizeLabelPanel ========
      {
        fTotalSizeLabelPanel.setLayout(new GridLayout(1, 2));

        // ---- fTotalLabel ----
        fTotalLabel.setText("Total size selected to download:");
        fTotalSizeLabelPanel.add(fTotalLabel);

        // ---- fTotalSize ----
        fTotalSize.setText("0 KBytes");
        fTotalSize.setHorizontalAlignment(SwingConstants.RIGHT);
        fTotalSizeLabelPanel.add(fTotalSize);
      }
      fInputPanel.add(fTotalSizeLabelPanel, new GridBagConstraints(0, 8, 4, 1, 0.0, 0.0,
          GridBagConstraints.CENTER, GridBagConstraints.BOTH,
          new Insets(0, 0, 5, 0), 0, 0));

      // ---- fPathLabel ----
      fPathLabel.setText("Enter or select a path to save logs:");
      fInputPanel.add(fPathLabel, new GridBagConstraints(0, 9, 2, 1, 0.0, 0.0,
          GridBagConstraints.CENTER, GridBagConstraints.BOTH,
          new Insets(0, 0, 0, 5), 0, 0));

      // ---- fPath ----
      fPath.setMinimumSize(new Dimension(250, 22));
      fPath.setEditable(true);
      fPath.setColumns(20);
      fPath.setText("logs.zip");
      fInputPanel.add(fPath, new GridBagConstraints(2, 9, 1, 1, 0.0, 0.0,
          GridBagConstraints.CENTER, GridBagConstraints.BOTH,
          new Insets(0, 0, 0, 5), 0, 0));

      // ---- fFSelectPathButton ----
      fFSelectPathButton.setIcon(UIManager.getIcon("FileView.directoryIcon"));
      fFSelectPathButton.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent e) {
          selectPath();
        }
      });
      fInputPanel.add(fFSelectPathButton, new GridBagConstraints(3, 9, 1, 1, 0.0, 0.0,
          GridBagConstraints.CENTER, GridBagConstraints.BOTH,
          new Insets(0, 0, 0, 0), 0, 0));
    }
    contentPane.add(fInputPanel, BorderLayout.CENTER);

    // ======== fButtonPanel ========
    {
      fButtonPanel.setLayout(new FlowLayout(FlowLayout.CENTER, 15, 15));

      // ---- fDownloadButton ----
      fDownloadButton.setText("Download");
      // Starts the background download; the button stays disabled until that run ends.
      fDownloadButton.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent e) {
          download();
        }
      });
      fButtonPanel.add(fDownloadButton);

      // ---- fCancelButton ----
      fCancelButton.setText("Cancel");
      fCancelButton.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent e) {
          close();
        }
      });
      fButtonPanel.add(fCancelButton);
    }
    contentPane.add(fButtonPanel, BorderLayout.SOUTH);

    // ---- fSpaceLabel4 ----
    fSpaceLabel4.setPreferredSize(new Dimension(0, 50));
    contentPane.add(fSpaceLabel4, BorderLayout.NORTH);

    // ---- fSpaceLabel5 ----
    fSpaceLabel5.setPreferredSize(new Dimension(15, 0));
    contentPane.add(fSpaceLabel5, BorderLayout.WEST);

    // ---- fSpaceLabel6 ----
    fSpaceLabel6.setPreferredSize(new Dimension(15, 0));
    contentPane.add(fSpaceLabel6, BorderLayout.EAST);
    pack();
    setLocationRelativeTo(getOwner());
  }

  private JPanel fInputPanel;
  private JLabel fProblemLabel;
  private JScrollPane fDescriptionScroll;
  private JTextArea fDescription;
  /**
   * These protected widgets are used outside initComponents: the download thread reads the
   * checkbox state, the loader and checkSize set the size label, and the download paths toggle the
   * button.
   */
  protected JCheckBox fCurrentLogFiles;
  private JPanel fCurrentLogPanel;
  private JButton fCheckSizeButton;
  protected JLabel fCurrentLogFilesSize;
  private JPanel fSystemBackupsLabelPanel;
  private JLabel fSystemBackupsLabel;
  private JScrollPane fSystemBackupsScrollPane;
  private JTable fSystemBackupsTable;
  private JPanel fFatalDumpsLabelPanel;
  private JLabel fFatalDumpsLabel;
  private JScrollPane fFatalDumpsScrollPane;
  private JTable fFatalDumpsTable;
  private JPanel fTotalSizeLabelPanel;
  private JLabel fTotalLabel;
  private JLabel fTotalSize;
  private JLabel fPathLabel;
  private JTextField fPath;
  private JButton fFSelectPathButton;
  private JPanel fButtonPanel;
  protected JButton fDownloadButton;
  private JButton fCancelButton;
  private JLabel fSpaceLabel4;
  private JLabel fSpaceLabel5;
  private JLabel fSpaceLabel6;
}
