/*
 * Command-line program that pauses for the millisecond count given as first argument, or 5000 ms
 * when it is absent or unparsable, printing the wait first.
 */
package support.starter;

public class Sleep
{
	public static void main(String[] args)
	{
		long millisToSleep = 5000;
		
		if(args.length > 0)
		{
			try
			{
				millisToSleep = Long.parseLong(args[0]);
			}
			catch(Exception ex)
			{
				ex.printStackTrace();
			}
		}
		
		try
		{
			System.out.println("Waiting "+millisToSleep+"ms");
			Thread.sleep(millisToSleep);
		}
		catch(InterruptedException ex)
		{
			ex.printStackTrace();
		}
	}

}
