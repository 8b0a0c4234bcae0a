/*
 * Serializable description of a unit of work: name, type, description and execution time can be
 * set, while provider and start time can only be read here.
 */
package com.ralnoro.dpro.common;

import java.io.Serializable;

public interface WorkUnit extends Serializable
{

   public String getDescription();

   public long getExecutionTime();

   public String getName();

   public String getProvider();

   public long getStartTime();

   public String getType();

   public void setDescription(String dsc);

   public void setExecutionTime(long executionTime);

   public void setName(String name);

   public void setType(String name);
}
