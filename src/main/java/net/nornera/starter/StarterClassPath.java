package net.nornera.starter;

import java.io.File;
import java.io.FilenameFilter;
import java.util.Arrays;
import java.util.Locale;

public class StarterClassPath
{
	
	/**
	 * Builds a class path from all jar files in the given directory (sorted),
	 * each followed by the separator, with "joystick.jar" appended at the end.
	 */
	public static String createClassPathStringForAllJars(final String jarDir, final String classPathSeparator)
	{
		final StringBuilder classPathBuilder = new StringBuilder();

		File jarDirectory = new File(jarDir);

		File[] jars = jarDirectory.listFiles(new FilenameFilter()
		{
			@Override
			public boolean accept(File dir, String name)
			{
				String extension = "";
				int extensionIndex = name.lastIndexOf('.');
				// A name with no dot or ending in a dot gets an empty extension and is rejected.
				if (extensionIndex > -1 
						&& extensionIndex < name.length() - 1)
				{
					extension = name.substring(extensionIndex + 1);
				}
				
				// Locale.US keeps "JAR" matching under locales with special casing rules for I.
				if ("jar".equals(extension.toLowerCase(Locale.US)))
				{
					return true;
				}
				return false;
			}
		});
		
		// The order listFiles returns is unspecified, so sorting keeps the class path stable
		// between runs.
		Arrays.sort(jars);
		
		for(File jarFile : jars)
		{
			classPathBuilder.append(jarFile.getAbsolutePath());
			classPathBuilder.append(classPathSeparator);
		}

		// Appended as a bare relative name. For example, "/d/a.jar;/d/b.jar;joystick.jar".
		classPathBuilder.append("joystick.jar");

		return classPathBuilder.toString();

	}
	
}
