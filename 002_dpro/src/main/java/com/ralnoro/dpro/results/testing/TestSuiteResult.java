/*
 * Holds the outcome of one test suite run: its descriptive params, start and end times, an ordered
 * list of TestResult entries, report display flags, and captured stdout and stderr. write
 * serializes this state as DOM children of a parent element, and read rebuilds it from such
 * children. The pass, failure, error, timeout and warning counts are not stored; each one is
 * computed on demand by scanning the list for one status code. Each testResult child is read by
 * its own TestResult, and writing is handed to each entry in list order.
 */
package com.ralnoro.dpro.results.testing;

import com.ralnoro.dpro.common.XmlUtil;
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

public class TestSuiteResult extends ResultBase implements FormatterWritable
{

	/**
	 * May stay null; write emits a type param only when it is set.
	 */
	private String					type;

	/**
	 * May stay null; write emits a command param only when it is set.
	 */
	private String					command;

	private String					provider;

	/**
	 * Raw list whose elements are always TestResult, because addTestResult is the only way entries
	 * are added; getCountImpl and getTestResult cast on that basis.
	 */
	private List					testResults;
	/**
	 * Null until set; write then falls back to a fresh default TestResultsReportInfo.
	 */
	private TestResultsReportInfo	reportInfo;

	/**
	 * Defaults to 0, as does endTime, so an unset pair passes the check in write and produces a
	 * time of 0.
	 */
	private long					startTime;

	private long					endTime;


	/**
	 * Resource bundle base name for the message used when reportInfo holds an unknown field.
	 */
	private static final String	MSG			= "com.ralnoro.dpro.results.testing.TestSuiteResult"; 

	private static final String	ROOT_ELEMENT	= "TestSuiteResults"; 



	public TestSuiteResult ()
	{
		// A suite built this way has null name, description and provider until read or the setters
		// fill them.
		this (null, null, null);
	}

	public TestSuiteResult (String name, String desc, String server)
	{

		super ();

		setName (name);
		setDescription (desc);
		setProvider (server);

		// The list starts empty, so every count is 0 until results are added.
		testResults = new ArrayList ();

	}



	/**
	 * Add a field element as a subelement of parent.
	 */
	private void addFieldElem (Document doc, Element parent, String data, boolean value)
	{
		Element temp = doc.createElement ("field");
		temp.setAttribute ("data", data);
		// The boolean is stored as CDATA text "true" or "false", which read turns back into a flag
		// with Boolean.valueOf.
		temp.appendChild (doc.createCDATASection ( "" + value));
		parent.appendChild (temp);
	}

	/**
	 * Add a param element as a subelement of parent.
	 */
	private void addParamElem (Document doc, Element parent, String name, String value)
	{
		Element paramElem = doc.createElement ("param"); 
		paramElem.setAttribute ("name", name); 
		// Per DOM, a null value leaves the element with no text, so a null description still
		// yields an empty desc param.
		paramElem.setTextContent (value);
		parent.appendChild (paramElem);
	}

	public void addTestResult (TestResult testResult)
	{
		// Appends without checking for duplicates; the same object added twice is counted twice.
		testResults.add (testResult);
	}

	/**
	 * Get the command string that was executed. This may return null
	 */
	public String getCommand ()
	{
		return command;
	}


	/**
	 * Linear scan that counts entries whose result code equals testStatus. For example, codes [0,
	 * 1, 0, 4] give 2 for status 0, 1 for status 1 and 0 for status 2.
	 */
	private int getCountImpl (int testStatus)
	{

		int count = 0;
		TestResult tr;
		for (Iterator i = testResults.iterator (); i.hasNext ();)
		{
			tr = (TestResult) i.next ();
			if (tr.getResult () == testStatus)
			{
				count += 1;
			}
		}
		return count;
	}
	
	/**
	 * Get the time the test suite ended
	 */
	public long getEndTime ()
	{
		return endTime;
	}
	

	/**
	 * Get the number of results with an error result code
	 */
	public int getErrorCount ()
	{
		return getCountImpl (2);
	}

	/**
	 * Get the number of results with a failure result code
	 */
	public int getFailureCount ()
	{
		return getCountImpl (1);
	}

	/**
	 * Get the number of results with a pass result code
	 */
	public int getPassCount ()
	{
		return getCountImpl (0);
	}

	/**
	 * Get the provider (also called the <i>service provider</i>).
	 */
	public String getProvider ()
	{
		return provider;
	}

	public TestResultsReportInfo getReportInfo ()
	{
		return reportInfo;
	}

	/**
	 * Get the name of the root element for this document.
	 */
	public String getRootElementName ()
	{
		return TestSuiteResult.ROOT_ELEMENT;
	}

	/**
	 * Get the time the test suite started
	 */
	public long getStartTime ()
	{
		return startTime;
	}
	
	/**
	 * Get the number of TestResults
	 */
	public int getTestResultCount ()
	{
		return testResults.size ();
	}

	/**
	 * Get the TestResult at the index.
	 */
	public TestResult getTestResult (int index)
	{
		// Throws IndexOutOfBoundsException when index is outside 0 to getTestResultCount() - 1.
		return (TestResult) testResults.get (index);
	}


	/**
	 * Get the number of results with a timeout result code
	 */
	public int getTimeoutCount ()
	{
		return getCountImpl (3);
	}


	/**
	 * Get the type of program being tested.
	 *
	 * @return May return null
	 */
	public String getType ()
	{
		return type;
	}


	/**
	 * Get the number of results with a warning result code
	 */
	public int getWarningCount ()
	{
		return getCountImpl (4);
	}


	/**
	 * Appends to the existing result list rather than replacing it, so reading twice into one
	 * object duplicates the entries.
	 */
	public void read (Document doc, Element root) 
	throws InvalidResultFileException 
	{

		NodeList childNodes = root.getChildNodes ();
		
		Node child;
		Element elem;
		Element elem2;
		String name;
		String paramName;
		String paramValue;
		boolean show;
		for (int i = 0; i < childNodes.getLength (); i++)
		{
		
			child = childNodes.item (i);
			
			// Only element children are handled; text, comment and other node types fall through,
			// and unknown element names are also ignored.
			switch (child.getNodeType ())
			{
			case Node.ELEMENT_NODE :

				elem = (Element) child;
				name = elem.getNodeName ();

				if ("params".equals (name)) 
				{
					// getElementsByTagName matches param elements at any depth under params, not
					// only direct children.
					NodeList paramNodes = elem.getElementsByTagName ("param"); 
					for (int j = 0; j < paramNodes.getLength (); j++)
					{
						elem2 = (Element) paramNodes.item (j);
						paramName = elem2.getAttribute ("name"); 
						paramValue = XmlUtil.getAllChildText (elem2);
						
						// Unknown param names are skipped. A repeated param overwrites the earlier
						// value because the last one read wins.
						if ("command".equals (paramName)) 
						{
							setCommand (paramValue);
						}
						else if ("desc".equals (paramName)) 
						{
							setDescription (paramValue);
						}						
						else if ("endTime".equals (paramName)) 
						{
							// If the text is not a valid long, the exception is swallowed and
							// endTime keeps its previous value, 0 when never set.
							long time = -1;
							try
							{
								time = Long.parseLong (paramValue);
								setEndTime (time);
							}
							catch (NumberFormatException nfe)
							{ /* ignore */
							}
						}
						else if ("name".equals (paramName)) 
						{
							setName (paramValue);
						}
						else if ("server".equals (paramName)) 
						{
							setProvider (paramValue);
						}
						else if ("startTime".equals (paramName)) 
						{
							long time = -1;
							try
							{
								time = Long.parseLong (paramValue);
								setStartTime (time);
							}
							catch (NumberFormatException nfe)
							{ /* ignore */
							}
						}
						else if ("type".equals (paramName)) 
						{
							setType (paramValue);
						}

					} // end for j
				}
				else if ("testResult".equals (name)) 
				{

					// Each testResult element becomes a new TestResult that parses its own
					// subtree. It is added in document order, so indexes follow the file order.
					TestResult tr = new TestResult (null);
					tr.read (doc, elem);
					addTestResult (tr);

				}
				else if ("reportInfo".equals (name)) 
				{

					TestResultsReportInfo info = new TestResultsReportInfo ();
					
					NodeList grandkids = elem.getElementsByTagName ("field"); 
					for (int j = 0; j < grandkids.getLength (); j++)
					{
						elem2 = (Element) grandkids.item (j);
						
						String field = elem2.getAttribute ("data"); 
						// getTextContent includes CDATA content. Boolean.valueOf gives true only
						// for "true" in any case, so an empty or other value reads as false.
						String visibleStr = elem2.getTextContent ();
						show = Boolean.valueOf (visibleStr).booleanValue ();
						
						
						if ("numberTests".equals (field)) 
						{
							info.setNumberTestsOnMainPage (show);
						} 
						else if ("detailedInfo".equals (field)) 
						{
							info.setShowDetailedTestInfo (show);
						} 
						else if ("showTestAssocFilesOnMainPage".equals (field)) 
						{
							info.setShowTestAssociatedFilesOnMainPage (show);
						}
						else if ("showTestAssocFilesOnTestPages".equals (field)) 
						{
							info.setShowTestAssociatedFilesOnTestPages (show);
						}						
						else if ("showTestCommandsOnMainPage".equals (field)) 
						{
							info.setShowTestCommandsOnMainPage (show);
						}
						else if ("showTestCommandsOnTestPages".equals (field)) 
						{
							info.setShowTestCommandsOnTestPages (show);
						}
						else if ("showTestDescsOnMainPage".equals (field)) 
						{
							info.setShowTestDescriptionsOnMainPage (show);
						}
						else if ("showTestDescsOnTestPages".equals (field)) 
						{
							info.setShowTestDescriptionsOnTestPages (show);
						}
						else if ("showTestRCsOnMainPage".equals (field)) 
						{
							info.setShowTestRCsOnMainPage (show);
						}
						else if ("showTestRCsOnTestPages".equals (field)) 
						{
							info.setShowTestRCsOnTestPages (show);
						}
						else if ("showTestSuiteAssocFilesOnMainPage".equals (field)) 
						{
							info.setShowTestSuiteAssociatedFilesOnMainPage (show);
						}
						else if ("showTestSuiteCommandOnMainPage".equals (field)) 
						{
							info.setShowTestSuiteCommandOnMainPage (show);
						}
						else if ("showTestSuiteDescOnMainPage".equals (field)) 
						{
							info.setShowTestSuiteDescriptionOnMainPage (show);
						}
						else if ("showTestSuiteStderrOnMainPage".equals (field)) 
						{
							info.setShowTestSuiteStderrOnMainPage (show);
						}
						else if ("showTestSuiteStdoutOnMainPage".equals (field)) 
						{
							info.setShowTestSuiteStdoutOnMainPage (show);
						}
						else if ("showTestSuiteTimeOnMainPage".equals (field)) 
						{
							info.setShowTestSuiteTimeOnMainPage (show);
						}
						else if ("showTestTimesOnMainPage".equals (field)) 
						{
							info.setShowTestTimesOnMainPage (show);
						}
						else if ("showTestTimesOnTestPages".equals (field)) 
						{
							info.setShowTestTimesOnTestPages (show);
						} 
						else 
						{
							// Any field name not listed above aborts the whole read. setReportInfo
							// is then never reached, and results already added by earlier children
							// stay in the list.
							ResourceBundle msg = ResourceBundle.getBundle (MSG);
							String desc = msg.getString ("Error.ReportInfo.InvalidValue.fmt.txt"); 
							desc = MessageFormat.format (desc, field);
					        throw new InvalidResultFileException (desc);
						}
						
					}
					
					// Set only after every field parsed, so a failed read never replaces the
					// previous reportInfo.
					setReportInfo (info);
					
				}
				else if ("stdout".equals (name)) 
				{
					setStdout (XmlUtil.getAllChildText (elem));
				}
				else if ("stderr".equals (name)) 
				{
					setStderr (XmlUtil.getAllChildText (elem));
				}
				
				break;			
			}
		
		}

	}

	public void setCommand (String command)
	{
		this.command = command;
	}

	public void setEndTime (long endTime) 
	{
		this.endTime = endTime;
	}

	protected void setProvider (String provider)
	{
		this.provider = provider;
	}

	public void setReportInfo (TestResultsReportInfo reportInfo)
	{
		this.reportInfo = reportInfo;
	}
	
	public void setStartTime (long startTime) 
	{
		this.startTime = startTime;
	}
	
	public void setType (String type) 
	{
		this.type = type;
	}

	public void write (Document doc, Element parent) 
	{

		// The params element is always written, even when only desc, name and server are present.
		Element paramsElem = doc.createElement ("params"); 
		parent.appendChild (paramsElem);
		
		if (getCommand () != null)
		{
			addParamElem (doc, paramsElem, "command", getCommand ()); 
		}
		
		addParamElem (doc, paramsElem, "desc", getDescription ()); 
		
		addParamElem (doc, paramsElem, "name", getName ()); 
		addParamElem (doc, paramsElem, "server", getProvider ()); 

		// output time, if we know it
		if ((getStartTime () > -1) && (getEndTime () > -1))
		{
			long time = getEndTime () - getStartTime ();
			addParamElem (doc, paramsElem, "time", "" + time); 
		}

		if (getType () != null) 
		{
			addParamElem (doc, paramsElem, "type", getType ()); 
		}

		// Each result appends its own elements to the same parent, after params and before
		// reportInfo.
		for (int i = 0; i < getTestResultCount (); i++)
		{
			getTestResult (i).write (doc, parent);
		}


		TestResultsReportInfo info = getReportInfo ();
		if (info == null)
		{
			// A reportInfo element is always emitted; without stored info, the flags come from a
			// default TestResultsReportInfo.
			info = new TestResultsReportInfo ();
		}
		Element elem = doc.createElement ("reportInfo"); 
		parent.appendChild (elem);
		
		// The data attribute names here must match the names read compares against; a name unknown
		// to read makes it throw InvalidResultFileException.
		addFieldElem (doc, elem, "numberTests", info.getNumberTestsOnMainPage ());
		addFieldElem (doc, elem, "detailedInfo", info.getShowDetailedTestInfo ());

		addFieldElem (doc, elem, "showTestAssocFilesOnMainPage", info.getShowTestAssociatedFilesOnMainPage ());
		addFieldElem (doc, elem, "showTestAssocFilesOnTestPages", info.getShowTestAssociatedFilesOnTestPages ());

		addFieldElem (doc, elem, "showTestCommandsOnMainPage", info.getShowTestCommandsOnMainPage ());
		addFieldElem (doc, elem, "showTestCommandsOnTestPages", info.getShowTestCommandsOnTestPages ());

		addFieldElem (doc, elem, "showTestDescsOnMainPage", info.getShowTestDescriptionsOnMainPage ());
		addFieldElem (doc, elem, "showTestDescsOnTestPages", info.getShowTestDescriptionsOnTestPages ());

		addFieldElem (doc, elem, "showTestRCsOnMainPage", info.getShowTestRCsOnMainPage ());
		addFieldElem (doc, elem, "showTestRCsOnTestPages", info.getShowTestRCsOnTestPages ());

		addFieldElem (doc, elem, "showTestSuiteAssocFilesOnMainPage", info.getShowTestSuiteAssociatedFilesOnMainPage ());

		addFieldElem (doc, elem, "showTestSuiteCommandOnMainPage", info.getShowTestSuiteCommandOnMainPage ());
		addFieldElem (doc, elem, "showTestSuiteDescOnMainPage", info.getShowTestSuiteDescriptionOnMainPage ());

		addFieldElem (doc, elem, "showTestSuiteStderrOnMainPage", info.getShowTestSuiteStderrOnMainPage ());
		addFieldElem (doc, elem, "showTestSuiteStdoutOnMainPage", info.getShowTestSuiteStdoutOnMainPage ());

		addFieldElem (doc, elem, "showTestSuiteTimeOnMainPage", info.getShowTestSuiteTimeOnMainPage ());
		addFieldElem (doc, elem, "showTestTimesOnMainPage", info.getShowTestTimesOnMainPage ());
		addFieldElem (doc, elem, "showTestTimesOnTestPages", info.getShowTestTimesOnTestPages ());
		
		// stdout and stderr always come last, after params, the results and reportInfo; read
		// matches children by name, so this order does not matter to it.
		XmlUtil.addTagWithTextContent (doc, parent, "stdout", getStdout ());
		XmlUtil.addTagWithTextContent (doc, parent, "stderr", getStderr ());
	}
}
