package com.ralnoro.dpro.common;

import java.io.Serializable;

/**
 * A named code fragment tagged with the DPRO version it belongs to.
 */
public interface Macro extends Cloneable, Serializable
{
   /**
    * add the specified prefix to the macro.id
    * @param prefix   prefix to add to the macro.id
    */
   public void addIDPrefix(String prefix);

   /**
    * Redeclared public so callers can copy a Macro through the interface type.
    */
   public Object clone() throws CloneNotSupportedException;

   /**
    * get the DPRO version for the macro
    * @return  version of DPRO
    */
   public String getDPROVersion();

   /**
    * Get the macro ID.
    * @return  id of the macro
    */
   public String getID();

   /**
    * get the Macro code associated with this Macro instance.
    * @return  macro code
    */
   public String getMacro();

   /**
    * set the macro
    * @param   macro        Code content of the Macro
    * @param   dproVersion  the version of DPRO associated with the macro
    */
   public void setMacro(String macro, String dproVersion);

}
