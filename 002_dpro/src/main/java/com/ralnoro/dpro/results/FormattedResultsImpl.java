/*
 * Writes one results document to a file as UTF-8 lines. The file is opened at construction, and
 * append adds a line each time until end closes the writer. The cleared writer then marks the
 * results as completed.
 */
package com.ralnoro.dpro.results;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;

public class FormattedResultsImpl implements FormattedResults {
	private String resultsID;
	private File file;
	private PrintWriter w;

	public FormattedResultsImpl(String id, File file) throws IOException {
		this.resultsID = id;
		this.file = file;

		// The stream is opened first so it can be closed if wrapping it fails; opening it
		// truncates any existing file.
		FileOutputStream out = new FileOutputStream(file);
		try {
			BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(out, "UTF-8"));
			// Auto-flush sends each println to the file at once.
			this.w = new PrintWriter(bw, true);
		} catch (IOException ioe) {
			out.close();
			throw ioe;
		}
	}

	public void append(String xml) {
		w.println(xml);
	}

	public void end() {
		w.close();
		// getHasCompleted tests this null, so append must not be called after end.
		w = null;
	}

	public File getDirectory() {
		return file.getParentFile();
	}

	public File getFile() {
		return file;
	}

	public boolean getHasCompleted() {
		return (w == null);
	}

	public String getResultsID() {
		return resultsID;
	}

	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append("[").append("FormattedResultsImpl");

		sb.append(": file=").append(getFile().getAbsolutePath());
		sb.append("; resultsID=").append(getResultsID());
		sb.append("; hasCompleted=").append(getHasCompleted());

		sb.append("]");
		return sb.toString();
	}
}
