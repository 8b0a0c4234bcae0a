package com.ralnoro.dpro.results.testing;

/**
 * The class <code>TestResultsReportInfo</code> holds the information
 * that appears on the test reports.

 */
public class TestResultsReportInfo
{
  /** The xml tag for the information contained in the result file header */
  public static final String HEADER_XML_TAG = "reportInfo";

  /** Whether the number of tests is show on the main page of the report */
  public static final String NUM_TESTS_ON_MAIN_PAGE = "numberTests";

  /** Whether detailed testcase info is shown about the tests. */
  public static final String SHOW_DETAILED_TEST_INFO = "detailedInfo";

  /** Whether the the testcase associated files are shown on the test suite page */
  public static final String SHOW_TEST_AF_ON_MAIN_PAGE =
    "showTestAssocFilesOnMainPage";

  /** Whether the the testcase associated files are shown on the testcase page */
  public static final String SHOW_TEST_AF_ON_TEST_PAGES =
    "showTestAssocFilesOnTestPages";

  /** Whether commands are shown on the test suite page */
  public static final String SHOW_TEST_COMMANDS_ON_MAIN_PAGE =
    "showTestCommandsOnMainPage";

  /** Whether commands are shown on the testcase page */
  public static final String SHOW_TEST_COMMANDS_ON_TEST_PAGES =
    "showTestCommandsOnTestPages";

  /** Whether description are shown on the test suite page */
  public static final String SHOW_TEST_DESCS_ON_MAIN_PAGE =
    "showTestDescsOnMainPage";

  /** Whether the description is shown on the testcase page */
  public static final String SHOW_TEST_DESCS_ON_TEST_PAGES =
    "showTestDescsOnTestPages";

  /** Whether the return code is shown on the test suite page */
  public static final String SHOW_TEST_RCS_ON_MAIN_PAGE =
    "showTestRCsOnMainPage";

  /** Whether the return code is shown on the testcase page */
  public static final String SHOW_TEST_RCS_ON_TEST_PAGES =
    "showTestRCsOnTestPages";

  /** Whether <code>AssociatedFile</code>s for a <code>TestSuite</code> are shown */
  public static final String SHOW_TEST_SUITE_AF_ON_MAIN_PAGE =
    "showTestSuiteAssocFilesOnMainPage";

  /** Whether the command for a <code>TestSuite</code> command is shown */
  public static final String SHOW_TEST_SUITE_COMMAND_ON_MAIN_PAGE =
    "showTestSuiteCommandOnMainPage";

  /** Whether the description for a <code>TestSuite</code> is shown */
  public static final String SHOW_TEST_SUITE_DESC_ON_MAIN_PAGE =
    "showTestSuiteDescOnMainPage";

  /** Whether <code>TestSuite</code> STDOUT is shown */
  public static final String SHOW_TEST_SUITE_STDOUT_ON_MAIN_PAGE =
    "showTestSuiteStdoutOnMainPage";

  /** Whether <code>TestSuite</code> STDERR is shown */
  public static final String SHOW_TEST_SUITE_STDERR_ON_MAIN_PAGE =
    "showTestSuiteStderrOnMainPage";

  /** Whether <code>TestSuite</code> elapased time is shown */
  public static final String SHOW_TEST_SUITE_TIME_ON_MAIN_PAGE =
    "showTestSuiteTimeOnMainPage";

  /** Whether the elapased time is shown on the test suite page */
  public static final String SHOW_TEST_TIMES_ON_MAIN_PAGE =
    "showTestTimesOnMainPage";

  /** Whether the elapased time is shown on the testcase page */
  public static final String SHOW_TEST_TIMES_ON_TEST_PAGES =
    "showTestTimesOnTestPages";

  // Whether the number of tests is indicated on the main test suite page
  private boolean numberTestsOnMainPage;

  // Whether detailed testcase information is shown
  private boolean showDetailedTestInfo;

  // Whether the the testcase associated files are shown on the test suite page
  private boolean showTestAssociatedFilesOnMainPage;

  // Whether the the testcase associated files are shown on the testcase page
  private boolean showTestAssociatedFilesOnTestPages;

  // Whether commands are shown on the test suite page
  private boolean showTestCommandsOnMainPage;

  // Whether commands are shown on the testcase page
  private boolean showTestCommandsOnTestPages;

  // Whether the description is shown on the test suite page
  private boolean showTestDescOnMainPage;

  // Whether the description is shown on the testcase page
  private boolean showTestDescOnTestPages;

  // Whether the return code is shown on the test suite page
  private boolean showTestRCsOnMainPage;

  // Whether the return code i sshown on the testcase page
  private boolean showTestRCsOnTestPages;

  // Whether associated files for the test suite are shown on the test suite
  // main page
  private boolean showTestSuiteAssociatedFilesOnMainPage;

  // Whether the test suite command is shown on the test suite main page
  private boolean showTestSuiteCommandOnMainPage;

  // Whether the test suite description is shown on the test suite main page
  private boolean showTestSuiteDescriptionOnMainPage;

  // Whether the test suite STDOUT is shown on the test suite main page
  private boolean showTestSuiteStdoutOnMainPage;

  // Whether the test suite STDERR is shown on the test suite main page
  private boolean showTestSuiteStderrOnMainPage;

  // Whether the test suite time is shown on the test suite main page
  private boolean showTestSuiteTimeOnMainPage;

  // Whether the elapsed time is shown on the test suite page
  private boolean showTestTimesOnMainPage;

  // Whether the elapsed time is shown on the testcase page
  private boolean showTestTimesOnTestPages;


  /**
   * Sets the default visibility of each report section. No flag depends on another, and each
   * setter changes only its own field.
   */
  public TestResultsReportInfo()
  {
    // Set the defaults
    setNumberTestsOnMainPage(true);
    // Detailed testcase information is off by default.
    setShowDetailedTestInfo(false);
    // Testcase associated files are hidden on the suite page but shown on each testcase page.
    setShowTestAssociatedFilesOnMainPage(false);
    setShowTestAssociatedFilesOnTestPages(true);
    // Commands follow the same split: hidden on the suite page, shown on testcase pages.
    setShowTestCommandsOnMainPage(false);
    setShowTestCommandsOnTestPages(true);
    // Descriptions follow the same split as commands and associated files.
    setShowTestDescriptionsOnMainPage(false);
    setShowTestDescriptionsOnTestPages(true);
    // Return codes are the only testcase item shown on both the suite page and the testcase pages
    // by default.
    setShowTestRCsOnMainPage(true);
    setShowTestRCsOnTestPages(true);
    // Suite-level associated files, STDERR, STDOUT and time are shown by default. The suite
    // command and description are hidden.
    setShowTestSuiteAssociatedFilesOnMainPage(true);
    setShowTestSuiteCommandOnMainPage(false);
    setShowTestSuiteDescriptionOnMainPage(false);
    setShowTestSuiteStderrOnMainPage(true);
    setShowTestSuiteStdoutOnMainPage(true);
    setShowTestSuiteTimeOnMainPage(true);
    // Elapsed times are hidden on both pages by default.
    setShowTestTimesOnMainPage(false);
    setShowTestTimesOnTestPages(false);
  } // constructor


  /**
   * Gets whether the number of tests is indicated on the main test suite page.
   *
   * @return Whether the number of tests is indicated on the main test suite page.
   */
  public boolean getNumberTestsOnMainPage()
  {
    return numberTestsOnMainPage;
  } // getNumberTestsOnMainPage()


  /**
   * Gets whether detailed testcase information is shown.
   *
   * @return Whether detailed testcase information is shown.
   */
  public boolean getShowDetailedTestInfo()
  {
    return showDetailedTestInfo;
  } // getShowDetailedTestInfo()


  /**
   * Gets whether the test associated files are shown on the test suite page.
   *
   * @return Whether the test associated files are shown on the test suite page.
   */
  public boolean getShowTestAssociatedFilesOnMainPage()
  {
    return showTestAssociatedFilesOnMainPage;
  } // getShowTestAssociatedFilesOnMainPage()


  /**
   * Gets whether the test associated files are shown on the testcase page.
   *
   * @return Whether the test associated files are shown on the testcase page.
   */
  public boolean getShowTestAssociatedFilesOnTestPages()
  {
    return showTestAssociatedFilesOnTestPages;
  } // getShowTestAssociatedFilesOnTestPages()


  /**
   * Gets whether commands are shown on the test suite page.
   *
   * @return Whether commands are shown on the test suite page.
   */
  public boolean getShowTestCommandsOnMainPage()
  {
    return showTestCommandsOnMainPage;
  } // getShowTestCommandsOnMainPage()


  /**
   * Gets whether commands are shown on the testcase page.
   *
   * @return Whether commands are shown on the testcase page.
   */
  public boolean getShowTestCommandsOnTestPages()
  {
    return showTestCommandsOnTestPages;
  } // getShowTestCommandsOnTestPages()


  /**
   * Gets whether descriptions are shown on the test suite page.
   *
   * @return Whether descriptions are shown on the test suite page.
   */
  public boolean getShowTestDescriptionsOnMainPage()
  {
    // The getter and setter call it Descriptions, but the field is showTestDescOnMainPage.
    return showTestDescOnMainPage;
  } // getShowTestDescriptionsOnMainPage()


  /**
   * Gets whether testcase descriptions are shown on the testcase page.
   *
   * @return Whether testcase descriptions are shown on the testcase page.
   */
  public boolean getShowTestDescriptionsOnTestPages()
  {
    // Reads showTestDescOnTestPages; the names differ in the same way.
    return showTestDescOnTestPages;
  } // getShowTestDescriptionsOnTestPages()


  /**
   * Gets whether the return code is shown on the test suite page.
   *
   * @return Whether the return code is shown on the test suite page.
   */
  public boolean getShowTestRCsOnMainPage()
  {
    return showTestRCsOnMainPage;
  } // getShowTestRCsOnMainPage()


  /**
   * Gets whether the return code is shown on the testcase page.
   *
   * @return Whether the return code is shown on the testcase page.
   */
  public boolean getShowTestRCsOnTestPages()
  {
    return showTestRCsOnTestPages;
  } // getShowTestRCsOnTestPages()


  /**
   * Gets whether associated files for the test suite will be shown on
   * the test suite main page.
   *
   * @return Whether associated files for the test suite will be shown on
   *         the test suite main page.
   */
  public boolean getShowTestSuiteAssociatedFilesOnMainPage()
  {
    return showTestSuiteAssociatedFilesOnMainPage;
  } // getShowTestSuiteAssociatedFilesOnMainPage()


  /**
   * Gets whether the test suite command will be shown on the test suite
   * main page.
   *
   * @return Whether the test suite command will be shown on the test suite
   *         main page.
   */
  public boolean getShowTestSuiteCommandOnMainPage()
  {
    return showTestSuiteCommandOnMainPage;
  } // getShowTestSuiteCommandOnMainPage()


  /**
   * Gets whether test suite description will be shown on the test
   * suite main page.
   *
   * @return Whether test suite description will be shown on the test
   *         suite main page.
   */
  public boolean getShowTestSuiteDescriptionOnMainPage()
  {
    return showTestSuiteDescriptionOnMainPage;
  } // getShowTestSuiteDescriptionOnMainPage()


  /**
   * Gets whether test suite STDERR will be shown on the test suite main page.
   *
   * @return Whether test suite STDERR will be shown on the test suite main page.
   */
  public boolean getShowTestSuiteStderrOnMainPage()
  {
    return showTestSuiteStderrOnMainPage;
  } // getShowTestSuiteStderrOnMainPage()


  /**
   * Gets whether test suite STDOUT will be shown on the test suite main page.
   *
   * @return Whether test suite STDOUT will be shown on the test suite main page.
   */
  public boolean getShowTestSuiteStdoutOnMainPage()
  {
    return showTestSuiteStdoutOnMainPage;
  } // getShowTestSuiteStdoutOnMainPage()


  /**
   * Gets whether test suite time will be shown on the test suite main page.
   *
   * @return Whether test suite time will be shown on the test suite main page.
   */
  public boolean getShowTestSuiteTimeOnMainPage()
  {
    return showTestSuiteTimeOnMainPage;
  } // getShowTestSuiteTimeOnMainPage()


  /**
   * Gets whether the elapsed time is shown on the test suite page.
   *
   * @return Whether the elapsed time is shown on the test suite page.
   */
  public boolean getShowTestTimesOnMainPage()
  {
    return showTestTimesOnMainPage;
  } // getShowTestTimesOnMainPage()


  /**
   * Gets whether the elapsed time is shown on testcase page.
   *
   * @return Whether the elapsed time is shown on testcase page.
   */
  public boolean getShowTestTimesOnTestPages()
  {
    return showTestTimesOnTestPages;
  } // getShowTestTimesOnTestPages()


  /**
   * Sets whether detailed testcase information is shown.
   *
   * @param show Whether detailed testcase information is shown.
   */
  public void setShowDetailedTestInfo(boolean show)
  {
    this.showDetailedTestInfo = show;
  } // setShowDetailedTestInfo()


  /**
   * Sets whether the number of tests is indicated on the main test suite page.
   *
   * @param number Whether the number of tests is indicated on the main test suite page.
   */
  public void setNumberTestsOnMainPage(boolean number)
  {
    this.numberTestsOnMainPage = number;
  } // setNumberTestsOnMainPage()


  /**
   * Sets whether the test associated files are shown on the test suite page.
   *
   * @param show Whether the test associated files are shown on the test suite page.
   */
  public void setShowTestAssociatedFilesOnMainPage(boolean show)
  {
    this.showTestAssociatedFilesOnMainPage = show;
  } // setShowTestAssociatedFilesOnMainPage()


  /**
   * Sets whether the test associated files are shown on the testcase page.
   *
   * @param show Whether the test associated files are shown on the testcase page.
   */
  public void setShowTestAssociatedFilesOnTestPages(boolean show)
  {
    this.showTestAssociatedFilesOnTestPages = show;
  } // setShowTestAssociatedFilesOnTestPages()


  /**
   * Sets whether commands are shown on the test suite page.
   *
   * @param show Whether commands are shown on the test suite page.
   */
  public void setShowTestCommandsOnMainPage(boolean show)
  {
    this.showTestCommandsOnMainPage = show;
  } // setShowTestCommandsOnMainPage()


  /**
   * Sets whether commands are shown on the testcase page.
   *
   * @param show Whether commands are shown on the testcase page.
   */
  public void setShowTestCommandsOnTestPages(boolean show)
  {
    this.showTestCommandsOnTestPages = show;
  } // setShowTestCommandsOnTestPages()


  /**
   * Sets whether descriptions are shown on the test suite page.
   *
   * @param show Whether descriptions are shown on the test suite page.
   */
  public void setShowTestDescriptionsOnMainPage(boolean show)
  {
    this.showTestDescOnMainPage = show;
  } // setShowTestDescriptionsOnMainPage()


  /**
   * Sets whether testcase descriptions are shown on the testcase page.
   *
   * @param show Whether testcase descriptions are shown on the testcase page.
   */
  public void setShowTestDescriptionsOnTestPages(boolean show)
  {
    this.showTestDescOnTestPages = show;
  } // setShowTestDescriptionsOnTestPages()


  /**
   * Sets whether the return code is shown on the test suite page.
   *
   * @param show Whether the return code is shown on the test suite page.
   */
  public void setShowTestRCsOnMainPage(boolean show)
  {
    this.showTestRCsOnMainPage = show;
  } // setShowTestRCsOnMainPage()


  /**
   * Sets whether the return code is shown on the testcase page.
   *
   * @param show Whether the return code is shown on the testcase page.
   */
  public void setShowTestRCsOnTestPages(boolean show)
  {
    this.showTestRCsOnTestPages = show;
  } // setShowTestRCsOnTestPages()


  /**
   * Sets whether associated files for the test suite will be shown on
   * the test suite main page.
   *
   * @param show Whether associated files for the test suite will be shown on
   *             the test suite main page.
   */
  public void setShowTestSuiteAssociatedFilesOnMainPage(boolean show)
  {
    this.showTestSuiteAssociatedFilesOnMainPage = show;
  } // setShowTestSuiteAssociatedFilesOnMainPage()


  /**
   * Sets whether the test suite command will be shown on the test suite
   * main page.
   *
   * @param show Whether the test suite command will be shown on the test suite
   *             main page.
   */
  public void setShowTestSuiteCommandOnMainPage(boolean show)
  {
    this.showTestSuiteCommandOnMainPage = show;
  } // setShowTestSuiteCommandOnMainPage()


  /**
   * Sets whether test suite description will be shown on the test
   * suite main page.
   *
   * @param show Whether test suite description will be shown on the test
   *             suite main page.
   */
  public void setShowTestSuiteDescriptionOnMainPage(boolean show)
  {
    this.showTestSuiteDescriptionOnMainPage = show;
  } // setShowTestSuiteDescriptionOnMainPage()


  /**
   * Sets whether test suite STDERR will be shown on the test suite main page.
   *
   * @param show Whether test suite STDERR will be shown on the test suite main page.
   */
  public void setShowTestSuiteStderrOnMainPage(boolean show)
  {
    this.showTestSuiteStderrOnMainPage = show;
  } // setShowTestSuiteStderrOnMainPage()


  /**
   * Sets whether test suite STDOUT will be shown on the test suite main page.
   *
   * @param show Whether test suite STDOUT will be shown on the test suite main page.
   */
  public void setShowTestSuiteStdoutOnMainPage(boolean show)
  {
    this.showTestSuiteStdoutOnMainPage = show;
  } // setShowTestSuiteStdoutOnMainPage()


  /**
   * Sets whether test suite time will be shown on the test suite main page.
   *
   * @param show Whether test suite time will be shown on the test suite main page.
   */
  public void setShowTestSuiteTimeOnMainPage(boolean show)
  {
    this.showTestSuiteTimeOnMainPage = show;
  } // setShowTestSuiteTimeOnMainPage()


  /**
   * Sets whether the elapsed time is shown on the test suite page.
   *
   * @param show Whether the elapsed time is shown on the test suite page.
   */
  public void setShowTestTimesOnMainPage(boolean show)
  {
    this.showTestTimesOnMainPage = show;
  } // setShowTestTimesOnMainPage()


  /**
   * Sets whether the elapsed time is shown on the testcase page.
   *
   * @param show Whether the elapsed time is shown on the testcase page.
   */
  public void setShowTestTimesOnTestPages(boolean show)
  {
    this.showTestTimesOnTestPages = show;
  } // setShowTestTimesOnTestPages()


} // class TestResultsReportInfo
