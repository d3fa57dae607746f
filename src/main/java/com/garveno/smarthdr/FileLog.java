/*
 * Appends text lines to a file on disk.
 */
package com.garveno.smarthdr;

import java.io.FileWriter;
import java.io.IOException;

class FileLog {
	/** Appends the text as one line to the file; a failed write is only logged. */
	static void append(String path, String text) {
		// Opening in append mode keeps earlier lines; try-with-resources closes the writer even
		// when the write fails.
		try (FileWriter writer = new FileWriter(path, true)) {
			writer.write(text + "\n");
		} catch (IOException e) {
			AppLogger.logInfo("FileLog.append()", e.toString());
		}
	}
}
