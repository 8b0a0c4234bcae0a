package com.ralnoro.dpro.common;

import java.io.Serializable;

/**
 * Describes simple SAS code identified by an ID.
 * <p>
 * A macro contains three values:
 * <ul>
 *  <li>ID: Name of the macro</li>
 *  <li>Macro: The macro code</li>
 *  <li>DPRO version: The DPRO version associated with this macro.</li>
 * </ul>
 */
public class MacroImpl implements Macro,Cloneable,Serializable
{
  /**
   * Creates a new instance.
   * @param name
   * a name for this macro
   */
  public MacroImpl(String name)
  {
    // Rejecting null here keeps id non-null, because it is only ever set from this name or by
    // prefixing it.
    if (name == null)
    {
      throw new NullPointerException();
    }
    this.id = name;
  }

  /**
   * Prefixes the ID with <code>prefix</code>, if <code>prefix</code>
   * is not <code>null</code>.
   * @param prefix
   * the ID prefix
   */
  public void addIDPrefix(String prefix)
  {
    if (prefix != null)
    {
      // For example, prefix "lib_" on "m1" gives "lib_m1". Repeated calls stack prefixes.
      this.id = (new StringBuffer(prefix)).append(id).toString();
    }
  }

  /**
   * Creates a copy of this object.
   * @return the new object
   * @throws CloneNotSupportedException
   * if cloning is not supported
   */
  public Object clone() throws CloneNotSupportedException
  {
    MacroImpl m = null;
    try
    {
      // super.clone() already copies all fields; the strings are immutable, so reassigning them
      // yields the same values.
      m = (MacroImpl)super.clone();
      m.id = id;
      m.setMacro(macro,dproVersion);
    }
    catch (CloneNotSupportedException cnse)
    {
      // Cannot occur while the class implements Cloneable. If it did, null would be returned.
      cnse.printStackTrace(); // can never happen
    }

    return m;
  } // clone()

  /**
   * {@inheritDoc}
   */
  public String getDPROVersion()
  {
    return dproVersion;
  }

  /**
   * {@inheritDoc}
   */
  public String getID()
  {
    return this.id;
  }

  /**
   * {@inheritDoc}
   */
  public String getMacro()
  {
    return this.macro;
  }

  /**
   * Sets the macro code.
   * @param code
   * the macro code
   * @param dproVersion
   * the version of DPRO that this macro is valid for
   * @see #getMacro()
   */
  public void setMacro(String code,String dproVersion)
  {
    // The code and its version are always set together.
    this.dproVersion = dproVersion;
    macro= code;
  }

  /**
   * Returns a String representation of this MacroImpl. This is useful
   * for logging purposes.
   * @return the string representation
   */
  public String toString()
  {
    return new StringBuffer("[MacroImpl: ")
      .append("id=").append(getID())
      .append("; dproVersion=").append(getDPROVersion())
      .append(']')
      .toString();
  }

  private String id;
  private String macro;
  private String dproVersion;
  private static final long serialVersionUID = 1L;
}
