package com.ralnoro.dpro.common;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;

/**
 * A representation of the information required to run an external process.
 */
public class ExternalProcessInfoImpl implements ExternalProcessInfo
{
   /**
    * The argument list and environment map are created lazily on first add. The getters treat null
    * as empty.
    */
   private String command;
   private List args;
   private Map envVars;
   private boolean appendEnvVars;
   private boolean useStderrInErrorMessages;
   
   /**
    * Creates a new <code>ExternalProcessInfoImpl</code> object.
    * 
    * @param command The external command to run (an action
    *                             ID on the DPRO server), with any appropriate
    *                             pre- or post-qualifications(if applicable).
    */
   public ExternalProcessInfoImpl(String command)
   {
      setCommand(command);
      // Defaults are to append to the system environment and to keep stderr out of error messages.
      setAppendEnvVars(true);
      setUseStderrInErrorMessages(false);
   }

   /*
    * (non-Javadoc)
    * 
    * @see com.ralnoro.dpro.common.ExternalProcessInfo#addArg(java.lang.String)
    */ 
   public void addArg(String arg)
   {
      if (args == null)
      {
         args = new ArrayList();
      }
      // Null and duplicate arguments are kept as given, in call order.
      args.add(arg);
   }

   /*
    * (non-Javadoc)
    * 
    * @see com.ralnoro.dpro.common.ExternalProcessInfo#addArgs(java.util.List)
    */ 
   public int addArgs(List argList)
   {
      int added = 0;
      if (argList != null)
      {
         Iterator i = argList.iterator();
         while (i.hasNext())
         {
            // Each element must be a String, or a ClassCastException is thrown. Elements added
            // before the bad one stay added.
            String arg = (String)i.next();
            addArg(arg);
            added++;
         }
      }
      
      return(added);
   }

   /*
    * (non-Javadoc)
    * 
    * @see com.ralnoro.dpro.common.ExternalProcessInfo#addEnvVar(java.lang.String,
    * java.lang.String)
    */ 
   public void addEnvVar(String name, String value)
   {
      ensureEnvVarMapCreated();

      // A null value removes the variable instead of storing it, so the map never holds null
      // values.
      if (value == null)
      {
         // a useful convenience - clear the entry if null
         envVars.remove(name);
      }
      else
      {
         envVars.put(name, value);
      }
   }

   /*
    * (non-Javadoc)
    * 
    * @see com.ralnoro.dpro.common.ExternalProcessInfo#addEnvVars(java.util.Map)
    */ 
   public int addEnvVars(Map envVars)
   {
      int added = 0;
      if (envVars != null)
      {
         Iterator i = envVars.entrySet().iterator();
         while (i.hasNext())
         {
            Map.Entry entry = (Map.Entry)i.next();
            Object key = entry.getKey();
            Object value = entry.getValue();
            // Entries are checked one at a time, so entries before a bad one are already added
            // when this throws. Null keys and values also fail the instanceof test.
            if (!(key instanceof String) || !(value instanceof String))
            {
               throw new IllegalArgumentException("Invalid map");
            }
            
            addEnvVar((String)key, (String)value);
            // The count includes entries that replaced an existing name.
            added++;
         }
      }
      
      return(added);
   }

   private void ensureEnvVarMapCreated()
   {
      if (envVars == null)
      {
         envVars = new HashMap();
      }
   }

   /*
    * (non-Javadoc)
    * 
    * @see com.ralnoro.dpro.common.ExternalProcessInfo#getAppendEnvVars()
    */ 
   public boolean getAppendEnvVars()
   {
      return(appendEnvVars);
   }

   /*
    * (non-Javadoc)
    * 
    * @see com.ralnoro.dpro.common.ExternalProcessInfo#getArg(int)
    */ 
   public String getArg(int index)
   {
      if (args == null)
      {
         // With no arguments, any index fails the same way an out-of-range index does on a list.
         throw new IndexOutOfBoundsException();
      }
      
      return((String)args.get(index));
   }

   /*
    * (non-Javadoc)
    * 
    * @see com.ralnoro.dpro.common.ExternalProcessInfo#getArgCount()
    */ 
   public int getArgCount()
   {
      return(args == null ? 0 : args.size());
   }

   /*
    * (non-Javadoc)
    * 
    * @see com.ralnoro.dpro.common.ExternalProcessInfo#getArgIterator()
    */ 
   public Iterator getArgIterator()
   {
      if (args == null)
      {
         return(new EmptyIterator());
      }
      else
      {
         // This is a live iterator over the backing list. Adding an argument while iterating makes
         // it fail on its next use.
         return(args.iterator());
      }
   }

   /*
    * (non-Javadoc)
    * 
    * @see com.ralnoro.dpro.common.ExternalProcessInfo#getCommand()
    */ 
   public String getCommand()
   {
      return command;
   }

   /*
    * (non-Javadoc)
    * 
    * @see com.ralnoro.dpro.common.ExternalProcessInfo#getEnvVarIterator()
    */ 
   public Iterator getEnvVarIterator()
   {
      if (envVars == null)
      {
         return(new EmptyIterator());
      }
      else
      {
         return(envVars.entrySet().iterator());
      }
   }

   /*
    * (non-Javadoc)
    * 
    * @see com.ralnoro.dpro.common.ExternalProcessInfo#getUseStderrInErrorMessages()
    */ 
   public boolean getUseStderrInErrorMessages()
   {
      return(useStderrInErrorMessages);
   }

   /*
    * (non-Javadoc)
    * 
    * @see com.ralnoro.dpro.common.ExternalProcessInfo#setAppendEnvVars(boolean)
    */ 
   public void setAppendEnvVars(boolean append)
   {
      appendEnvVars = append;
   }

   /*
    * (non-Javadoc)
    * 
    * @see com.ralnoro.dpro.common.ExternalProcessInfo#setCommand(java.lang.String)
    */
   public void setCommand(String command)
   {
      this.command = command;
   }

   /*
    * (non-Javadoc)
    * 
    * @see com.ralnoro.dpro.common.ExternalProcessInfo#setUseStderrInErrorMessages(boolean)
    */ 
   public void setUseStderrInErrorMessages(boolean useStderr)
   {
      useStderrInErrorMessages = useStderr;
   }

   // Used if the user asks for an arg or envvar iterator with no args or 
   // envvars defined.
   static class EmptyIterator implements Iterator
   {
      public boolean hasNext()
      {
         return(false);
      }
      
      public Object next()
      {
         throw new NoSuchElementException();
      }
      
      public void remove()
      {
         throw new UnsupportedOperationException();
      }
   }
}
