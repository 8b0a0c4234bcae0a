package com.ralnoro.dpro.common;

import java.util.regex.Pattern;

/**
 * Represents information to show when a script wants to read input from the user: the text to display to prompt the
 * user for input, and data format requirements.
 */
public class InputPromptInfoImpl implements InputPromptInfo
{

	// The description of the value this prompt asks for.
	private String description;
	// The text prompt to show to the user.
	private String prompt;
	// The optional list of choices
	private String[] choices;
	// The optional list of choice descriptions
	private String[] choiceDescriptions;
	// The format of the input.
	private Pattern inputFormat;
	// The message to show to the user when there is an input format validation error.
	private String inputErrorMessage;
	// Whether the user is allowed to cancel this prompt without an input value. Defaults to true.
	private boolean allowCancelInput;
	// Whether the user is allowed to complete this prompt with a zero-length-String input value. Defaults to false.
	private boolean allowEmptyInput;
	// If we trim out leading/ending whitespace. Defaults to false.
	private boolean trimWhitespace;

	/**
	 * Creates a new instance of this class.
	 * 
	 * @param desc a short description of the intended meaning of the input value
	 * @param msg the text to prompt the user with, like "Enter xyz: ".
	 */
	public InputPromptInfoImpl(String desc, String msg)
	{
		// Defaults: cancelling is allowed, empty input is rejected and whitespace is kept.
		setDescription(desc);
		setPrompt(msg);
		setAllowCancelInput(true);
		setAllowEmptyInput(false);
		setTrimWhitespace(false);
	}

	public boolean getAllowCancelInput()
	{
		return allowCancelInput;
	}

	public boolean getAllowEmptyInput()
	{
		return allowEmptyInput;
	}

	public String[] getChoiceDescriptions()
	{
		// Returns a copy, so callers cannot change the stored descriptions.
		return DProUtil.cloneStringArray(choiceDescriptions);
	}

	public String[] getChoices()
	{
		// Returns a copy, so callers cannot change the stored choices.
		return DProUtil.cloneStringArray(choices);
	}

	public String getDescription()
	{
		return description;
	}

	public String getInputErrorMessage()
	{
		return inputErrorMessage;
	}

	public Pattern getInputFormat()
	{
		return inputFormat;
	}

	public String getPrompt()
	{
		return prompt;
	}

	public boolean getTrimWhitespace()
	{
		return trimWhitespace;
	}

	/**
	 * Sets whether this prompt can be cancelled, or whether the user is required to specify some value.
	 * 
	 * @param allowCancel true if the user may cancel the prompt
	 */
	public void setAllowCancelInput(boolean allowCancel)
	{
		this.allowCancelInput = allowCancel;
	}

	/**
	 * Sets whether the input value is allowed to be the empty string.
	 * 
	 * @param allowEmptyInput true if the empty string is valid as a user input value
	 */
	public void setAllowEmptyInput(boolean allowEmptyInput)
	{
		this.allowEmptyInput = allowEmptyInput;
	}

	/**
	 * Sets the list of optional choices that the end user can select when providing an input value for this input
	 * prompt, without descriptions.
	 * 
	 * @param choices the list of choices, or null
	 */
	public void setChoices(String[] choices)
	{
		// Passing only choices also clears any descriptions set earlier.
		setChoices(choices, null);
	}

	/**
	 * Sets the list of optional choices that the end user can select when providing an input value for this input
	 * prompt. Both arrays are copied.
	 * 
	 * @param choices the list of choices, or null
	 * @param descriptions additional text that describes each of the choices, or null
	 */
	public void setChoices(String[] choices, String[] descriptions)
	{
		// Stores copies, so later changes to the caller's arrays don't affect this prompt.
		this.choices = DProUtil.cloneStringArray(choices);
		this.choiceDescriptions = DProUtil.cloneStringArray(descriptions);
	}

	/**
	 * Sets a short description of the value this prompt asks for.
	 * 
	 * @param desc a description of the intended meaning of the input value
	 */
	public void setDescription(String desc)
	{
		this.description = desc;
	}

	/**
	 * The message to show to the user when their input value doesn't match the format set through
	 * {@link #setInputFormat(Pattern)}.
	 * 
	 * @param msg the text to display if there is a problem with the user's input value.
	 */
	public void setInputErrorMessage(String msg)
	{
		// Shown only when the input fails the pattern from setInputFormat; null leaves the message
		// to the implementation.
		this.inputErrorMessage = msg;
	}

	/**
	 * Sets the Pattern that the input is expected to match.
	 * 
	 * @param p the pattern, or null if any input value is acceptable.
	 */
	public void setInputFormat(Pattern p)
	{
		// Null means any input value is accepted.
		this.inputFormat = p;
	}

	/**
	 * Sets the text to display to the user to describe the value that should be specified, like
	 * "Enter a date (YYYY-MM-DD):".
	 * 
	 * @param msg the text to prompt the user with.
	 */
	public void setPrompt(String msg)
	{
		this.prompt = msg;
	}

	/**
	 * Specifies whether any beginning or ending whitespace should be trimmed off the input value.
	 * 
	 * @param trim true if the input value should have whitespace trimmed
	 */
	public void setTrimWhitespace(boolean trim)
	{
		this.trimWhitespace = trim;
	}
}
