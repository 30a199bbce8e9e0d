/*
 * Checks whether the server offers a starter newer than version 2.103 and, if so, downloads it as
 * new_starter.jar and asks the user to restart. check first asks the server for its starter
 * version through getVersionInfo; if no valid answer comes, it shows an error and calls
 * StarterExitHandler.exit. When the server version is newer, it takes a DownloadLocker on the JAR
 * path, and fetches starter.jar only when the locker reports neither an error nor a finished
 * download. Blocking works as in the application check: each step sets fState to 1, starts a
 * thread, and waits on fLock until a locker callback or analyzeAnswer calls kick. The outcome is
 * carried by the security and newVersion flags, which are evaluated at the end.
 */
package support.starter;

import common.utils.ArmsMessage;
import common.utils.FileContainer;
import common.utils.InstallDir;
import common.utils.Log;
import common.utils.UpdateLogger;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.Vector;

import javax.swing.JFrame;
import javax.swing.JOptionPane;

public class CheckStarterEnvironment implements DownloadLockListener
{

   /**
    * Name requested from the server; the local copy is given a new_ prefix.
    */
   private static final String STARTER_FILE        = "starter.jar";

   // =================================================================
   private Helper              fHelper;

   /**
    * Filled by getVersionInfo and compared with 2.103 as integers: 3.0 and 2.104 are newer, while
    * 2.103 and 2.99 are not, since 99 < 103.
    */
   private int                 fStarterMajorOnServer;
   private int                 fStarterMinorOnServer;

   /**
    * fState is 1 while a wait is pending or about to start and 0 once kick has fired; it is set
    * before each helper thread starts, so an early callback makes the wait be skipped.
    */
   private Object              fLock            = new Object();
   private int                 fState;

   private ArmsMessage         fResponse;
   /**
    * Set to 1, 2 or 3 by canStartDownload, downloadFinished and lockFileError; 0 until a callback
    * comes.
    */
   private int                 fDownloadState;

   private ByteArrayOutputStream fDownloadedData;

   // =============================================================================================
   // =============================================================================================
   public CheckStarterEnvironment(Helper helper)
   {  fHelper = helper;
   }

   // =============================================================================================
   // =============================================================================================
   public void run()
   {  check();
   }

   // =============================================================================================
   // =============================================================================================
   private void check()
   {  boolean isWriteToLogFile = false;
      // Set only after the new starter file was fully written; it triggers the restart dialog at
      // the end.
      boolean newVersion = false;
      // Set when the new file already exists or could not be written; it leads to the privileges
      // dialog and the exit call.
      boolean security = false;

      // Without a usable version answer, check goes to the error dialog and exit; with an answer
      // but no newer version, nothing is installed or logged.
      if ( getVersionInfo() )
      {  if ( starterOnServerIsNewer() )
         {  isWriteToLogFile = true;
            InstallDir idm = fHelper.getInstallDirManager();
            String path = idm.getJARPath();

            //
            //  check if path OK
            //
            if ( path == null )
            {  // No JARPath!
               UpdateLogger.log("No JARPath!");
               // No install location could be found; the user is told, the log is cleaned, and
               // exit is called with code 0.
               JOptionPane.showMessageDialog ( new JFrame(), "The installer has tried to find a suitable\n" +
                                              "place on your computer to install the product,\n" +
                                              "but either did not have enough permissions or\n" +
                                              "found too little available disk space.\n" +
                                              "Please correct the problems and restart the installation." );

               UpdateLogger.clean(true);
               StarterExitHandler.exit(0);
            }

            // The directory is created before the locker is given the path.
            File idir = new File(path);

            //
            //  check if idir exists
            //
            if ( ! idir.exists() ) idir.mkdirs();

            UpdateLogger.log("Locking on: " + path);

            DownloadLocker dl = new DownloadLocker(this, path);

            // Same ordering as elsewhere: fState is set to 1 before the locker thread starts.
            fState = 1;
            dl.start();

            // An interrupted wait is ignored, and execution continues with the current
            // fDownloadState.
            synchronized(fLock)
            {
               try
               {  if ( fState == 1 ) fLock.wait();
               }

               catch (InterruptedException e)
               {
               }
            }

            // State 3: the locker's flag file could not be removed; the user is shown which file,
            // and then exit is called.
            if ( fDownloadState == 3)
            {  UpdateLogger.log("File removal error: " + dl.getFlagFileName());
               UpdateLogger.clean(true);

               JOptionPane.showMessageDialog ( ( fHelper == null ) ? new JFrame() : fHelper.getStarterDialog(), // blocking
                                            "For some security reason the following file:\n" + dl.getFlagFileName() + "\n" +
                                            "could not be removed. If you are sure that no more\n" +
                                            "installations are running parallel to this one, please\n" +
                                            "remove the above file manually and restart the installation.",
                                            "File removal error",
                                            2);

               StarterExitHandler.exit(0); // ========>>>
            }

            // State 2: the locker reports the download as finished, so check returns without
            // fetching anything or asking for a restart.
            if ( fDownloadState == 2)
            {  UpdateLogger.log("Download finished");

               if ( isWriteToLogFile )
               {  UpdateLogger.clean(true);
               }

               return; // ========>>>
            }

            //
            // Download Start (Locked)
            //
            String newFile = "new_" + STARTER_FILE;

            // new_starter.jar is a relative name, so it is looked up and written in the working
            // directory, not in the JAR path; if it already exists, this counts as a security
            // case, the locker is released and the privileges dialog follows.
            File f = new File(newFile);
            if ( f.exists() )
            {  UpdateLogger.log("newFile exists: " + newFile);

               security = true;
               dl.downloadFinished();
            }

            else
            {  // =======================================================================================
               // Download the file
               // =======================================================================================
               UpdateLogger.log("Downloading: " + STARTER_FILE);

               FileContainer fc = new FileContainer();

               fc.setFileName(STARTER_FILE);

               // The version request left fState at 0, so it is set to 1 again before this second
               // wait; fResponse is cleared so that a missing reply is detected.
               fState = 1;
               fResponse = null;

               Communicator sender = new Communicator ( fHelper, fHelper.getServerAddress(), fHelper.isUseSecureConnection(), fc.createMessage() );
               sender.start();

               synchronized(fLock)
               {
                  try
                  {  if ( fState == 1 ) fLock.wait();
                  }
                  catch (InterruptedException e)
                  {
                  }
               }

               // No reply: the error is only logged; newVersion and security stay false, so check
               // ends without a dialog.
               if ( fResponse == null )
               {  UpdateLogger.log( "ERROR(S) contacting host: " + fHelper.getServerAddress() );
                  Log.error( "ERROR(S) contacting host: " + fHelper.getServerAddress() );
               }

               else
               {  UpdateLogger.log("Response arrived");

                  // Only a file-content reply with a payload is written; a null payload means the
                  // server does not have the file.
                  if ( fResponse.getType() == 172 )   // file content
                  {  try
                     {  if ( fDownloadedData != null )
                        {  UpdateLogger.log( "Writting to: " + newFile );

                           // The stream is closed in finally; a failed open or write is caught
                           // below.
                           FileOutputStream fos = new FileOutputStream(newFile);
                           byte[] buf = fDownloadedData.toByteArray();
                           try
                           {  fos.write(buf, 0, buf.length);
                           }
                           finally
                           {  fos.close();
                           }
                           newVersion = true;
                           UpdateLogger.log("Created: " + newFile + " (" + buf.length + " bytes)");
                        }
                        else
                        {  UpdateLogger.log( "ERROR(S) file: " + STARTER_FILE + " was not found on server" );
                           Log.error( "ERROR(S) file: " + STARTER_FILE + " was not found on server" );
                        }
                     }
                     catch (Exception ex)
                     {  UpdateLogger.log("ERROR(S) creating file: " + newFile + " ex: " + ex);
                        Log.error("ERROR(S) creating file: " + newFile + " ex: " + ex);

                        // A partial file is deleted so the next run does not find new_starter.jar
                        // and stop at the privileges dialog.
                        f = new File (newFile );
                        if ( f.exists() )
                        {  f.delete();
                        }

                        security = true;
                     }
                  }

                  else
                  {  UpdateLogger.log( "ERROR(S) wrong message came from server: " + fResponse.getTypeAsString() );
                     Log.error( "ERROR(S) wrong message came from server: " + fResponse.getTypeAsString() );
                  }
               }
               // The locker is signalled once the attempt is over, whatever its outcome.
               dl.downloadFinished();
               UpdateLogger.log("downloadFinished");
            }
         }
      }

      else
      {  // =======================================================================================
         // Could not get version info from starter application: either not connected or wrong server
         // =======================================================================================
         JOptionPane.showMessageDialog ( ( fHelper == null ) ? new JFrame() : fHelper.getStarterDialog(), // blocking
                                      "Can not get starter version info from server.\n" + "Please check your server and client installations.");

         StarterExitHandler.exit(0); // ========>>>
      }

      // security is checked first, so its exit call comes before the restart check.
      if ( security )
      {  isWriteToLogFile = true;
         UpdateLogger.log("Security error");
         UpdateLogger.clean(true);

         JOptionPane.showMessageDialog ( ( fHelper == null ) ? new JFrame() : fHelper.getStarterDialog(), // blocking
                                      "Can not install the new version of the starter application,\n" +
                                      "because you lack the necessary privileges for it!\n" +
                                      "Please repeat the operation with Administrator rights." );

         StarterExitHandler.exit(0); // ========>>>
      }

      if ( newVersion )
      {  isWriteToLogFile = true;
         UpdateLogger.log("Restart is needed");
         UpdateLogger.clean(true);

         // Restart prompt, shown only after the new starter was written successfully.
         StarterExitHandler.restartWithDialog ( "New starter version",
                                                "A newer version of the starter application has\n" +
                                                "been downloaded from the server.\n" +
                                                "Please restart it so that the\n" +
                                                "downloaded version will be installed.",
                                                 0 );
      }

      // True whenever a newer server starter was found; when nothing was done it stays false and
      // clean is not called.
      if ( isWriteToLogFile )
      {  UpdateLogger.clean(true);
      }
   }

   // =============================================================================================
   // =============================================================================================
   private boolean getVersionInfo()
   {  UpdateLogger.log("getVersionInfo");

      boolean connectionOK = false;

      // fState and fResponse are reset before the Communicator starts, so an early reply is not
      // lost and a missing one reads as null.
      fState = 1;
      fResponse = null;

      // 170: version request
      Communicator sender = new Communicator ( fHelper, fHelper.getServerAddress(), fHelper.isUseSecureConnection(), new ArmsMessage(170) );
      sender.start();

      synchronized(fLock)
      {
         try
         {  if ( fState == 1 ) fLock.wait();
         }

         catch (InterruptedException e)
         {
         }
      }

      if ( fResponse == null )
      {  UpdateLogger.log("NO response!");

      }

      else
      {  UpdateLogger.log("Response arrived");

         // The version answer's body must hold two Integers, major at index 0 and minor at index
         // 1; for example, 2 and 104 give the string 2.104 for the helper.
         if ( fResponse.getType() == 54 )   // version answer
         {  Vector<?> body = fResponse.getBody();

            //
            // starter major and minor version on the server
            //
            fStarterMajorOnServer = ( (Integer) body.elementAt(0)).intValue();
            fStarterMinorOnServer = ( (Integer) body.elementAt(1)).intValue();

            fHelper.setStarterOnServerVersion ( "" + fStarterMajorOnServer + "." + fStarterMinorOnServer );
            Log.debug( "Starter on server: " + fStarterMajorOnServer + "." + fStarterMinorOnServer );

            connectionOK = true;
         }
      }

      return connectionOK;
   }

   // =============================================================================================
   // =============================================================================================
   public void analyzeAnswer(ArmsMessage mes, ByteArrayOutputStream buffer)
   {  fResponse = mes;
      // Reply and payload are stored before kick, so whichever wait is pending in check or
      // getVersionInfo reads both after it wakes.
      fDownloadedData = buffer;

      kick();
   }

   // =============================================================================================
   // =============================================================================================
   private void kick()
   {
      synchronized(fLock)
      {  fState = 0;
         // A single notify suffices because at most one wait is pending at a time.
         fLock.notify();
      }
   }

   // =============================================================================================
   // Compares the server's starter version with 2.103
   // =============================================================================================
   private boolean starterOnServerIsNewer()
   {  return ( fStarterMajorOnServer > 2 ) || ( fStarterMajorOnServer == 2 && fStarterMinorOnServer > 103 );
   }

   // =============================================================================================
   /** Add path to file */
   // =============================================================================================
   public String getFullPath(String file)
   {  return fHelper.getInstallDirManager().getJARPath() + file;
   }

   // =============================================================================================
   // =============================================================================================
   @Override
   public void canStartDownload()
   {  fDownloadState = 1;
      // Locker callbacks record their state and then release the locker wait in check.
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
