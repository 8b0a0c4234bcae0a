package com.ralnoro.dpro.results.testing;

import com.ralnoro.dpro.formatter.FormatterWritable;
import com.ralnoro.dpro.results.InvalidResultFileException;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.ResourceBundle;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;

/**
 * Class that represents the results of a set of dproc tests. Each test suite
 * result has a certain amount of globabl data associated with it, and a list of
 * test results (achieved by calling {@link #getTestResult(int)}).
 *
 */
public class TestSuiteResult extends ResultBase implements FormatterWritable {
	private static final String MSG =
		"com.ralnoro.dpro.results.testing.TestSuiteResult";
	/**
	 * Returned by getRootElementName. Write adds its content under a parent supplied by the caller
	 * and does not create this element itself.
	 */
	private static final String ROOT_ELEMENT = "TestSuiteResults";
	private String type;
	/** The command that dproc should run to test */
	private String command;
	/** The server that this test is providing reports for */
	private String provider;
	/** The list of test results */
	private List testResults; // <TestResult>
	private TestResultsReportInfo reportInfo;
	/**
	 * Both times default to 0 when never set. Write treats only negative values as missing, so an
	 * unset pair still produces a time param of 0.
	 */
	private long startTime;
	private long endTime;
	public TestSuiteResult() {
		this(null, null, null);
	}
	public TestSuiteResult(String name, String desc, String server) {
		setName(name);
		setDescription(desc);
		setProvider(server);
		testResults = new ArrayList();
	}
	/**
	 * Adds a field element to the underlying structure of this test suite
	 * result that conforms with the file format.
	 *
	 * @param doc Parent document
	 * @param parent Parent element
	 * @param data Value of the element's "data" attribute
	 * @param value CDATA-Section contained in the element
	 */
	private void addFieldElem(
		Document doc, Element parent, String data, boolean value
	) {
		// The boolean goes out as "true" or "false". Read takes it back with Boolean.valueOf on
		// the text content.
		Element temp = doc.createElement("field");
		temp.setAttribute("data", data);
		temp.appendChild(
			doc.createCDATASection(value + "")
		);
		parent.appendChild(temp);
	}
	/**
	 * Adds a param element to the underlying structure of this test suite
	 * result that conforms with the file format. This is used to track
	 * parameters of this class in a key/value method (where key is the "name"
	 * attribute, and value is the contained text).
	 *
	 * @param doc Parent document
	 * @param parent Parent element
	 * @param name Name of key
	 * @param value key's associated value
	 */
	private void addParamElem(
		Document doc, Element parent, String name, String value
	) {
		Element paramElem = doc.createElement("param");
		paramElem.setAttribute("name", name);
		// Written as plain text rather than CDATA. Read collects it with getAllChildText.
		paramElem.setTextContent(value);
		parent.appendChild(paramElem);
	}
	/**
	 * Adds an existing test result object as a test result of this test
	 * suite result.
	 *
	 * @param testResult The test result to add
	 */
	public void addTestResult(TestResult testResult) {
		testResults.add(testResult);
	}
	/** Concatenates the text of all direct text children of the element */
	static final String getAllChildText(Element elem) {
		String text = null;

		NodeList childNodes = elem.getChildNodes();
		for(int i = 0; i < childNodes.getLength(); i++) {
			Node child = childNodes.item(i);

			if(child instanceof Text) {
				text = (text == null) ? (child.getNodeValue()) :
					(text + child.getNodeValue());
			}
		}

		return text;
	}
	/** Returns the command this test suite used to execute the tests */
	public String getCommand() {
		return command;
	}
	/**
	 * Scans every result on each call. The counts are not cached, so they always include results
	 * added later.
	 */
	private int getCountImpl(int testStatus) {
		int count = 0;
		for(Iterator i = testResults.iterator(); i.hasNext(); ) {
			TestResult tr = (TestResult )i.next();
			if(tr.getResult() == testStatus) {
				count++;
			}
		}
		return count;
	}
	/** Returns the time this test suite finished running */
	public long getEndTime() {
		return endTime;
	}
	/**
	 * Returns the count of test results that have the state of
	 * TestResult.RESULT_ERROR.
	 */
	public int getErrorCount() {
		return getCountImpl(TestResult.RESULT_ERROR);
	}
	/**
	 * Returns the count of test results that have the state of
	 * TestResult.RESULT_FAIL.
	 */
	public int getFailureCount() {
		return getCountImpl(TestResult.RESULT_FAIL);
	}
	/**
	 * Returns the count of test results that have the state of
	 * TestResult.RESULT_PASS.
	 */
	public int getPassCount() {
		return getCountImpl(TestResult.RESULT_PASS);
	}
	/** Returns the provider that ran the tests */
	public String getProvider() {
		return provider;
	}
	/** Returns any report info parameters that were passed with this result */
	public TestResultsReportInfo getReportInfo() {
		return reportInfo;
	}
	public String getRootElementName() {
		return ROOT_ELEMENT;
	}
	/** Returns the time this test suite started running */
	public long getStartTime() {
		return startTime;
	}
	/**
	 * Returns the number of test results contained within this test suite
	 * result.
	 */
	public int getTestResultCount() {
		return testResults.size();
	}
	/**
	 * Returns one of the test results that this test suite result contains.
	 *
	 * @param index Index of result to retrieve, between 0 and {@link
	 * #getTestResultCount()}.
	 * @return Test result
	 */
	public TestResult getTestResult(int index) {
		return (TestResult )testResults.get(index);
	}
	/**
	 * Returns the count of test results that have the state of
	 * TestResult.RESULT_TIMEOUT.
	 */
	public int getTimeoutCount() {
		return getCountImpl(TestResult.RESULT_TIMEOUT);
	}
	/** Returns the type of this test suite */
	public String getType() {
		return type;
	}
	/**
	 * Only element children are handled, and unknown element names are skipped. Test results are
	 * added in document order.
	 */
	public void read(Document doc, Element root)
		throws InvalidResultFileException
	{
		NodeList childNodes = root.getChildNodes();
		for(int i = 0; i < childNodes.getLength(); i++) {
			Node child = childNodes.item(i);

			switch(child.getNodeType()) {
				case Node.ELEMENT_NODE:
					Element elem = (Element )child;
					String name = elem.getNodeName();

					if("params".equals(name)) {
						NodeList paramNodes =
							elem.getElementsByTagName("param");

						// getElementsByTagName also finds param elements nested below the direct
						// children.
						for(int j = 0; j < paramNodes.getLength(); j++) {
							Element elem2 = (Element )paramNodes.item(j);
							String paramName = elem2.getAttribute("name");
							String paramValue = getAllChildText(elem2);
							if("command".equals(paramName)) {
								setCommand(paramValue);
							} else if("desc".equals(paramName)) {
								setDescription(paramValue);
							} else if("endTime".equals(paramName)) {
								long time = -1L;
								try {
									time = Long.parseLong(paramValue);
									setEndTime(time);
								} catch(NumberFormatException nfe) {
									// Bad time
								}
							} else if("name".equals(paramName)) {
								setName(paramValue);
							} else if("server".equals(paramName)) {
								setProvider(paramValue);
							} else if("startTime".equals(paramName)) {
								long time = -1L;
								try {
									time = Long.parseLong(paramValue);
									setStartTime(time);
								} catch(NumberFormatException nfe) {
									// Bad time
								}
							} else if("type".equals(paramName)) {
								setType(paramValue);
							} else {
								// Just ignore other params for right now...
							}
						}
					} else if("testResult".equals(name)) {
						// The null name is replaced by the name attribute inside TestResult.read.
						TestResult tr = new TestResult(null);
						tr.read(doc, elem);
						addTestResult(tr);
					} else if("reportInfo".equals(name)) {
						TestResultsReportInfo info =
							new TestResultsReportInfo();
						NodeList grandkids = elem.getElementsByTagName("field");
						for(int j = 0; j < grandkids.getLength(); j++) {
							// Reassigning elem is harmless because childNodes was captured before
							// the loop.
							elem = (Element )grandkids.item(j);
							String field = elem.getAttribute("data");
							String visibleStr = elem.getTextContent();
							// Only "true", ignoring case, gives true. Any other text, including a
							// value with surrounding whitespace, gives false.
							boolean show = Boolean.valueOf(visibleStr);
							if("numberTests".equals(field)) {
								info.setNumberTestsOnMainPage(show);
							} else if("detailedInfo".equals(field)) {
								info.setShowDetailedTestInfo(show);
							} else if("showTestAssocFilesOnMainPage".equals(field)) {
								info.setShowTestAssociatedFilesOnMainPage(show);
							} else if("showTestAssocFilesOnTestPages".equals(field)) {
								info.setShowTestAssociatedFilesOnTestPages(show);
							} else if("showTestCommandsOnMainPage".equals(field)) {
								info.setShowTestCommandsOnMainPage(show);
							} else if("showTestCommandsOnTestPages".equals(field)) {
								info.setShowTestCommandsOnTestPages(show);
							} else if("showTestDescsOnMainPage".equals(field)) {
								info.setShowTestDescriptionsOnMainPage(show);
							} else if("showTestDescsOnTestPages".equals(field)) {
								info.setShowTestDescriptionsOnTestPages(show);
							} else if("showTestRCsOnMainPage".equals(field)) {
								info.setShowTestRCsOnMainPage(show);
							} else if("showTestRCsOnTestPages".equals(field)) {
								info.setShowTestRCsOnTestPages(show);
							} else if("showTestSuiteAssocFilesOnMainPage".equals(field)) {
								info.setShowTestSuiteAssociatedFilesOnMainPage(show);
							} else if("showTestSuiteCommandOnMainPage".equals(field)) {
								info.setShowTestSuiteCommandOnMainPage(show);
							} else if("showTestSuiteDescOnMainPage".equals(field)) {
								info.setShowTestSuiteDescriptionOnMainPage(show);
							} else if("showTestSuiteStderrOnMainPage".equals(field)) {
								info.setShowTestSuiteStderrOnMainPage(show);
							} else if("showTestSuiteStdoutOnMainPage".equals(field)) {
								info.setShowTestSuiteStdoutOnMainPage(show);
							} else if("showTestSuiteTimeOnMainPage".equals(field)) {
								info.setShowTestSuiteTimeOnMainPage(show);
							} else if("showTestTimesOnMainPage".equals(field)) {
								info.setShowTestTimesOnMainPage(show);
							} else if("showTestTimesOnTestPages".equals(field)) {
								info.setShowTestTimesOnTestPages(show);
							} else {
								// Unlike unknown params, an unknown field name rejects the file.
								// Any field name added to write must also be handled here, or
								// files written by this class stop being readable.
								ResourceBundle msg =
									ResourceBundle.getBundle(MSG);
								String desc = msg.getString("Error.ReportInfo.InvalidValue.fmt.txt");
								desc = MessageFormat.format(desc, field);
								throw new InvalidResultFileException(desc);
							}
						}
						// Without a reportInfo element this stays null. Write then falls back to a
						// default TestResultsReportInfo.
						setReportInfo(info);
					} else if("stdout".equals(name)) {
						setStdout(getAllChildText(elem));
					} else if("stderr".equals(name)) {
						setStderr(getAllChildText(elem));
					}
					break;
			}
		}
	}
	/** Sets the command this test suite used to execute dproc */
	public void setCommand(String command) {
		this.command = command;
	}
	/**
	 * Sets the time when this test suite completed all of it's testing.
	 */
	public void setEndTime(long endTime) {
		this.endTime = endTime;
	}
	/** Sets the provider that ran the tests */
	protected void setProvider(String provider) {
		this.provider = provider;
	}
	/**
	 * Sets the part of the reports that correspond with running this test
	 * suite. This specifies the parts of the reports that actually show the
	 * information we're trying to express with this result object.
	 *
	 * @param reportInfo Information about test results
	 */
	public void setReportInfo(TestResultsReportInfo reportInfo) {
		this.reportInfo = reportInfo;
	}
	/**
	 * Sets the time when this test suite started running it's tests.
	 */
	public void setStartTime(long startTime) {
		this.startTime = startTime;
	}
	/**
	 * Sets the type of test that was ran.
	 */
	public void setType(String type) {
		this.type = type;
	}
	/**
	 * Appends params, each test result, reportInfo, stdout and stderr directly to parent, in that
	 * order. Read expects them as direct children of the element it is given.
	 */
	public void write(Document doc, Element parent) {
		Element paramsElem = doc.createElement("params");
		parent.appendChild(paramsElem);

		if(getCommand() != null) {
			addParamElem(doc, paramsElem, "command", getCommand());
		}
		addParamElem(doc, paramsElem, "desc", getDescription());
		addParamElem(doc, paramsElem, "name", getName());
		addParamElem(doc, paramsElem, "server", getProvider());

		// The time param is the duration endTime - startTime. For example, start 1000 and end 4500
		// give 3500.
		if(getStartTime() > -1L && getEndTime() > -1L) {
			long time = getEndTime() - getStartTime();
			addParamElem(doc, paramsElem, "time", time + "");
		}

		if(getType() != null) { // If present
			addParamElem(doc, paramsElem, "type", getType());
		}

		for(int i = 0; i < getTestResultCount(); i++) {
			getTestResult(i).write(doc, parent);
		}

		TestResultsReportInfo info = getReportInfo();
		// Writing defaults keeps the reportInfo element present, so a later read always sets a
		// non-null report info.
		if(info == null) {
			info = new TestResultsReportInfo();
		}
		Element elem = doc.createElement("reportInfo");
		parent.appendChild(elem);
		addFieldElem(doc, elem,
			"numberTests", info.getNumberTestsOnMainPage());
		addFieldElem(doc, elem,
			"detailedInfo", info.getShowDetailedTestInfo());
		addFieldElem(doc, elem,
			"showTestAssocFilesOnMainPage",
			info.getShowTestAssociatedFilesOnMainPage());
		addFieldElem(doc, elem,
			"showTestAssocFilesOnTestPages",
			info.getShowTestAssociatedFilesOnTestPages());
		addFieldElem(doc, elem,
			"showTestCommandsOnMainPage",
			info.getShowTestCommandsOnMainPage());
		addFieldElem(doc, elem,
			"showTestCommandsOnTestPages",
			info.getShowTestCommandsOnTestPages());
		addFieldElem(doc, elem,
			"showTestDescsOnMainPage",
			info.getShowTestDescriptionsOnMainPage());
		addFieldElem(doc, elem,
			"showTestDescsOnTestPages",
			info.getShowTestDescriptionsOnTestPages());
		addFieldElem(doc, elem,
			"showTestRCsOnMainPage",
			info.getShowTestRCsOnMainPage());
		addFieldElem(doc, elem,
			"showTestRCsOnTestPages",
			info.getShowTestRCsOnTestPages());
		addFieldElem(doc, elem,
			"showTestSuiteAssocFilesOnMainPage",
			info.getShowTestSuiteAssociatedFilesOnMainPage());
		addFieldElem(doc, elem,
			"showTestSuiteCommandOnMainPage",
			info.getShowTestSuiteCommandOnMainPage());
		addFieldElem(doc, elem,
			"showTestSuiteDescOnMainPage",
			info.getShowTestSuiteDescriptionOnMainPage());
		addFieldElem(doc, elem,
			"showTestSuiteStderrOnMainPage",
			info.getShowTestSuiteStderrOnMainPage());
		addFieldElem(doc, elem,
			"showTestSuiteStdoutOnMainPage",
			info.getShowTestSuiteStdoutOnMainPage());
		addFieldElem(doc, elem,
			"showTestSuiteTimeOnMainPage",
			info.getShowTestSuiteTimeOnMainPage());
		addFieldElem(doc, elem,
			"showTestTimesOnMainPage",
			info.getShowTestTimesOnMainPage());
		addFieldElem(doc, elem,
			"showTestTimesOnTestPages",
			info.getShowTestTimesOnTestPages());

		// Always written, even when empty. Read turns an empty element back into null.
		elem = doc.createElement("stdout");
		String str = getStdout();
		if(str != null) {
			elem.appendChild(doc.createCDATASection(str));
		}
		parent.appendChild(elem);
		elem = doc.createElement("stderr");
		str = getStderr();
		if(str != null) {
			elem.appendChild(doc.createCDATASection(str));
		}
		parent.appendChild(elem);
	}
}
