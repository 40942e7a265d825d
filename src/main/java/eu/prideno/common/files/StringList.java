package eu.prideno.common.files;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

/**
 * Lines of text with name/value access. The line break and the name/value separator can both be
 * changed.
 */
public class StringList extends java.util.ArrayList<String> {

	/**
	 * The platform line separator is the default, and getText, setText and saving all use it.
	 */
	private String breakLine = System.lineSeparator();
	private String nameValueSeparator = "=";

	public void setBreakLine(String breakLine) {
		this.breakLine = breakLine;
	}

	public void setNameValueSeparator(String nameValueSeparator) {
		this.nameValueSeparator = nameValueSeparator;
	}

	public int count() {
		return size();
	}

	public String getText() {
		return String.join(breakLine, this);
	}

	/**
	 * Splits only on breakLine, so text written with a different line break stays a single line.
	 */
	public void setText(String text) {
		clear();
		split(text, breakLine);
	}

	// a break at the very end (or an empty text) adds no empty last line
	private void split(String text, String separator) {
		int start = 0;
		while (start < text.length()) {
			// Empty lines in the middle are kept: "a\n\nb" gives three lines.
			int end = text.indexOf(separator, start);
			if (end < 0) end = text.length();
			add(text.substring(start, end));
			start = end + separator.length();
		}
	}

	/**
	 * Always splits on \n and strips one trailing \r, so \n and \r\n files load alike. breakLine
	 * plays no part here.
	 */
	public void loadFromStream(InputStream in) throws IOException {
		clear();
		split(new String(in.readAllBytes(), StandardCharsets.UTF_8), "\n");
		for (int i = 0; i < size(); i++) {
			String line = get(i);
			if (line.endsWith("\r")) set(i, line.substring(0, line.length() - 1));
		}
	}

	public void loadFromFile(String fileName) throws IOException {
		loadFromFile(new File(fileName));
	}

	public void loadFromFile(File file) throws IOException {
		try (InputStream in = new FileInputStream(file)) {
			loadFromStream(in);
		}
	}

	/**
	 * Joins the lines with breakLine and adds no final break. The stream is not closed.
	 */
	public void saveToStream(OutputStream out) throws IOException {
		out.write(getText().getBytes(StandardCharsets.UTF_8));
		out.flush();
	}

	public void saveToFile(File file) throws IOException {
		try (OutputStream out = new FileOutputStream(file)) {
			saveToStream(out);
		}
	}

	/**
	 * Returns the text before the first separator. A line without a separator is its own name.
	 */
	public String getName(int index) {
		String line = get(index);
		int p = line.indexOf(nameValueSeparator);
		return p < 0 ? line : line.substring(0, p);
	}

	/**
	 * Returns the text after the first separator, so "a=b=c" gives "b=c". Returns an empty string
	 * when the line has no separator.
	 */
	public String getValueFromIndex(int index) {
		String line = get(index);
		int p = line.indexOf(nameValueSeparator);
		return p < 0 ? "" : line.substring(p + nameValueSeparator.length());
	}

	/**
	 * Lines without a separator never match, names are compared ignoring case, and the first match
	 * wins.
	 */
	private int indexOfName(String name) {
		for (int i = 0; i < size(); i++) {
			if (get(i).contains(nameValueSeparator) && getName(i).equalsIgnoreCase(name)) return i;
		}
		return -1;
	}

	public String getValue(String name) {
		int i = indexOfName(name);
		return i < 0 ? null : getValueFromIndex(i);
	}

	/**
	 * Rewrites the first matching line with the name as spelled in this call; if nothing matches,
	 * a new line is appended.
	 */
	public void setValue(String name, String value) {
		int i = indexOfName(name);
		if (i < 0) add(name + nameValueSeparator + value);
		else set(i, name + nameValueSeparator + value);
	}

	/**
	 * A line without a separator maps its whole text to an empty value. In a case-insensitive map
	 * the later value wins, but the key keeps its first spelling.
	 */
	public Map<String, String> map(StringListDuplicateAction duplicateAction, StringListEmptyValueAction emptyValueAction, boolean caseInsensitive) {
		Map<String, String> map = caseInsensitive ? new TreeMap<>(String.CASE_INSENSITIVE_ORDER) : new HashMap<>();
		for (int i = 0; i < size(); i++) {
			String value = getValueFromIndex(i);
			if (value.isEmpty() && emptyValueAction == StringListEmptyValueAction.Ignore) continue;
			map.put(getName(i), value);
		}
		return map;
	}
}
