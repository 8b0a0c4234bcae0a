package com.ralnoro.dpro.service.standard;

import com.ralnoro.dpro.common.ContainerContext;
import com.ralnoro.dpro.common.DProUtil;
import com.ralnoro.dpro.common.FileList;
import com.ralnoro.dpro.common.FileListImpl;
import com.ralnoro.dpro.common.FileSet;
import com.ralnoro.dpro.common.ServiceFailedException;
import com.ralnoro.dpro.service.AbstractInternalService;
import com.ralnoro.dpro.service.ServiceResults;
import com.ralnoro.dpro.service.ServiceResultsImpl;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.ResourceBundle;
import java.util.logging.Logger;

import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

/**
 * Internal service that transforms XML files with an XSLT stylesheet.
 * <p>
 * The input files come from the 'fromDir' (every file directly in the
 * directory), 'fromFile', 'fromFileList' and 'fromFileSet' elements, in the
 * order given in the contract. With 'toFile' the single input file is
 * transformed into that file; with 'toDir' each input file is transformed
 * into a file of the same name (and, for file lists and file sets, the same
 * path below the root) in that directory.
 * </p>
 */
public class Xslt extends AbstractInternalService
{
	/** Service name */
	public static final String SERVICE_NAME = "Xslt";

	/** PARAMETER: Input directories. String[]. */
	public static final String PARAM_INPUT_FROM_DIRS = "_inputFromDirs";
	/** PARAMETER: Input files. String[]. */
	public static final String PARAM_INPUT_FROM_FILES = "_inputFromFiles";
	/** PARAMETER: Input file lists. FileList[]. */
	public static final String PARAM_INPUT_FROM_FILE_LISTS = "_inputFromFileLists";
	/** PARAMETER: Input file sets. FileSet[]. */
	public static final String PARAM_INPUT_FROM_FILE_SETS = "_inputFromFileSets";
	/** PARAMETER: The order of the inputs, one of the INPUT_ORDER_ values per input. int[]. */
	public static final String PARAM_INPUT_ORDER = "_inputOrderArray";
	/** PARAMETER: Stylesheet parameters as name, value, name, value, ... String[]. Optional. */
	public static final String PARAM_PARAM_LIST = "paramList";
	/** PARAMETER: Output directory. String. Required unless 'toFile' is given. */
	public static final String PARAM_TO_DIR = "toDir";
	/** PARAMETER: Output file, for a single input file. String. */
	public static final String PARAM_TO_FILE = "toFile";
	/** PARAMETER: The XSLT stylesheet. String. Required. */
	public static final String PARAM_XSLT = "xslt";

	/** Value in the PARAM_INPUT_ORDER array: the next input directory. */
	public static final int INPUT_ORDER_DIR = 0;
	/** Value in the PARAM_INPUT_ORDER array: the next input file. */
	public static final int INPUT_ORDER_FILE = 1;
	/** Value in the PARAM_INPUT_ORDER array: the next input file list. */
	public static final int INPUT_ORDER_FILE_LIST = 2;
	/** Value in the PARAM_INPUT_ORDER array: the next input file set. */
	public static final int INPUT_ORDER_FILE_SET = 3;

	/** Name of ResourceBundle containing messages. */
	private static final String MSG = "com.ralnoro.dpro.service.standard.Xslt";


	/**
	 * Create a new instance of the Xslt class.
	 */
	public Xslt()
	{
		super(SERVICE_NAME);
	}


	private static ResourceBundle getErrorBundle()
	{
		return ResourceBundle.getBundle(MSG);
	}


	/**
	 * Adds the files of a file list to the inputs.
	 */
	private static void addFileListInputs(List inputs, FileList fl)
	{
		boolean noRoot = (fl.getRoot() == null);
		for (int j = 0; j < fl.getSize(); j++) {
			String in = noRoot ? fl.get(j) : fl.getAbsolute(j);
			String outName = noRoot ? fl.getName(j) : fl.get(j);
			inputs.add(new String[] { in, outName });
		}
	}


	/**
	 * Collects the input files in the order given by the PARAM_INPUT_ORDER
	 * parameter.
	 *
	 * @return a List of String[2]: the input file, and the name of its
	 * output file relative to the output directory
	 */
	private List getInputs(ContainerContext container) throws ServiceFailedException
	{
		String[] dirs = (String[]) getParameter(PARAM_INPUT_FROM_DIRS);
		String[] files = (String[]) getParameter(PARAM_INPUT_FROM_FILES);
		FileList[] fileLists = (FileList[]) getParameter(PARAM_INPUT_FROM_FILE_LISTS);
		FileSet[] fileSets = (FileSet[]) getParameter(PARAM_INPUT_FROM_FILE_SETS);
		int[] order = (int[]) getParameter(PARAM_INPUT_ORDER);

		List inputs = new ArrayList();
		int dirPos = 0, filePos = 0, fileListPos = 0, fileSetPos = 0;
		int count = (order == null) ? 0 : order.length;
		for (int i = 0; i < count; i++) {
			switch (order[i]) {
				case INPUT_ORDER_DIR:
					File dir = getAbsoluteFile(container, dirs[dirPos++]);
					File[] dirFiles = dir.listFiles();
					if (dirFiles == null) {
						String key = "Error.DirDoesNotExist.fmt.txt";
						String desc = DProUtil.formatString(getErrorBundle(), key, getName(),
								dir.getAbsolutePath());
						throw new ServiceFailedException(desc);
					}
					Arrays.sort(dirFiles);
					for (int j = 0; j < dirFiles.length; j++) {
						if (dirFiles[j].isFile()) {
							inputs.add(new String[] { dirFiles[j].getAbsolutePath(), dirFiles[j].getName() });
						}
					}
					break;

				case INPUT_ORDER_FILE:
					File file = getAbsoluteFile(container, files[filePos++]);
					inputs.add(new String[] { file.getAbsolutePath(), file.getName() });
					break;

				case INPUT_ORDER_FILE_LIST:
					addFileListInputs(inputs, fileLists[fileListPos++]);
					break;

				case INPUT_ORDER_FILE_SET:
					FileSet fs = fileSets[fileSetPos++];
					FileList fl = null;
					try {
						fl = fs.getMatchingFiles();
					}
					catch (Exception e) {
						String text = (e.getMessage() == null) ? e.toString() : e.getMessage();
						String key = "Error.EvaluatingFileSet.fmt.txt";
						String desc = DProUtil.formatString(getErrorBundle(), key, getName(),
								fs.getID(), text);
						throw new ServiceFailedException(desc, e);
					}
					addFileListInputs(inputs, fl);
					break;
			}
		}
		return inputs;
	}


	/**
	 * {@inheritDoc}
	 */
	@Override
	protected ServiceResults runServiceImpl(ContainerContext container, Logger logger)
		throws ServiceFailedException
	{
		ServiceResultsImpl results = new ServiceResultsImpl(createServiceInfo(), container, 0);

		String xslt = (String) getParameter(PARAM_XSLT);
		if (xslt == null) {
			String key = "Error.ParamNotSpecified.fmt.txt";
			String desc = DProUtil.formatString(getErrorBundle(), key, getName(), PARAM_XSLT);
			throw new ServiceFailedException(desc);
		}
		String toFile = (String) getParameter(PARAM_TO_FILE);
		String toDir = (String) getParameter(PARAM_TO_DIR);
		String[] params = (String[]) getParameter(PARAM_PARAM_LIST);

		List inputs = getInputs(container);
		String provider = container.getProviderName();
		FileListImpl outputFiles = null;

		if (toFile != null) {
			// one input file into the named output file
			if (inputs.size() > 1) {
				String key = "Error.ToFileWithMultipleInputs.fmt.txt";
				String desc = DProUtil.formatString(getErrorBundle(), key, getName(),
						PARAM_TO_FILE, "" + inputs.size());
				throw new ServiceFailedException(desc);
			}
			File out = getAbsoluteFile(container, toFile);
			outputFiles = new FileListImpl(out.getParentFile().getAbsolutePath(), provider, null);
			if (inputs.size() == 1) {
				String[] input = (String[]) inputs.get(0);
				transform(container, input[0], xslt, out.getAbsolutePath(), params);
				outputFiles.add(out.getName());
			}
		}
		else if (toDir != null) {
			// each input file into a file of the same name in the output directory
			File dir = getAbsoluteFile(container, toDir);
			dir.mkdirs();
			outputFiles = new FileListImpl(dir.getAbsolutePath(), provider, null);
			for (int i = 0; i < inputs.size(); i++) {
				String[] input = (String[]) inputs.get(i);
				File out = new File(dir, input[1]);
				out.getParentFile().mkdirs();
				transform(container, input[0], xslt, out.getAbsolutePath(), params);
				outputFiles.add(input[1]);
			}
		}
		else {
			String key = "Error.ParamNotSpecified.fmt.txt";
			String desc = DProUtil.formatString(getErrorBundle(), key, getName(), PARAM_TO_DIR);
			throw new ServiceFailedException(desc);
		}

		results.setOutputFiles(outputFiles);
		return results;
	}


	/**
	 * Transforms an XML file with an XSLT stylesheet. Relative file names are
	 * taken relative to the container's directory.
	 *
	 * @param cc the container holding the files
	 * @param inputFile the XML file to transform
	 * @param xsltFile the XSLT stylesheet
	 * @param outputFile the file to write the result to; it is replaced if it exists
	 * @param nameValueParams stylesheet parameters as name, value, name, value, ...; may be null
	 * @throws ServiceFailedException if the transform fails
	 */
	public static void transform(ContainerContext cc, String inputFile, String xsltFile,
			String outputFile, String[] nameValueParams) throws ServiceFailedException
	{
		File in = getAbsoluteFile(cc, inputFile);
		File xslt = getAbsoluteFile(cc, xsltFile);
		File out = getAbsoluteFile(cc, outputFile);

		try {
			TransformerFactory factory = TransformerFactory.newInstance();
			Transformer transformer = factory.newTransformer(new StreamSource(xslt));
			int count = (nameValueParams == null) ? 0 : nameValueParams.length;
			for (int i = 0; i + 1 < count; i += 2) {
				transformer.setParameter(nameValueParams[i], nameValueParams[i + 1]);
			}

			OutputStream os = new BufferedOutputStream(new FileOutputStream(out));
			try {
				transformer.transform(new StreamSource(in), new StreamResult(os));
			}
			finally {
				os.close();
			}
		}
		catch (Exception e) {
			String text = (e.getMessage() == null) ? e.toString() : e.getMessage();
			String key = "Error.Transforming.fmt.txt";
			String desc = DProUtil.formatString(getErrorBundle(), key, SERVICE_NAME,
					in.getAbsolutePath(), xslt.getAbsolutePath(), text);
			throw new ServiceFailedException(desc, e);
		}
	}
}
