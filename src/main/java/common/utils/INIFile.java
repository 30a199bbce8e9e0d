package common.utils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A plain INI text file: "[section]" lines, "key=value" lines, and comment lines starting with
 * ';' or '#', which belong to the section or key that follows them. Sections and keys keep their
 * order. The file is read when the object is made (a missing file gives an empty one) and written
 * by {@link #save()}.
 */
public class INIFile {
	private final String fPath;
	private final Map<String, Section> fSections = new LinkedHashMap<>();

	private static class Section {
		String fComment;
		final Map<String, Entry> fEntries = new LinkedHashMap<>();
	}

	private static class Entry {
		String fValue;
		String fComment;
	}

	public INIFile(String path) {
		fPath = path;
		load();
	}

	private void load() {
		File file = new File(fPath);
		if (!file.isFile())
			return;
		try (BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8))) {
			Section section = null;
			StringBuilder comment = new StringBuilder();
			String line;
			while ((line = in.readLine()) != null) {
				String trimmed = line.trim();
				if (trimmed.isEmpty())
					continue;
				if (trimmed.startsWith(";") || trimmed.startsWith("#")) {
					if (comment.length() > 0)
						comment.append('\n');
					comment.append(trimmed.substring(1).trim());
				} else if (trimmed.startsWith("[") && trimmed.endsWith("]")) {
					section = getSection(trimmed.substring(1, trimmed.length() - 1).trim(), true);
					section.fComment = takeComment(comment);
				} else if (section != null && trimmed.indexOf('=') > 0) {
					int eq = trimmed.indexOf('=');
					Entry entry = new Entry();
					entry.fValue = trimmed.substring(eq + 1).trim();
					entry.fComment = takeComment(comment);
					section.fEntries.put(trimmed.substring(0, eq).trim(), entry);
				}
			}
		} catch (IOException e) {
			Log.error("cannot read " + fPath + ": " + e);
		}
	}

	private static String takeComment(StringBuilder comment) {
		String result = comment.length() == 0 ? null : comment.toString();
		comment.setLength(0);
		return result;
	}

	private Section getSection(String name, boolean create) {
		Section section = fSections.get(name);
		if (section == null && create) {
			section = new Section();
			fSections.put(name, section);
		}
		return section;
	}

	/** Adds the section; an existing section keeps its keys and gets the comment. */
	public void addSection(String name, String comment) {
		getSection(name, true).fComment = comment;
	}

	public void removeSection(String name) {
		fSections.remove(name);
	}

	public String[] getAllSectionNames() {
		return fSections.keySet().toArray(new String[0]);
	}

	/** @return the value, or null if the section or key is missing */
	public String getStringProperty(String section, String key) {
		Section s = getSection(section, false);
		Entry e = s == null ? null : s.fEntries.get(key);
		return e == null ? null : e.fValue;
	}

	/** @return the value, or null if it is missing or not a whole number */
	public Integer getIntegerProperty(String section, String key) {
		String value = getStringProperty(section, key);
		try {
			return value == null ? null : Integer.valueOf(value);
		} catch (NumberFormatException e) {
			return null;
		}
	}

	/** @return true for "true" in any case, false for any other value, null if it is missing */
	public Boolean getBooleanProperty(String section, String key) {
		String value = getStringProperty(section, key);
		return value == null ? null : Boolean.valueOf(value);
	}

	/** Sets the value, creating the section if needed; a null comment keeps the key's comment. */
	public void setStringProperty(String section, String key, String value, String comment) {
		Map<String, Entry> entries = getSection(section, true).fEntries;
		Entry entry = entries.get(key);
		if (entry == null) {
			entry = new Entry();
			entries.put(key, entry);
		}
		entry.fValue = value == null ? "" : value;
		if (comment != null)
			entry.fComment = comment;
	}

	public void setIntegerProperty(String section, String key, int value, String comment) {
		setStringProperty(section, key, Integer.toString(value), comment);
	}

	public void setBooleanProperty(String section, String key, boolean value, String comment) {
		setStringProperty(section, key, Boolean.toString(value), comment);
	}

	/** Writes the file, creating its folder if needed. @return false if it could not be written */
	public boolean save() {
		File file = new File(fPath);
		if (file.getParentFile() != null)
			file.getParentFile().mkdirs();
		try (PrintWriter out = new PrintWriter(new OutputStreamWriter(new FileOutputStream(file), StandardCharsets.UTF_8))) {
			for (Map.Entry<String, Section> s : fSections.entrySet()) {
				writeComment(out, s.getValue().fComment);
				out.println("[" + s.getKey() + "]");
				for (Map.Entry<String, Entry> e : s.getValue().fEntries.entrySet()) {
					writeComment(out, e.getValue().fComment);
					out.println(e.getKey() + "=" + e.getValue().fValue);
				}
				out.println();
			}
			return !out.checkError();
		} catch (IOException e) {
			Log.error("cannot write " + fPath + ": " + e);
			return false;
		}
	}

	private static void writeComment(PrintWriter out, String comment) {
		if (comment != null) {
			for (String line : comment.split("\n")) {
				out.println("; " + line);
			}
		}
	}
}
