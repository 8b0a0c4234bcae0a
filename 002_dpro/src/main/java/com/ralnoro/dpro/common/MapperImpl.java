package com.ralnoro.dpro.common;

/**
 * Holds the from/to patterns and the type of a mapper. The mapping itself is
 * done by {@link MapperUtil}.
 */
public class MapperImpl implements Mapper
{
   private static final long serialVersionUID = 1L;

   private String from;
   private String to;
   private int type;

   /**
    * Creates a new mapper.
    *
    * @param type the mapper type, {@link Mapper#TYPE_GLOB} or {@link Mapper#TYPE_REGEX}.
    */
   public MapperImpl(int type)
   {
      this.type = type;
   }

   public String getFrom()
   {
      return from;
   }

   public String getTo()
   {
      return to;
   }

   public int getType()
   {
      return type;
   }

   public void setFrom(String from)
   {
      this.from = from;
   }

   public void setTo(String to)
   {
      this.to = to;
   }

   public void setType(int type)
   {
      this.type = type;
   }
}
