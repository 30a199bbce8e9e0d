/*
 * Ensures the client application files are installed before the starter goes on: run calls check,
 * and isEnvOK later reports its boolean result. check creates the JAR directory, starts a
 * DownloadLocker and blocks until the locker calls back, then loops for up to two passes. Each
 * pass looks for the installed flag file, unpacks a present ObserverClient.zip, or downloads that
 * zip from the server. Every blocking step uses one shared monitor: it sets fState to 1, starts a
 * helper thread, and waits until a callback or analyzeAnswer runs kick, which sets fState to 0 and
 * notifies. Because both waits share fLock and fState, only one of them can be pending at a time.
 */
package support.starter;

import common.ddf.Core;
import common.utils.ArmsMessage;
import common.utils.FileContainer;
import common.utils.InstallDir;
import common.utils.Log;
import common.utils.UpdateLogger;
import common.utils.ZipTools;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import net.nornera.starter.NStarterOptionPane;

public class CheckApplicationEnvironment implements DownloadLockListener
{
   /**
    * Name of the archive requested from the server, and also the local file name it is saved and
    * unpacked under in the JAR path.
    */
   public static final String CLIENT_ZIP_FILE = "ObserverClient.zip";

   /**
    * Empty marker file created in the JAR path after a successful unpack; if it is present, check
    * succeeds without touching the zip.
    */
   private static final String FLAG_FILE        = "installed";

   //=================================================================================
   //=================================================================================
   //=================================================================================
   private Helper              fHelper;

   /**
    * Result of the last run; stays false until run has completed check.
    */
   private boolean             fEnvIsOK;

   /**
    * Monitor shared by check and download for their waits; fState is 1 while a wait is pending or
    * about to start and 0 once kick has fired, so a callback that arrives before the wait is not
    * lost.
    */
   private Object              fLock            = new Object();
   private int                 fState;

   /**
    * Reply stored by analyzeAnswer; download resets it to null first, so a missing reply reads as
    * a failed contact.
    */
   private ArmsMessage         fResponse;
   /**
    * Last locker callback: 1 from canStartDownload, 2 from downloadFinished, 3 from lockFileError;
    * 0 if no callback arrived before the wait ended.
    */
   private int                 fDownloadState;

   private boolean             fIsWriteLogFile;   // true, if any installation step was done

   private Communicator        fSender;

   /**
    * Payload handed over with the reply; when it is null, download reports the file as not found
    * on the server.
    */
   private ByteArrayOutputStream fDownloadedData;


   // =============================================================================================
   // =============================================================================================
   public CheckApplicationEnvironment(Helper helper)
   {  fHelper = helper;
   }

   // =============================================================================================
   // =============================================================================================
   public void run()
   {  fEnvIsOK = check();
   }

   // =============================================================================================
   // =============================================================================================
   public boolean isEnvOK()
   {  return fEnvIsOK;
   }

   // =============================================================================================
   // =============================================================================================
   private boolean isFileExists(String file)
   {  boolean exists = false;

      // Checks existence only, so a directory with the given name also counts.
      File flag = new File(file);
      if ( flag.exists() )
      {  // flag exist

         exists = true;
      }

      return exists;
   }

   // =============================================================================================
   // =============================================================================================
   private boolean check()
   {  UpdateLogger.log("CheckApplicationEnvironment.check");

      boolean zipOK  = false;
      // Pre-incremented in the loop test, so the body runs at most twice: count becomes 1, then 2,
      // and the third test (3 < 3) stops the loop.
      int count = 0;

      InstallDir idm = fHelper.getInstallDirManager();
      String path = idm.getJARPath();
      UpdateLogger.log("jarPath: " + path);
      if ( path == null )
      {  idm.handleNoHope();
      }
      else if ( ! idm.isStandardDirectory() )
      // standard directories were impossible to use
      {  fIsWriteLogFile = true;
         UpdateLogger.log("! isStandardDirectory");
         // The dialog only informs the user; installation goes on in the non-standard root it
         // names.
         NStarterOptionPane.showMessageDialog(fHelper.getStarterDialog(), "The installer has tried to install the product to a standard\n" + "place (" + System.getProperty("user.home") + File.separator + "norneraLibs)\n"
            + "but either it did not have enough permissions or found too\n"
            + "little available disk space.\n"
            + "Path of the current installation will be:\n"
            + idm.getInstallRoot());
      }

      // The directory is created before the DownloadLocker is given the path.
      File idir = new File(path);

      //
      //  check if idir exists
      //
      if ( ! idir.exists() )
      {  //
         // according to the jdk it works
         // even if one of the components
         // does not exist
         //
         idir.mkdirs();
      }

      UpdateLogger.log("Creating DownloadLocker");
      DownloadLocker dl = new DownloadLocker(this, path);

      // fState must be 1 before the locker thread starts; if its callback runs kick first, fState
      // is already 0 and the wait below is skipped instead of waiting for a notify that has
      // already happened.
      fState = 1;
      dl.start();

      UpdateLogger.log("DownloadLocker started");
      // An interrupt is swallowed, so execution continues with whatever fDownloadState holds;
      // state 0 or 1 leads on to the install loop.
      synchronized(fLock)
      {
         try
         {  if ( fState == 1 ) fLock.wait();
         }

         catch (InterruptedException e)
         {
         }
      }

      // State 3 means the locker could not remove its flag file; the run fails without touching
      // the zip, and the locker is not sent downloadFinished.
      if ( fDownloadState == 3 )
      {  fIsWriteLogFile = true;
         UpdateLogger.log("LOCKFILE_ERROR");
         NStarterOptionPane.showMessageDialog ( fHelper.getStarterDialog(),
                                     "For some security reason the following file:\n" + dl.getFlagFileName() + "\n" +
                                     "could not be removed. If you are sure that no more\n" +
                                     "installations are running parallel to this one, please\n" +
                                     "remove the above file manually and restart the installation.",
                                     "File removal error",
                                     2);
         return false; // =======>>>
      }

      else if ( fDownloadState == 2 )
      {  fIsWriteLogFile = true;
         // State 2 counts as success at once, without checking the flag file or the zip.
         UpdateLogger.log("DOWNLOAD_FINISHED");
         return true; // =======>>>>>
      }

      // Both files sit directly in the JAR path, for example path/ObserverClient.zip and
      // path/installed.
      String zipFile = path + File.separator + CLIENT_ZIP_FILE;
      String flagFile = path + File.separator + FLAG_FILE;
      UpdateLogger.log("zipFile: " + zipFile);
      UpdateLogger.log("flagFile: " + flagFile);

      // Trace for an empty directory: pass 1 finds neither file and downloads the zip; pass 2
      // finds the zip, unpacks it, creates the flag and breaks with zipOK true. A user cancel is
      // only noticed between passes.
      while ( ! fHelper.isUserCancelled() && ++count < 3 )
      {  UpdateLogger.log("count: " + count);
         if ( isFileExists(flagFile) )
         {  UpdateLogger.log("zipOK");
            zipOK = true;

            break;
         }
         UpdateLogger.log("flagFile does NOT exist");

         // A zip left over from an earlier pass or run is unpacked before any new download.
         if ( isFileExists(zipFile) )
         {  fIsWriteLogFile = true;
            UpdateLogger.log("zipFile exists");

            //
            // unzip
            //
            try
            {  UpdateLogger.log("unzip zipFile: '" + zipFile + "' path: '" + path + "'");
               // Verification runs before extraction, so a zip that fails it throws here, and the
               // whole directory is then removed below.
               ZipTools.verifyZip(zipFile);
               ZipTools.extract(path, zipFile);

               // Create flag file
               File flag = new File(flagFile);
               // The flag is created only after extraction succeeded and before the zip is
               // deleted; later runs rely on the flag alone.
               flag.createNewFile();

               // Delete zip file
               File zip = new File(zipFile);
               zip.delete();

               zipOK = true;

               break;
            }
            catch (Exception e)
            {  UpdateLogger.log("Exception: " + Core.getStackTrace(e));

               //
               // remove zip file and path
               //

               try
               {
                  // Deletes the entire JAR path, not just the zip, so a partial extraction is not
                  // mistaken for a good one; errors here are ignored.
                  removeFiles( new File( path) );
                  UpdateLogger.log("removeFiles finished on path: " + path);
               }
               catch (Exception ex)
               {
               }

               //
               // create path again
               //

               File dir = new File(path);
               // The directory is recreated so the download below can write the new zip into it.
               if ( ! dir.exists() )
               {  // Path was removed above
                  dir.mkdirs();
                  UpdateLogger.log("mkdirs on path finished: " + path);
               }
            }
         }

         // Also reached right after a failed unpack in the same pass, so a fresh zip is fetched
         // for the next pass; if this was the second pass, the zip is written but not unpacked.
         if ( ! zipOK )
         {  fIsWriteLogFile = true;
            UpdateLogger.log("!zipOK");

            // =======================================================================================
            // Download the file
            // =======================================================================================
            FileContainer fc = new FileContainer();

            fc.setFileName(CLIENT_ZIP_FILE);
            UpdateLogger.log("Downloading zipFile: " + fc.getFileName());

            // download returns null on any failure or cancel; in that case nothing is written and
            // the next pass, if any, tries again.
            byte[] buffer = download(fc);

            //
            // Write to file
            //
            if (buffer != null)
            {  try
               {  UpdateLogger.log("Creating: " + zipFile);
                  // The stream is closed in finally even when write fails; the exception is logged
                  // and the pass ends with zipOK still false.
                  FileOutputStream fos = new FileOutputStream(zipFile);
                  try
                  {  fos.write(buffer, 0, buffer.length);
                  }
                  finally
                  {  fos.close();
                  }
                  UpdateLogger.log("Created: " + zipFile + " (" + buffer.length + " bytes)");
               }
               catch (Exception e)
               {  UpdateLogger.log( "Exception: " + Core.getStackTrace(e) );
                  Log.debug("ERROR(A) during reception: " + e);
               }

            } // End if
         }
      }

      // Reached on every path that leaves the loop, whether zipOK is true or not; only the early
      // returns for states 2 and 3 skip it.
      dl.downloadFinished();

      UpdateLogger.log("check finished: " + zipOK);
      // Passes to UpdateLogger.clean whether any install step, warning or error occurred.
      UpdateLogger.clean(fIsWriteLogFile);
      return zipOK;
   }


   // =============================================================================================
   // =============================================================================================
   private byte[] download(FileContainer fc)
   {  byte[] buffer = null;
      // Same handshake as the locker wait: fState is set before the Communicator starts, so an
      // early analyzeAnswer is not missed.
      fState = 1;

      fResponse = null;

      fSender = new Communicator(fHelper, fHelper.getServerAddress(), fHelper.isUseSecureConnection(), fc.createMessage() );
      fSender.start();

      synchronized(fLock)
      {
         try
         {  if ( fState == 1 ) fLock.wait();
         }
         catch (InterruptedException e)
         {
         }
      }
      Log.debug("Download finished or interrupted");

      // A null reply after the wait means analyzeAnswer never ran; the method returns null at once
      // unless the user cancelled, in which case it falls through and also returns null.
      if ( fResponse == null )
      {  if ( ! fHelper.isUserCancelled() )
         {  Log.debug("ERROR(A) contacting host: " + fHelper.getServerAddress());
            return null; // =======>>>

         }
         else
         {  Log.debug("User cancelled");
         }
      }

      else if ( fResponse.getType() == 172 )   // file content
      {  if ( fDownloadedData != null )
         {  Log.debug("Copying content from response");

            // Only a file-content reply with a payload yields bytes; every other outcome leaves
            // buffer null.
            buffer = fDownloadedData.toByteArray();
         }
         else
         {  Log.debug("ERROR(A) file: " + CLIENT_ZIP_FILE + " was not found on server");
         }
      }

      else
      {  Log.debug("ERROR(A) wrong message came from server: " + fResponse.getTypeAsString());
         fResponse.toString();
         fResponse.toStringInternal();
      }

      return buffer;
   }

   // =============================================================================================
   // =============================================================================================
   private void removeFiles(File source) throws IOException
   {  Log.debug("removeFiles: " + source);

      //
      // If there is one directory, remove it (+ its contents also)
      //
      if ( source.isDirectory() )
      {  File[] files = source.listFiles();
         // Children are deleted first because File.delete fails on a non-empty directory.
         for(int i = 0; i < files.length; i++)
         {  removeFiles(files[i]);
         }
         source.delete();
      }

      //
      // Otherwise just remove file
      //
      else
      {  source.delete();
      }
   }

   // =============================================================================================
   // =============================================================================================
   public void analyzeAnswer(ArmsMessage mes, ByteArrayOutputStream buffer)
   {  fResponse = mes;
      // Both fields are stored before kick, so the waiting thread reads them after it wakes and
      // takes fLock again.
      fDownloadedData = buffer;

      kick();
   }

   // =============================================================================================
   // =============================================================================================
   private void kick()
   {
      synchronized(fLock)
      {  fState = 0;
         // A single notify is enough because at most one wait is pending.
         fLock.notify();
      }
   }

   // =============================================================================================
   // =============================================================================================
   @Override
   public void canStartDownload()
   {  fDownloadState = 1;
      // Each locker callback records its state and then releases the locker wait in check.
      kick();
   }

   // =============================================================================================
   // =============================================================================================
   @Override
   public void downloadFinished()
   {  fDownloadState = 2;
      kick();
   }

   // =============================================================================================
   // =============================================================================================
   @Override
   public void lockFileError()
   {  fDownloadState = 3;
      kick();
   }

   // =============================================================================================
   // =============================================================================================
}
