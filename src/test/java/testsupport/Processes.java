/*
 * Starts a main class in a separate JVM, using the java executable of the running JVM and its
 * classpath minus any entry ending in test-classes. Standard output and error are merged into
 * process.out inside the working directory, which is created if absent. The shorter overload
 * passes no JVM options, and read returns a file's text.
 */
package testsupport;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Starts a main class of this build in a JVM of its own, as a user starts it. */
public final class Processes {
	private Processes() {
	}

	public static Process java(File workDir, File norneraDir, String mainClass, String... args) throws IOException {
		return java(workDir, norneraDir, new String[0], mainClass, args);
	}

	public static Process java(File workDir, File norneraDir, String[] jvmOptions, String mainClass, String... args)
			throws IOException {
		List<String> cmd = new ArrayList<>();
		cmd.add(new File(System.getProperty("java.home"), "bin/java").getPath());
		cmd.addAll(Arrays.asList(jvmOptions));
		// the program's classpath: this build's classes and libraries, not the tests'
		StringBuilder cp = new StringBuilder();
		// The first kept entry is added without a separator, and each later one is preceded by
		// File.pathSeparator.
		for (String entry : System.getProperty("java.class.path").split(File.pathSeparator))
			if (!entry.endsWith("test-classes"))
				cp.append(cp.length() == 0 ? "" : File.pathSeparator).append(entry);
		cmd.addAll(Arrays.asList("-cp", cp.toString(), mainClass));
		cmd.addAll(Arrays.asList(args));
		workDir.mkdirs();
		ProcessBuilder pb = new ProcessBuilder(cmd).directory(workDir).redirectErrorStream(true)
				.redirectOutput(new File(workDir, "process.out"));
		// With a null folder, the child keeps whatever NORNERA_DIRECTORY the parent's environment
		// holds, since ProcessBuilder starts from a copy of that environment.
		if (norneraDir != null)
			pb.environment().put("NORNERA_DIRECTORY", norneraDir.getAbsolutePath());
		return pb.start();
	}

	public static String read(File f) throws IOException {
		// A missing file reads as the empty string, and bytes are decoded with the platform's
		// default charset.
		return f.exists() ? new String(Files.readAllBytes(f.toPath())) : "";
	}
}
