/*
 * Turns a millisecond span into a localized text of days, hours, minutes and seconds, and stores
 * it in a contract session variable. handleNode takes the span from a timeSpan attribute, or
 * computes it as endTime minus startTime, where endTime defaults to the current clock. Each value
 * has variables replaced and is parsed by getLong, which rejects anything that is not a
 * non-negative long. formatElapsedTime then builds the text from unit patterns that are loaded
 * once from the class's resource bundle when the class is initialized.
 */
package com.ralnoro.dpro.contract.parser;

import com.ralnoro.dpro.common.InvalidContractException;
import com.ralnoro.dpro.common.NodeHandlerException;
import com.ralnoro.dpro.controller.ContractSession;

import java.io.File;
import java.io.IOException;
import java.rmi.RemoteException;
import java.text.ChoiceFormat;
import java.text.MessageFormat;
import java.util.ResourceBundle;

import org.jdom.Element;

/** A node handler for &lt;getTimeSpanString&gt; nodes.
 */
public class GetTimeSpanStringNodeHandler extends AbstractActionNodeHandler
{
    /*------------------------------------------------------------------------
     *    static final objects
     *------------------------------------------------------------------------*/
    /** The tag name handled by this class. */
    public static final String HANDLED_NODE_TYPE = "getTimeSpanString";    

    /*------------------------------------------------------------------------
     *    private static final objects
     *------------------------------------------------------------------------*/
    private static final String PARAM_FORMAT = "format";
    private static final String ATTR_END_TIME = "endTime";
    private static final String ATTR_START_TIME = "startTime";
    private static final String ATTR_TIME_SPAN = "timeSpan";
    private static final String ATTR_VAR = "variable";

	/**
	 * Unit ratios used to split the span: hours per day, minutes per hour, seconds per minute and
	 * milliseconds per second.
	 */
	private static final int ONE_DAY = 24;
	private static final int ONE_HOUR = 60;
	private static final int ONE_MINUTE = 60;
	private static final int ONE_SECOND = 1000;

	/**
	 * ChoiceFormat limits: a value below 1 (zero or negative) picks index 0, exactly 1 picks index
	 * 1, and 2 or more picks index 2 of each unit array below.
	 */
	private static final double [] LIMITS =
		{0d, 1d, 2d}; // Below, equal, and above 1

	private static final String [] DAYS_PART, HOURS_PART, MINUTES_PART, SECONDS_PART;

    private static final String MSG = "com.ralnoro.dpro.contract.parser.GetTimeSpanStringNodeHandler";

    /**
     * Runs once at class initialization, so a missing bundle or key throws here and leaves the
     * class unusable. Only the seconds unit has a text for zero, so a span under one second still
     * yields a seconds part.
     */
    static
	{
		ResourceBundle msg = ResourceBundle.getBundle(MSG);

		DAYS_PART = new String []
			{"", // Zero days are omitted
			 msg.getString("OneDay.fmt.txt"),
			 msg.getString("MultipleDays.fmt.txt")};
		HOURS_PART = new String []
			{"", // Zero hours are omitted
			  msg.getString("OneHour.fmt.txt"),
			  msg.getString("MultipleHours.fmt.txt")};
		MINUTES_PART = new String []
			{"", // Zero minutes are omitted
			  msg.getString("OneMinute.fmt.txt"),
			  msg.getString("MultipleMinutes.fmt.txt")};
		SECONDS_PART = new String []
			{msg.getString("ZeroSeconds.fmt.txt"),
			  msg.getString("OneSecond.fmt.txt"),
			  msg.getString("MultipleSeconds.fmt.txt")};
	}

    /*------------------------------------------------------------------------
     *    constructors
     *------------------------------------------------------------------------*/
    /** Constructor for GetTimeSpanStringNodeHandler.
     */
    public GetTimeSpanStringNodeHandler()
    {
        super(HANDLED_NODE_TYPE);
    }

    /*------------------------------------------------------------------------
     *    static methods
     *------------------------------------------------------------------------*/
	/** Format an elapsed time as &lt;time span&gt; &lt;time units&gt;.
	 * @return a string representing the elapsed time as no more than
	 * four units (days, hours, minutes, and seconds); zero days, hours
	 * and minutes are omitted.
	 *
     * @param millis time in milliseconds.
	 */
	public static String formatElapsedTime(long millis)
	{
		// Each of the four arguments is rendered only by the ChoiceFormat set for its index, and
		// the pattern adds no separators, so any spacing must come from the bundle texts. When a
		// chosen text contains '{', MessageFormat formats it again with the same arguments, which
		// lets a text embed its count.
		MessageFormat fmt = new MessageFormat("{0}{1}{2}{3}");

		ChoiceFormat DAYS_FORMAT =
			new ChoiceFormat(LIMITS, DAYS_PART);
		ChoiceFormat HOURS_FORMAT =
			new ChoiceFormat(LIMITS, HOURS_PART);
		ChoiceFormat MINUTES_FORMAT =
			new ChoiceFormat(LIMITS, MINUTES_PART);
		ChoiceFormat SECONDS_FORMAT =
			new ChoiceFormat(LIMITS, SECONDS_PART);

		fmt.setFormat(0, DAYS_FORMAT);
		fmt.setFormat(1, HOURS_FORMAT);
		fmt.setFormat(2, MINUTES_FORMAT);
		fmt.setFormat(3, SECONDS_FORMAT);

		// Each value is the whole total in that unit, truncated toward zero, and the remainders
		// below keep only the part not covered by the next larger unit. Example: 90061000 ms gives
		// 90061 s, 1501 min, 25 h and 1 day, so the arguments are 1, 1, 1, 1 and every unit uses
		// its single-count text.
		long seconds = millis / ONE_SECOND;
		long minutes = seconds / ONE_MINUTE;
		long hours = minutes / ONE_HOUR;
		long days = hours / ONE_DAY;

		// Days are not reduced by any larger unit, so a span of many days shows as one large day
		// count.
		Object [] args = {days, hours % ONE_DAY,
						  minutes % ONE_MINUTE,
						  seconds % ONE_MINUTE};

		return fmt.format(args);
	}

    /*------------------------------------------------------------------------
     *    private methods
     *------------------------------------------------------------------------*/
    /** Returns the evaluated attribute value as a number.
     * @param attr name of the attribute
     * @param orig original string (before variable substitution)
     * @param evaluated string after variable substitution containing string
     * form of requested number
     *
     * @throws InvalidContractException thrown if evaluated does not represent
     * a non-negative integer.
     */
    private long getLong(String attr, String orig, String evaluated, ContractRunner runner)
    	throws InvalidContractException
    {
        try
        {
            long l = Long.parseLong(evaluated);
            // A negative value is sent into the same catch as unparsable text. Both cases report
            // the same invalid-attribute error, giving the node type, the attribute name, the
            // evaluated text and the original text.
            if (l < 0) throw new NumberFormatException();
            return l;
        }
        catch (NumberFormatException nfe)
        {
            ResourceBundle msg = runner.getErrorBundle();
            String desc = msg.getString("Error.InvalidAttribute.fmt.txt");
            desc = MessageFormat.format(desc,
                getHandledNodeType(), attr, evaluated, orig);
            throw new InvalidContractException(desc);
        }
    }

	//-------------------------------------------------------//
	// com.ralnoro.dpro.contract.parser.NodeHandler interface implementation //
	//-------------------------------------------------------//
    @Override
    public NodeHandlerResults handleNode(Element node, ContractRunner runner,
        ContractSession session, File contract)
    	throws IOException, RemoteException, InvalidContractException,
            NodeHandlerException
    {
    	// Process the node.
        NodeHandlerResults res;
		DefaultNodeHandlerResults ndhr = new DefaultNodeHandlerResults();
		String formatStr, timeSpanStr, startTimeStr, endTimeStr, evaluated;
		String orig;
		long startTime, endTime, timeSpan;

		formatStr = node.getChildText(PARAM_FORMAT);
		if (formatStr != null)
			formatStr = session.replaceVariables(formatStr);

		// Only two sources are accepted: timeSpan alone, or startTime with an optional endTime.
		// Pairing timeSpan with either of the others is rejected below.
		timeSpan = 0;
		timeSpanStr = node.getAttributeValue(ATTR_TIME_SPAN);
		if (timeSpanStr == null)
		{
			startTimeStr = node.getAttributeValue(ATTR_START_TIME);
			if (startTimeStr != null)
			{
				evaluated = session.replaceVariables(startTimeStr);
				startTime = getLong(ATTR_START_TIME, startTimeStr, evaluated, runner);
				endTimeStr = node.getAttributeValue(ATTR_END_TIME);
				endTime = 0;
				// Without endTime the span runs up to the moment the node is handled, measured by
				// the system clock in milliseconds, so startTime must be on the same scale.
				if (endTimeStr == null)
					endTime = System.currentTimeMillis();
				else
				{
					evaluated = session.replaceVariables(endTimeStr);
					endTime = getLong(ATTR_END_TIME, endTimeStr, evaluated, runner);
				}
				// The difference itself is not range-checked: a startTime after endTime gives a
				// negative span, and every negative component falls in the first ChoiceFormat
				// range.
				timeSpan = endTime - startTime;
			}
			else
			{
	            // Neither timeSpan nor startTime was given, so the message names both
	            // alternatives.
	            ResourceBundle msg = runner.getErrorBundle();
	            String desc = msg.getString("Error.AttributeMissing2.fmt.txt");
	            desc = MessageFormat.format(desc,
	                getHandledNodeType(), ATTR_TIME_SPAN, ATTR_START_TIME);
	            throw new InvalidContractException(desc);
			}
		}
		else
		{
			if (node.getAttributeValue(ATTR_START_TIME) != null)
			{	// Cannot specify both timeSpan and startTime attributes.
				ResourceBundle msg = runner.getErrorBundle();
	            String desc = msg.getString("Error.CannotSpecifyBoth.fmt.txt");
	            desc = MessageFormat.format(desc,
	                ATTR_TIME_SPAN, ATTR_START_TIME, getHandledNodeType());
	            throw new InvalidContractException(desc);
			}
			if (node.getAttributeValue(ATTR_END_TIME) != null)
			{	// Cannot specify timeSpan and endTime attributes.
				ResourceBundle msg = runner.getErrorBundle();
	            String desc = msg.getString("Error.CannotSpecifyBoth.fmt.txt");
	            desc = MessageFormat.format(desc,
	                ATTR_TIME_SPAN, ATTR_END_TIME, getHandledNodeType());
	            throw new InvalidContractException(desc);
			}
			evaluated = session.replaceVariables(timeSpanStr);
			timeSpan = getLong(ATTR_TIME_SPAN, timeSpanStr, evaluated, runner);
		}

		// The variable name is validated by getVariableNameChecked before the span is formatted
		// and stored under it.
		orig = node.getAttributeValue(ATTR_VAR);
		String var = getVariableNameChecked(orig, false, session, runner, contract);

		session.setVariableValue(var, formatElapsedTime(timeSpan));

		res = ndhr;
		return res;
	}
}
