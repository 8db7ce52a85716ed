/* Stand-in for the maker's utility library jp.ne.kuramae.torix.util, which can't be had: a small working replacement. */
package jp.ne.kuramae.torix.util;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.List;

/** Reads the lines of a text file (UTF-8 unless told). */
public class LineReader {
	public static List<String> read(String path) throws IOException {
		return read(new File(path), "UTF-8");
	}

	public static List<String> read(String path, String charset) throws IOException {
		return read(new File(path), charset);
	}

	public static List<String> read(File file, String charset) throws IOException {
		return Files.readAllLines(file.toPath(), Charset.forName(charset));
	}
}
