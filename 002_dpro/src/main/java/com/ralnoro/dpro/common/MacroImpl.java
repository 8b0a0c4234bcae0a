package com.ralnoro.dpro.common;

import java.io.Serializable;

public class MacroImpl implements Macro, Cloneable, Serializable
{
   /** ID of the macro object */
   private String id;

   /** Code content of the Macro */
   private String macro;

   /** DPRO Version that was used to create the macro */
   private String dproVersion;

   private static final long serialVersionUID = 1L;

   /**
    * Construct a new instance.
    * @param id the id to associate with the macro.
    * @throws NullPointerException if id is null
    */
   public MacroImpl(String id)
   {
      // The ID is never null: the constructor rejects null and addIDPrefix ignores a null prefix.
      if ( id == null )
         throw new NullPointerException("Macro name cannot be null");
      this.id = id;
   }

   @Override
   public void addIDPrefix(String pre)
   {
      // Each call prepends again: ID "m" with prefixes "a." then "b." becomes "b.a.m".
      if ( pre != null )
         this.id = pre + this.id;
   }

   @Override
   public Object clone() throws CloneNotSupportedException
   {
      MacroImpl m = null;

      try
      {
         m = (MacroImpl)super.clone();

         m.id = this.id;
         m.setMacro(this.macro, this.dproVersion);
      }
      catch ( CloneNotSupportedException cnse )
      {
         cnse.printStackTrace();
      }

      return m;
   }

   @Override
   public String getDPROVersion()
   {
      return this.dproVersion;
   }

   @Override
   public String getID()
   {
      return id;
   }

   @Override
   public String getMacro()
   {
      return this.macro;
   }

   @Override
   public void setMacro(String macro, String dproVersion)
   {
      // Code and version are only ever set together, so code is always tagged with the version
      // passed alongside it.
      this.dproVersion = dproVersion;
      this.macro = macro;
   }

   /**
    * Get a string representation of the instance.
    */
   @Override
   public String toString()
   {
      return "[MacroImpl: id=" + getID() + "; dproVersion=" + getDPROVersion() + "]";
   }
}
