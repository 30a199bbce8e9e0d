/*
 * Static helpers that end the process. exit terminates with a code, and restart registers a
 * shutdown hook that launches a platform script from the working directory before exiting.
 * restartWithDialog shows a modal 30-second countdown first.
 */
package support.starter;

import java.io.File;

import javax.swing.JFrame;

import net.nornera.starter.NStarterAutoClosingInfoDialog;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StarterExitHandler
{
	private static final Logger	LOGGER	= LoggerFactory.getLogger("support.starter.StarterExitHandler");

	private StarterExitHandler()
	{
		super();
	}

	public static void exit(final int returnCode)
	{
		System.exit(returnCode);
	}

	public static void restart(final int returnCode)
	{
		// The hook runs while the JVM shuts down, so the script starts as this process ends, and a
		// launch failure is only logged.
		Runtime.getRuntime().addShutdownHook(new Thread()
		{
			@Override
			public void run()
			{
				// Any os.name containing Windows picks the .bat script, and every other platform
				// uses the .sh one.
				String appToRun = (System.getProperty("os.name").indexOf("Windows") == -1) ? "na.sh" : "na.bat";
				String command = System.getProperty("user.dir") + File.separator + appToRun;

				LOGGER.debug("Executing command: {}", command);

				try
				{
					// exec runs no shell, so the output is sent to restart.log by the process builder
					new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(new File("restart.log")).start();
				}
				catch (Exception e)
				{
					LOGGER.error("Failed to execute command: " + command, e);
				}
			}
		});
		System.exit(returnCode);
	}

	public static void restartWithDialog(final String dialogTitle, final String dialogMessage, final int returnCode)
	{
		// Restart? -> show counting dialog

		NStarterAutoClosingInfoDialog dialog = new NStarterAutoClosingInfoDialog((JFrame) null);
		dialog.setModal(true);
		dialog.setAutoCloseSecs(30);
		dialog.setTitle(dialogTitle);
		dialog.setMessage(dialogMessage);
		dialog.setCountdownMessage("Restart in {0} secs.");
		dialog.setButtonText("Restart");
		// The dialog is modal, so restart follows once the countdown ends or the button is
		// pressed.
		dialog.setVisible(true);

		restart(returnCode);
	}
}
