/*
 * Stand-in support, not part of the app: reads the stand-in servers' data files in stubs/data.
 * One record a line, fields separated by TAB; blank lines and lines starting with '#' are skipped.
 */
package com.evvavio.stubs.servers;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

public final class DataFile {

	private DataFile() {
	}

	public static List<String[]> read(File file) throws IOException {
		List<String[]> records = new ArrayList<>();
		for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
			if (!line.trim().isEmpty() && !line.startsWith("#")) {
				records.add(line.split("\t", -1));
			}
		}
		return records;
	}

	/** The field at i, or "" when the record is shorter. */
	public static String field(String[] record, int i) {
		return i < record.length ? record[i] : "";
	}
}
