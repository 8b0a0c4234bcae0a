package com.ralnoro.dpro.common;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * A representation of the information required to run an external process.
 */
public interface ExternalProcessInfo
{
   /**
    * Adds a command-line argument.
    * 
    * @param arg The argument to add to the list.
    */ 
   public void addArg(String arg);

   /**
    * Adds a collection of command-line arguments.
    * 
    * @param argList Collection of arguments.
    * @return The number of arguments added.
    */ 
   public int addArgs(List argList);

   /**
    * Adds an environment variable to define in the process environment.
    * 
    * @param name Variable name.
    * @param value Variable value.
    */ 
   public void addEnvVar(String name, String value);

   /**
    * Adds a map of environment variables to define in the process environment.
    * The map should have Strings as both key and value.
    * 
    * @param envVars Map containing env var definitions (name -> value).
    * @return The number of environment variables added.
    */ 
   public int addEnvVars(Map envVars);

   /**
    * Gets whether the environment variables specified in {@link #addEnvVar} and
    * {@link #addEnvVars} should be appended to the system environment.
    * 
    * @return True if added environment variables should be appended to the
    * system environment, false otherwise.
    */ 
   public boolean getAppendEnvVars();

   /**
    * Gets the command-line argument at the specified index.
    * 
    * @param index Zero-based index position.
    * @return The command-line argument at the specified position.
    */ 
   public String getArg(int index);

   /**
    * Gets the number of command-line arguments defined.
    * 
    * @return The number of command-line arguments defined.
    */ 
   public int getArgCount();

   /**
    * Gets an iterator for the command-line arguments defined.  The iterator
    * returned is a fail-fast iterator and must not be used simultaneously from
    * multiple threads.
    * 
    * @return Iterator for command-line arguments.
    */ 
   public Iterator getArgIterator();

   /**
    * Gets the external command to run (an action ID on the DPRO server), with 
    * any appropriate pre- or post-qualifications (if applicable).
    * 
    * @return The command to run.
    */
   public String getCommand();

   /**
    * Gets an iterator for the environment variables defined. The iterator
    * returned is a fail-fast iterator and must not be used simultaneously from
    * multiple threads. Each element in the iterator is of type
    * <code>Map.Entry</code>, where the key is the environment variable name
    * and the value is the environment variable value.  Both are of type
    * <code>String</code>.  Use <code>getKey</code> and <code>getValue</code> to
    * to access each environment variable.
    * 
    * @return Iterator for environment variable definitions.
    */ 
   public Iterator getEnvVarIterator();

   /**
    * Gets whether to include stderr text in error report returned to client
    * in the case of an action failure.
    * 
    * @return True if stderr text should be included in error reports,
    * false otherwise.
    */ 
   public boolean getUseStderrInErrorMessages();

   /**
    * Sets whether environment variable specified in {@link #addEnvVar} and
    * {@link #addEnvVars} should be appended to the system environment.  If true,
    * the environment variables will be appended to the system environment when
    * the external process is run.  Note that this applies to both environment
    * variables referenced via the <code>addEnvVar</code> and
    * <code>addEnvVars</code> methods and DPRO-defined environment variables.
    * If false, only the added environment variable definitions will be
    * defined in the process's environment.
    * 
    * @param append True if added environment variables should be appended
    * to the system environment, false otherwise.
    */ 
   public void setAppendEnvVars(boolean append);

   /**
    * Sets the external command to run (an action ID on the DPRO server), with
    * any appropriate pre- or post-qualifications(if applicable).  Arguments
    * must be specified via <code>addArg</code> or <code>addArgs</code>.
    * 
    * @param command The command to run.
    */
   public void setCommand(String command);

   /**
    * Sets whether stderr text should be included in error reports returned to
    * client in the case of an action failure.
    * 
    * @param useStderr True to include stderr text in error reports,
    * false to exclude it.
    */ 
   public void setUseStderrInErrorMessages(boolean useStderr);
}
