package com.ralnoro.dpro.common;

import java.util.regex.Pattern;

/**
 * Represents information to show when a script wants to read input from a user, either through a GUI or through the
 * command prompt.
 */
public interface InputPromptInfo
{

	/**
	 * Whether the user is allowed to cancel the prompt without specifying a value.
	 * 
	 * @return true if the input may be cancelled
	 */
	boolean getAllowCancelInput();

	/**
	 * Whether the empty string is a valid input value.
	 * 
	 * @return true if the empty string is a valid input value
	 */
	boolean getAllowEmptyInput();

	/**
	 * Optional values the user can choose from.
	 * 
	 * @return the choices the user can select from, or null if the user is to enter a value.
	 */
	String[] getChoices();

	/**
	 * Optional text describing each of the choices returned by {@link #getChoices()}.
	 * 
	 * @return additional text describing each choice, or null if not defined.
	 */
	String[] getChoiceDescriptions();

	/**
	 * A short description of the input value being prompted for. Can be null.
	 * 
	 * @return a short description of the input value being prompted for.
	 */
	String getDescription();

	/**
	 * A user-friendly message that describes the problem with the user-specified input value, typically shown when the
	 * value doesn't match the input format.
	 * <p>
	 * Can be null, in which case the message shown depends on the implementation.
	 * 
	 * @return the message to display to the User on problem with their specified input value.
	 */
	String getInputErrorMessage();

	/**
	 * The format of the value being specified, in the form of a regular expression (see {@link Pattern}).
	 * <p>
	 * Can be null, which means any value the User specifies will be considered acceptable.
	 * 
	 * @return the input format, or null
	 */
	Pattern getInputFormat();

	/**
	 * The text to prompt the User for input, like "Enter a date (YYYY-MM-DD):".
	 * 
	 * @return the text to prompt the User for input.
	 */
	String getPrompt();

	/**
	 * Whether to trim whitespace off the beginning and end of the input String.
	 * 
	 * @return true if the whitespace should be trimmed off the user specified input value, before returning the
	 * input value to the script.
	 */
	boolean getTrimWhitespace();
}
