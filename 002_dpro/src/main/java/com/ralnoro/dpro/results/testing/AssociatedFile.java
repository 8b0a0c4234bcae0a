package com.ralnoro.dpro.results.testing;

import com.ralnoro.dpro.common.XmlUtil;
import com.ralnoro.dpro.formatter.FormatterWritable;
import com.ralnoro.dpro.results.InvalidResultFileException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The class <code>AssociatedFile</code> is used to hold information about
 * the files associated with a result.

 */
public class AssociatedFile implements FormatterWritable
{
  /** The name of the root element for this object */
  public static final String ROOT_ELEM_NAME = "file";

  /** The name of this associated file */
  private String name;

  /** The description for this associated file */
  private String desc;

  /** The type of this associated file */
  private String type;

  /** Whether this file should only be shown if it is in the results */
  private boolean onlyIfInResults;

  /** Whether this file's location is in relation to the result's output location */
  private boolean locRelativeToResults;

  // The different name/value pairs that are contained in an associated file
  private static final String DESC = "desc";
  private static final String LOC_RELATIVE_TO_RESULTS =
    "locRelativeToResults";
  private static final String NAME = "name";
  private static final String ONLY_IF_IN_RESULTS = "onlyIfInResults";
  private static final String TYPE = "type";


  /**
   * Leaves type, description and name null and onlyIfInResults false; read() is expected to fill
   * the fields afterwards.
   */
  public AssociatedFile()
  {
    this(null, null, null);
  }


  /**
   * Creates a new <code>AssociatedFile</code> object.
   *
   * @param type The type of the file.
   * @param desc The description of the file.
   * @param name The name of the file.
   */
  public AssociatedFile(String type, String desc, String name)
  {
    this.type = type;
    this.desc = desc;
    this.name = name;
    // Goes through the setter so that a new object never starts with onlyIfInResults true.
    setOnlyIfInResults(false);
  }


  /**
   * Gets the description of the file.
   * <p>
   * <b>Note:</b> This may be null.
   *
   * @return The description of the file.
   */
  public String getDescription()
  {
    return desc;
  }


  /**
   * Gets the name of the file.
   * <p>
   * <b>Note:</b> This may be null.
   *
   * @return The name of the file.
   */
  public String getName()
  {
    return name;
  }


  /**
   * Gets whether this file should only be shown if it is in the results.
   * Probably only used with image files.
   *
   * @return Whether this file should only be shown if it is in the results.
   */
  public boolean getOnlyIfInResults()
  {
    return onlyIfInResults;
  }


  public String getRootElementName()
  {
    return ROOT_ELEM_NAME;
  }


  /**
   * Gets the type of this file.
   *
   * @return The type of this file.
   */
  public String getType()
  {
    return type;
  }


  /**
   * Gets whether the location of the file is relative to the results
   * output location.
   *
   * @return Whether the location of the file is relative to the
   *         results output location.
   */
  public boolean isLocationRelativeToResultsOutput()
  {
    return locRelativeToResults;
  }


  /**
   * @see com.ralnoro.dpro.formatter.FormatterWritable#read(org.w3c.dom.Document, org.w3c.dom.Element)
   */
  public void read(Document doc, Element root) throws InvalidResultFileException
  {
    // DOM getAttribute returns an empty string, not null, for a missing attribute. A file written
    // with a null type therefore reads back with type "".
    type = root.getAttribute(TYPE);
    // parseBoolean gives true only for "true" in any letter case. A missing attribute or any other
    // text yields false.
    onlyIfInResults = Boolean.parseBoolean(
      root.getAttribute(ONLY_IF_IN_RESULTS));

    // Each field is reset before its lookup so that reading into a reused object does not keep
    // values from an earlier read.
    desc = null;
    // getElementsByTagName searches all descendants, not only direct children. The first match in
    // document order is used.
    NodeList temp = root.getElementsByTagName(DESC);
    if (temp.getLength() > 0)
    {
      desc = XmlUtil.getAllChildText((Element) temp.item(0));
    } // if

    // Defaults to false when the element is absent. Any text other than "true" in any case also
    // gives false.
    locRelativeToResults = false;
    temp = root.getElementsByTagName(LOC_RELATIVE_TO_RESULTS);
    if (temp.getLength() > 0)
    {
      locRelativeToResults = Boolean.parseBoolean(
        XmlUtil.getAllChildText((Element) temp.item(0)));
    } // if

    name = null;
    temp = root.getElementsByTagName(NAME);
    if (temp.getLength() > 0)
    {
      name = XmlUtil.getAllChildText((Element) temp.item(0));
    } // if
  }


  /**
   * Sets whether the location of the file is relative to the results output location.
   *
   * @param relative Whether the location of the file is relative to the results output location.
   */
  public void setLocationRelativeToResultsOutput(boolean relative)
  {
    this.locRelativeToResults = relative;
  }


  /**
   * Sets whether this file should only be shown if it is in the results.
   * Probably only used with image files.
   *
   * @param only Whether this file should only be shown if it is in the results.
   */
  public void setOnlyIfInResults(boolean only)
  {
    this.onlyIfInResults = only;
  }


  /**
   * @see com.ralnoro.dpro.formatter.FormatterWritable#write(org.w3c.dom.Document, org.w3c.dom.Element)
   */
  public void write(Document doc, Element parent)
  {
    Element temp = doc.createElement(ROOT_ELEM_NAME);
    // The attribute is left out when type is null, which read() turns into "".
    if (getType() != null) {
      temp.setAttribute(TYPE, getType());
    }
    // Always written, so read() gets the stored flag back rather than its false default.
    temp.setAttribute(ONLY_IF_IN_RESULTS, Boolean.toString(getOnlyIfInResults()));

    // The desc element is always written, even empty, so the element count stays fixed per file.
    Element childNode = doc.createElement(DESC);
    if (getDescription() != null) {
      // CDATA keeps markup characters in the description from being parsed as XML when the
      // document is read back.
      childNode.appendChild(doc.createCDATASection(getDescription()));
    }
    temp.appendChild(childNode);

    childNode = doc.createElement(LOC_RELATIVE_TO_RESULTS);
    String str = Boolean.toString(isLocationRelativeToResultsOutput());
    // A plain text node is enough here because the value is only "true" or "false".
    childNode.appendChild(doc.createTextNode(str));
    temp.appendChild(childNode);

    childNode = doc.createElement(NAME);
    if (getName() != null) {
      childNode.appendChild(doc.createCDATASection(getName()));
    }
    temp.appendChild(childNode);

    parent.appendChild(temp);
  }


} // class AssociatedFile
