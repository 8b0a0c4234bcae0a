package com.ralnoro.dpro.common;

import com.ralnoro.dpro.provider.ProviderFactory;

/**
 * A unit of work of a contract (a <code>workUnit</code> block). The start time
 * is taken when the work unit is created; the execution time is set when the
 * work unit ends.
 */
public class WorkUnitImpl implements WorkUnit
{
   private static final long serialVersionUID = 1L;

   private String name;
   private String description;
   private String type;
   private String provider;
   private long startTime;
   private long executionTime;

   /**
    * Creates a new work unit that starts now on the local provider.
    */
   public WorkUnitImpl()
   {
      startTime = System.currentTimeMillis();
      provider = ProviderFactory.getLocalProviderName();
   }

   public String getDescription()
   {
      return description;
   }

   /**
    * @return the execution time in nanoseconds.
    */
   public long getExecutionTime()
   {
      return executionTime;
   }

   public String getName()
   {
      return name;
   }

   /**
    * @return the name of the provider the work unit runs on.
    */
   public String getProvider()
   {
      return provider;
   }

   /**
    * @return the time the work unit was created, in milliseconds.
    */
   public long getStartTime()
   {
      return startTime;
   }

   public String getType()
   {
      return type;
   }

   public void setDescription(String dsc)
   {
      this.description = dsc;
   }

   public void setExecutionTime(long executionTime)
   {
      this.executionTime = executionTime;
   }

   public void setName(String name)
   {
      this.name = name;
   }

   public void setType(String type)
   {
      this.type = type;
   }

   public String toString()
   {
      return "[WorkUnitImpl: name=" + name + "; type=" + type + "; provider=" + provider
            + "; startTime=" + startTime + "; executionTime=" + executionTime + "]";
   }
}
