package com.ralnoro.dpro.results;

import com.ralnoro.dpro.common.DProEnvironment;
import com.ralnoro.dpro.common.DProUtil;
import com.ralnoro.dpro.common.FileContents;
import com.ralnoro.dpro.common.FileContentsFactory;
import com.ralnoro.dpro.contract.messages.ResultsMessage;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.rmi.RemoteException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.TreeSet;
import java.util.zip.CRC32;

/**
 * Tracks open result files keyed by original session ID and results ID, and writes their XML and
 * output files. Public methods synchronize on this instance, so one instance can be shared between
 * threads.
 */
public class FormattedResultsSupport {
	/** Contains the Results that have been started, keyed by Contract Session ID and Results ID. */
	private Map formattedResults;
	/**
	 * This DateFormat is not thread-safe when used by multiple threads, but since it's only used in
	 * {@link #createDateBasedDirName(String)} it should be effectively thread-safe.
	 */
	private final DateFormat format = new SimpleDateFormat("yyyyMMdd");

	private static final String MSG = FormattedResultsSupport.class.getName();
	private static ResourceBundle errorMsg;

	/**
	 * A system property read on every debug call, so debugging can be switched on at runtime.
	 */
	private static final String PROPERTY_DEBUG_RESULTS = FormattedResultsSupport.class.getName() + ".debug";

	public static final String OUTPUT_FILE_DIR_NAME = "outputFiles";

	public FormattedResultsSupport() {
		formattedResults = new HashMap();
	}

	/**
	 * Adds the given data to the formatted results.
	 * 
	 * @param rm
	 *            The message that contains the XML.
	 * @throws IllegalArgumentException
	 *             The results have already ended.
	 */
	public synchronized void addToFormattedResults(ResultsMessage rm) throws IllegalArgumentException {
		// The original contract session ID is used so that messages belonging to one result land
		// in the same entry.
		long sessionID = rm.getHonorContractContext().getOriginalContractSessionID();
		String resultsID = rm.getResultID();

		debugResultsMessage("addToFormattedResults: Adding to session " + sessionID + "'s results with ID "
				+ resultsID);

		FormattedResults fr = getFormattedResultsByID(sessionID, resultsID);
		debugResultsMessage("... Have results already ended? - " + fr.getHasCompleted());
		// Unknown keys already threw in the lookup above. Completed results throw here.
		ensureNotEnded(fr);

		// Add the XML
		String xml = rm.getResultXML();
		if (xml != null) {
			debugResultsMessage("... xml!=null, so appending it...");
			// Only the inner content of the first DProFormatterOutput element is kept. Without
			// that tag the whole XML is appended.
			xml = getXMLContent(rm.getResultXML());
			fr.append(xml);
		}

		// Write out the files
		ResultsMessage.OutputFile[] outputFiles = rm.getOutputFiles();
		int outputFileCount = outputFiles == null ? 0 : outputFiles.length;
		debugResultsMessage("... output file count: " + outputFileCount);

		if (outputFileCount > 0) {
			// This directory was created by startFormattedResults.
			File rootdir = getOutputFilesDirectory(fr);
			debugResultsMessage("... output file dir: " + rootdir.getAbsolutePath());

			for (int i = 0; i < outputFileCount; i++) {
				ResultsMessage.OutputFile of = outputFiles[i];
				FileContents fc = of.getContents();
				File toFile = new File(rootdir, of.getName());
				String path = toFile.getAbsolutePath();
				debugResultsMessage("... ... saving output file " + (i + 1) + ": " + path);

				try {
					// Canonical paths reject names such as "../x" that resolve outside rootdir.
					// The trailing separator also rejects sibling paths that share the prefix,
					// such as "outputFilesX/a".
					if (!toFile.getCanonicalPath().startsWith(rootdir.getCanonicalPath() + File.separator))
						throw new IOException("Output file is outside the output directory: " + of.getName());
					putFileLocal(toFile, fc);
				} catch (IOException ioe) {
					ioe.printStackTrace();
				} catch (Exception e) {
					// At least print the stack trace if something goes wrong.
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Creates a directory name from the current date.
	 * <p>
	 * This implementation puts all results for a single day into the same directory.
	 * 
	 * @param id
	 *            The id that identifies the result files. Not used by this implementation.
	 * @return The date-based directory name.
	 */
	private String createDateBasedDirName(String id) {
		// Results started on different days go to different directories, even if they share an ID.
		return format.format(new Date());
	}

	private static final String createFRMapKey(long sessionID, String resultsID) {
		// For example, session 42 with ID "run1" gives "42_run1", and a null ID gives "42_null".
		return "" + sessionID + '_' + resultsID;
	}

	/**
	 * Creates a results file as a child of the results directory
	 * 
	 * @param id
	 *            The id that identifies the result files.
	 * @param resultsType
	 *            The type of results
	 * @return A results file in a subdirectory that does not yet exist.
	 */
	protected File createResultsFile(String id, String resultsType) {
		// The layout is root/yyyyMMdd/<id>_results[_n]/<same name>.xml. The resultsType argument
		// is not used here.
		String rootDir = DProEnvironment.getResultsDirectory();
		String dirName = createDateBasedDirName(id);

		File dir = new File(rootDir, dirName);

		// Now, add a directory for the results with the same name as the xml
		// file

		int count = 0;

		String subDirName = id + "_results";
		File tempDir = new File(dir, subDirName);

		// Append a counter until the subdirectory name is unused
		while (tempDir.isDirectory()) {
			subDirName = id + "_results_" + ++count;
			tempDir = new File(dir, subDirName);
		}

		// Now, add a new result file
		File file = new File(tempDir, subDirName + ".xml");

		return file;
	}

	protected void debugResultsMessage(String msg) {
		boolean debugResults = Boolean.getBoolean(PROPERTY_DEBUG_RESULTS);

		if (debugResults) {
			msg = "[DEBUG RESULTS]: " + msg;
			System.err.println(msg);
		}
	}

	/**
	 * Ends a single formatted results.
	 * 
	 * @param rm
	 *            The message that contains the XML.
	 * @return The formatted results that ended.
	 * @throws IllegalArgumentException
	 *             The results do not exist or have already ended.
	 */
	public synchronized FormattedResults endFormattedResults(ResultsMessage rm) throws IllegalArgumentException {
		long sessionID = rm.getHonorContractContext().getOriginalContractSessionID();
		String resultsID = rm.getResultID();

		debugResultsMessage("endFormattedResults: Ending session " + sessionID + "'s results with ID " + resultsID);

		FormattedResults fr = getFormattedResultsByID(sessionID, resultsID);
		debugResultsMessage("... Have results already ended? - " + fr.getHasCompleted());

		// Unknown IDs already threw in the lookup above, and a second end throws here.
		ensureNotEnded(fr);

		// "params" tag corresponds to params tag written out in startFormattedResults().
		StringBuilder sb = new StringBuilder("<params>\n");
		sb.append("\t<param name=\"endTime\">").append(System.currentTimeMillis()).append("</param>");
		sb.append("</params>\n");
		fr.append(sb.toString());

		String xml = rm.getResultXML();
		debugResultsMessage("... Extra XML to add: " + xml);

		// This is extra XML that you might want to add at the end.
		if (xml != null)
			fr.append(xml);

		// Closes the DProResults tag opened in startFormattedResults().
		fr.append("</DProResults>");

		// The entry stays in the map marked completed. Later adds throw, and a new start with the
		// same key replaces it.
		fr.end();

		return fr;
	}

	private void ensureNotEnded(FormattedResults results) throws IllegalArgumentException {
		if (results.getHasCompleted()) {
			ResourceBundle msg = getErrorBundle();
			String key = "ResultsAlreadyCompleted.fmt.txt";
			String desc = DProUtil.formatString(msg, key, results.getResultsID());
			throw new IllegalArgumentException(desc);
		}
	}

	/**
	 * Lazily loaded once. This locks on the class, not on the instance lock used by the public
	 * methods.
	 */
	private static synchronized ResourceBundle getErrorBundle() {
		if (errorMsg == null)
			errorMsg = ResourceBundle.getBundle(FormattedResultsSupport.class.getName());
		return errorMsg;
	}

	/**
	 * Gets a single formatted results by its IDs.
	 * 
	 * @param sessionID
	 *            The original Contract Session ID of the formatted results you want.
	 * @param resultsID
	 *            The Results ID of the formatted results you want.
	 * @return The pertinent formatted results.
	 * @throws IllegalArgumentException
	 *             No formatted results exist for the given IDs.
	 */
	public synchronized FormattedResults getFormattedResultsByID(long sessionID, String resultsID)
			throws IllegalArgumentException {
		String key = createFRMapKey(sessionID, resultsID);
		FormattedResults res = (FormattedResults) formattedResults.get(key);

		debugResultsMessage("getFormattedResultsByID: Getting results for key: " + key);
		debugResultsMessage("... Found: " + res);

		if (res == null) {
			ResourceBundle msg = getErrorBundle();
			key = "NoSuchResults.fmt.txt";
			String desc = DProUtil.formatString(msg, key, resultsID);
			throw new IllegalArgumentException(desc);
		}

		return res;
	}

	/**
	 * Gets an iterator for the keys of all the currently tracked formatted results.
	 * 
	 * @return The iterator. The keys are returned in sorted order.
	 */
	public synchronized Iterator getFormattedResultsIDIterator() {
		// Copying the keys into a TreeSet gives a sorted snapshot, so later starts do not change
		// what this iterator returns.
		TreeSet ts = new TreeSet(formattedResults.keySet());
		return ts.iterator();
	}

	private File getOutputFilesDirectory(FormattedResults fr) {
		return new File(fr.getDirectory(), OUTPUT_FILE_DIR_NAME);
	}

	/**
	 * Gets the content of the {@code DProFormatterOutput} tag from the given XML.
	 * 
	 * @param xml
	 *            The XML from which the content of the tag will be taken.
	 * @return The content of the first {@code DProFormatterOutput} tag found in the given XML, or the XML itself if
	 *         there is no such tag.
	 * @throws IllegalArgumentException
	 *             The tag was not properly closed (there was no {@code </DProFormatterOutput>} tag).
	 */
	private String getXMLContent(String xml) {
		String openTag = "<DProFormatterOutput";
		String closeTag = "</DProFormatterOutput>";
		int pos = xml.indexOf(openTag);
		if (pos > -1) {
			// Skips past the '>' that ends the open tag, so any attributes are dropped. For
			// example, "<DProFormatterOutput a=\"1\">x</DProFormatterOutput>" yields "x".
			int start = xml.indexOf('>', pos + 1) + 1;
			int end = xml.indexOf(closeTag, start);
			if (end == -1) // If there's no close tag for the open tag...
				throw new IllegalArgumentException("No closing formatter output tag: " + xml);
			xml = xml.substring(start, end);
		}
		return xml;
	}

	/**
	 * Read the {@link FileContents} and writes it to the given file.
	 * 
	 * @param toFile
	 *            The destination file
	 * @param contents
	 *            The file contents
	 * @throws RemoteException
	 *             Remote Exception
	 * @throws IOException
	 *             IO Exception
	 */
	private void putFileLocal(File toFile, FileContents contents) throws RemoteException, IOException {
		File parentDir = toFile.getParentFile();

		// Creates any missing parent directories for names that include subdirectories.
		if (parentDir != null)
			parentDir.mkdirs();

		BufferedOutputStream out = new BufferedOutputStream(new FileOutputStream(toFile));
		try {
			// Compressed contents are inflated straight into the file while the CRC is computed. A
			// mismatch throws after the data has been written.
			if (contents.isCompressed()) {
				CRC32 crc32 = new CRC32();
				FileContentsFactory.uncompressContents(contents.getContents(), out, crc32);

				if (crc32.getValue() != contents.getUncompressedCRC32()) {
					String desc = "Error: Incorrect CRC32";
					throw new IOException(desc);
				}

			} else {
				out.write(contents.getContents());
			}
		} finally {
			// Closing in finally releases the file on a CRC mismatch and on write errors too.
			out.close();
		}
	}

	/**
	 * Starts recording a formatted results.
	 * 
	 * @param rm
	 *            The message that contains the XML.
	 * @throws IOException
	 *             The results have already started and not completed, or the directories for the results could
	 *             not be created.
	 */
	public synchronized void startFormattedResults(ResultsMessage rm) throws IOException {
		long origSessionID = rm.getHonorContractContext().getOriginalContractSessionID();
		String resultsID = rm.getResultID();
		String type = rm.getResultsType();

		String key = createFRMapKey(origSessionID, resultsID);

		debugResultsMessage("startFormattedResults: Starting results with ID " + resultsID + " for session "
				+ origSessionID);
		debugResultsMessage("... key==" + key);
		debugResultsMessage("... type==" + type);

		FormattedResults old = (FormattedResults) formattedResults.get(key);
		debugResultsMessage("... old: " + old);
		// Only a still-open result with the same key blocks a new start. A completed one is simply
		// replaced.
		if (old != null && !old.getHasCompleted()) {
			debugResultsMessage("... ... Old results have not yet completed!");
			ResourceBundle msg = getErrorBundle();
			key = "ResultsAlreadyStarted.fmt.txt";
			String desc = DProUtil.formatString(msg, key, resultsID);
			throw new IOException(desc);
		}

		// The ID becomes a directory and file name, so IDs with path separators such as "a/b" are
		// refused. A null ID is allowed and produces names starting with "null".
		if (resultsID != null && !new File(resultsID).getName().equals(resultsID))
			throw new IOException("Invalid results ID: " + resultsID);

		File resultsFile = createResultsFile(resultsID, type);
		debugResultsMessage("... Creating results file: " + resultsFile.getAbsolutePath());
		File dir = resultsFile.getParentFile();

		// mkdirs creates the date directory and the results subdirectory together.
		if (!dir.exists()) {
			boolean created = dir.mkdirs();

			if (!created) {
				ResourceBundle msg = getErrorBundle();
				key = "CannotCreateDir.fmt.txt";
				String desc = DProUtil.formatString(msg, key, dir.getAbsolutePath());
				throw new IOException(desc);
			}
		} else if (!dir.isDirectory()) {
			ResourceBundle msg = getErrorBundle();
			key = "NotDirectory.fmt.txt";
			String desc = DProUtil.formatString(msg, key, dir.getAbsolutePath());
			throw new IOException(desc);
		}

		// ...and the output file directory attached to the result file...
		File outputFileDir = new File(dir, OUTPUT_FILE_DIR_NAME);

		// mkdir is enough here because the parent now exists. It also fails if outputFiles is
		// already present.
		if (!outputFileDir.mkdir()) {
			ResourceBundle msg = getErrorBundle();
			key = "CannotCreateDir.fmt.txt";
			String desc = DProUtil.formatString(msg, key, outputFileDir.getAbsolutePath());
			throw new IOException(desc);
		}

		FormattedResults fr = new FormattedResultsImpl(resultsID, resultsFile);

		// The result is registered only after the directories and file exist, so an earlier
		// failure leaves no map entry.
		formattedResults.put(key, fr);
		fr.append("<?xml version=\"1.0\" encoding=\"UTF-8\" ?>\n");

		// The type is inserted verbatim. This root element stays open until endFormattedResults
		// closes it.
		fr.append("<DProResults" + " version=\"1.0\"" + " type=\"" + type + "\">");

		// A "params" tag (end time info in endFormattedResults) records the
		// start and end times
		StringBuilder sb = new StringBuilder("<params>\n");
		sb.append("\t<param name=\"startTime\">").append(System.currentTimeMillis()).append("</param>\n");
		sb.append("</params>\n");
		fr.append(sb.toString());

		String xml = rm.getResultXML();

		if (xml != null)
			fr.append(xml);
	}

}
