package com.ralnoro.dpro.common;

import java.util.regex.Pattern;

/**
 * Holds the settings for one input prompt. Defaults: cancel is allowed, empty input is not
 * allowed, and whitespace is not trimmed. This class is not Serializable.
 */
public class InputPromptInfoImpl implements InputPromptInfo
{
  public InputPromptInfoImpl(String desc,String prompt)
  {
    setDescription(desc);
    setPrompt(prompt);
    // These calls set the same defaults that the setter docs state, so a new instance matches the
    // documentation without further setup.
    setAllowCancelInput(true);
    setAllowEmptyInput(false);
    setTrimWhitespace(false);
  }

  /**
   * {@inheritDoc}
   */
  public boolean getAllowCancelInput()
  {
    return this.allowCancelInput;
  }

  /**
   * {@inheritDoc}
   */
  public boolean getAllowEmptyInput()
  {
    return allowEmptyInput;
  }

  /**
   * {@inheritDoc}
   */
  public String[] getChoiceDescriptions()
  {
    return DProUtil.cloneStringArray(this.choiceDescriptions);
  }

  /**
   * {@inheritDoc}
   */
  public String[] getChoices()
  {
    return DProUtil.cloneStringArray(this.choices);
  }

  /**
   * {@inheritDoc}
   */
  public String getDescription()
  {
    return description;
  }

  /**
   * {@inheritDoc}
   */
  public String getInputErrorMessage()
  {
    return inputErrorMessage;
  }

  /**
   * {@inheritDoc}
   */
  public Pattern getInputFormat()
  {
    return inputFormat;
  }

  /**
   * {@inheritDoc}
   */
  public String getPrompt()
  {
    return this.prompt;
  }

  /**
   * {@inheritDoc}
   */
  public boolean getTrimWhitespace()
  {
    return this.trimWhitespace;
  }

  /**
   * Sets whether the user should be allowed to type <code>CANCEL</code> when
   * prompted for input. This value is <code>true</code> by default.
   * @param allowCancel
   * <code>true</code> means allow the input of <code>CANCEL</code>;
   * <code>false</code> means don't allow it
   * @see #setAllowEmptyInput(boolean)
   */
  public void setAllowCancelInput(boolean allowCancel)
  {
    this.allowCancelInput = allowCancel;
  }

  /**
   * Sets whether empty input can be given by the user. The default value
   * is <code>false</code>.
   * @param allow
   * <code>true</code> means allow empty input; <code>false</code> means
   * don't allow it
   * @see #setAllowCancelInput(boolean)
   * @see #setInputFormat(Pattern)
   */
  public void setAllowEmptyInput(boolean allow)
  {
    allowEmptyInput = allow;
  }

  /**
   * Sets the choices, without descriptions.
   * @param choices
   * the choices to be presented to the user
   * @see #setChoices(String[], String[])
   */
  public void setChoices(String[] choices)
  {
    // The one-argument form leaves the descriptions null.
    setChoices(choices,null);
  } // setChoices(String[])

  /**
   * Sets the choices.
   * @param choices
   * the choices to be presented to the user; the description is optional;
   * the client may then choose the value to return
   * @param descriptions
   * the descriptions for each value; can be <code>null</code>
   * @see com.ralnoro.dpro.ui.UserInterface.Client#getInputChoice(InputPromptInfo)
   */
  public void setChoices(String[] choices,String[] descriptions)
  {
    this.choices = DProUtil.cloneStringArray(choices);
    // Nothing here checks that descriptions has the same length as choices; either array may be
    // null.
    this.choiceDescriptions = DProUtil.cloneStringArray(descriptions);
  }

  /**
   * Sets the description.
   * @param desc
   * the description
   */
  public void setDescription(String desc)
  {
    description = desc;
  }

  /**
   * Sets the error message that is displayed when input is invalid.
   * @param msg
   * the message to be displayed
   */
  public void setInputErrorMessage(String msg)
  {
    inputErrorMessage = msg;
  }

  /**
   * Sets the input format. This is a regular expression that can be used to
   * validate the user's input. A format of <code>null</code> means that no
   * checking for this pattern is done.
   * @param format
   * the format; can be <code>null</code>
   * @see #setInputErrorMessage(String)
   * @see java.util.regex.Pattern
   */
  public void setInputFormat(Pattern format)
  {
    // null turns off format checking; an error message is only useful when a format is set.
    inputFormat = format;
  }

  /**
   * Sets the prompt that is issued to the user.
   * @param prompt
   * the prompt information
   * @see #setChoices(String[], String[])
   * @see com.ralnoro.dpro.ui.UserInterface.Client#getInputChoice(InputPromptInfo)
   */
  public void setPrompt(String prompt)
  {
    this.prompt = prompt;
  }

  /**
   * Sets whether whitespace should be trimmed off the ends of the user's input,
   * and choices. The default value is <code>false</code>.
   * @param trim
   * whether to trim the input
   * @see #setInputFormat(Pattern)
   */
  public void setTrimWhitespace(boolean trim)
  {
    this.trimWhitespace = trim;
  }

  private boolean allowCancelInput;
  private boolean allowEmptyInput;
  private boolean trimWhitespace;
  private String description;
  private String prompt;
  /**
   * null until setChoices() is called.
   */
  private String[] choices;
  private String[] choiceDescriptions;
  private Pattern inputFormat;
  /**
   * null by default; set it together with setInputFormat().
   */
  private String inputErrorMessage;
}
