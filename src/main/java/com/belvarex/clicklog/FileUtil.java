/*
 * Writes a whole string into a file as UTF-8, replacing what was there. An I/O failure is logged
 * and swallowed, so callers get no sign that the write failed.
 */
package com.belvarex.clicklog;

import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;

public class FileUtil {

	/** Replaces the file's content by text (UTF-8). */
	public static void writeStringtoFile(File file, String text) {
		try {
			Writer out = new OutputStreamWriter(new FileOutputStream(file), "UTF-8");
			try {
				out.write(text);
			} finally {
				out.close();
			}
		} catch (IOException e) {
			Log.e("FileUtil", "writing " + file + " failed", e);
		}
	}
}
