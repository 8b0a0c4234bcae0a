package com.ralnoro.dpro.results.testing;

import com.ralnoro.dpro.formatter.FormatterWritable;

/**
 * The class <code>ResultBase</code> contains the generic attributes that are
 * common to all types of tests.

 */
abstract class ResultBase implements FormatterWritable
{
  /** A description of the result */
  private String desc;

  /** The name of the test */
  private String name;

  /** The STDERR output from the test */
  private String stderr;

  /** The STDOUT output from the test */
  private String stdout;

  /** The time taken to run the test */
  private long time;


  public ResultBase()
  {
    // -1 marks the time as unset. TestResult.write leaves out the time attribute for -1, and
    // TestResult.read keeps -1 when the attribute is absent.
    setTime(-1);
  } // constructor


  /**
   * Gets the description of this testcase result.
   *
   * @return The description of this testcase result.
   */
  public String getDescription()
  {
    return desc;
  } // getDescription()


  /**
   * Gets the name of this testcase result.
   *
   * @return The name of this testcase result.
   */
  public String getName()
  {
    return name;
  } // getName()


  /**
   * Gets the STDERR output from the test.
   *
   * @return The STDERR output from the test.
   */
  public String getStderr()
  {
    return stderr;
  } // getStderr()


  /**
   * Gets the STDOUT output from the test.
   *
   * @return The STDOUT output from the test.
   */
  public String getStdout()
  {
    return stdout;
  } // getStdout()


  /**
   * Gets the time that it took to run the test.
   * <p>
   * <b>Note:</b> -1 is returned if the time is not set.
   *
   * @return The time that it took to run the test.
   */
  public long getTime()
  {
    return time;
  } // getTime()


  /**
   * Sets the description of the result.
   *
   * @param description The description of the result.
   */
  public void setDescription(String description)
  {
    this.desc = description;
  } // setDescription( )


  /**
   * Sets the name of the <code>TestCase</code>.
   *
   * @param name The name of the <code>TestCase</code>.
   * @see #getName()
   */
  public void setName(String name)
  {
    this.name = name;
  }


  /**
   * Sets the text from the STDERR output.
   *
   * @param stderr The text from the STDERR output.
   */
  public void setStderr(String stderr)
  {
    this.stderr = stderr;
  } // setStderr( )


  /**
   * Sets the text from the STDOUT output.
   *
   * @param stdout The text from the STDOUT output.
   */
  public void setStdout(String stdout)
  {
    this.stdout = stdout;
  } // setStdout( )


  /**
   * Sets the time that it took to run the <code>TestCase</code>.
   *
   * @param time The time that it took to run the <code>TestCase</code>.
   * @see #getTime()
   */
  public void setTime(long time)
  {
    // No range check is made. Any value other than -1, including other negatives, is written out
    // as a real time.
    this.time = time;
  }


} // class ResultBase
