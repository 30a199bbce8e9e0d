/*
 * Checks the INIFile behaviour the session list relies on: how missing files, sections and keys
 * read, and how values and comments survive a save. It also checks that a file saved, loaded and
 * saved again comes out byte for byte the same, and how bad numbers and booleans parse.
 */
package common.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

/** The INIFile rules that the session list stands on. */
public class INIFileTest {

	@Test
	public void aMissingFileIsEmptyAndSettersCreateTheirSection() {
		// A path to a file that does not exist gives an empty INIFile with no sections, not an
		// error.
		INIFile ini = new INIFile(new File("ini-missing.txt").getAbsolutePath());
		assertEquals(0, ini.getAllSectionNames().length);
		// The setter creates section s; the later addSection keeps the value already stored there.
		ini.setIntegerProperty("s", "n", 4, null);
		ini.addSection("s", "comment");
		assertEquals(Integer.valueOf(4), ini.getIntegerProperty("s", "n"));
		assertNull(ini.getStringProperty("s", "missing"));
		// A missing section gives null, just as a missing key does.
		assertNull(ini.getBooleanProperty("other", "b"));
	}

	@Test
	public void valuesAndCommentsSurviveSaveAndLoad() throws Exception {
		File f = new File("ini-roundtrip/conf.txt");
		// Deleted so the test starts with no file, and the save below must write it afresh.
		f.delete();
		INIFile ini = new INIFile(f.getPath());
		ini.addSection("General", "general data");
		// A value containing a comma and '=' is kept verbatim; the comment is written as a "; "
		// line above the key.
		ini.setStringProperty("General", "LAST", "a,b=c", "last used");
		ini.setBooleanProperty("one", "flag", true, null);
		ini.setIntegerProperty("two", "count", -3, null);
		ini.addSection("gone", null);
		ini.removeSection("gone");
		assertTrue(ini.save());

		String text = new String(Files.readAllBytes(f.toPath()));
		assertTrue(text.contains("; general data\n[General]\n; last used\nLAST=a,b=c"));
		INIFile back = new INIFile(f.getPath());
		// Sections come back in the order they were created, and the removed one is gone.
		assertArrayEquals(new String[] { "General", "one", "two" }, back.getAllSectionNames());
		assertEquals("a,b=c", back.getStringProperty("General", "LAST"));
		assertEquals(Boolean.TRUE, back.getBooleanProperty("one", "flag"));
		assertEquals(Integer.valueOf(-3), back.getIntegerProperty("two", "count"));
		back.save();
		// Saving the loaded file must reproduce the exact bytes, comments included.
		assertEquals(text, new String(Files.readAllBytes(f.toPath())));
	}

	@Test
	public void badNumbersAreNullAndOtherWordsAreFalse() throws Exception {
		File f = new File("ini-values.txt");
		// The file has a '#' comment line, spaces around '=', the number "12x", the words "yes"
		// and "TRUE", and a key with no '='.
		Files.write(f.toPath(), "# c\n[s]\nnum = 12x\nflag = yes\nup=TRUE\nkeyonly\n".getBytes());
		INIFile ini = new INIFile(f.getPath());
		assertNull(ini.getIntegerProperty("s", "num"));
		assertEquals(Boolean.FALSE, ini.getBooleanProperty("s", "flag"));
		assertEquals(Boolean.TRUE, ini.getBooleanProperty("s", "up"));
		// A line without '=' gives no value.
		assertNull(ini.getStringProperty("s", "keyonly"));
	}
}
