/*
 * Keeps one process-wide registry that maps format type names to formatter sources and hands out
 * formatter instances on demand. Each format type points to one of three kinds of entry: a
 * ClassJarPair naming a class to instantiate, an ExternalProcessInfo describing a command to run,
 * or a ready ResultsFormatter. getResultsFormatter creates formatters for the first two kinds
 * lazily and caches them in formatterMap, keyed by the loaded Class or by the ExternalProcessInfo.
 * FormatterFileParser adds entries through the package-private add methods.
 */
package com.ralnoro.dpro.formatter;

import com.ralnoro.dpro.common.ExternalProcessInfo;
import com.ralnoro.dpro.formatter.standard.ExternalProcessBasedResultsFormatter;
import com.ralnoro.dpro.results.testing.TestSuiteResult;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.HashMap;

public class ResultsFormatterFactory
{
  /**
   * Values are ClassJarPair, ExternalProcessInfo or ResultsFormatter objects; registering a format
   * type again replaces its entry.
   */
  private HashMap formatTypeToFormatterMap;
  private HashMap formatterMap;
  private static final ResultsFormatterFactory INSTANCE =
  new ResultsFormatterFactory();

  /**
   * Pairs a formatter class name with an optional jar and the class loader that will load the
   * class.
   */
  static class ClassJarPair
  {
      private String className;
      private String jar;
      private Class clazz;
      private ClassLoader cl;

      public ClassJarPair(String clazz, String jar) throws Exception
      {
          this.className = clazz;
					this.jar = jar;
          cl = ClassLoader.getSystemClassLoader();

					// With a jar, a URLClassLoader over that single file is created with the
					// system loader as its parent, so classes the system loader can see are found
					// there first. For example, jar lib/fmt.jar becomes a file URL built from its
					// absolute path.
					if(jar != null)
					{
						URL[] urls = new URL[1];
						urls[0] = new File(jar).toURI().toURL();
						cl = new URLClassLoader(urls, cl);
					}
      }

      public String getClassName()
      {
          return this.className;
      }

      // synchronize so that we can lazily initialize this field....
      public synchronized Class getClazz() throws ClassNotFoundException
      {
          if(clazz == null)
              clazz = Class.forName(className, true, cl);
          return this.clazz;
      }
			
			public String getJar()
			{
				return jar;
			}
  }

  private ResultsFormatterFactory()
  {
    formatTypeToFormatterMap = new HashMap();
    formatterMap = new HashMap();
  }

  void addFormatTypeToFormatterMap(String formatType,
  ClassJarPair pair)
  {
		formatTypeToFormatterMap.put(formatType, pair);
		String formatterClass = pair.getClassName();
		formatterMap.put(formatterClass, null);
  }

  void addFormatTypeToFormatterMap(String formatType,
  ExternalProcessInfo epi)
  {
    formatTypeToFormatterMap.put(formatType, epi);
  }

  void addFormatTypeToFormatterMap(String formatType,
  ResultsFormatter rf)
  {
    formatTypeToFormatterMap.put(formatType, rf);
  }

  /**
   * This method handles the parsing of a file containing
   * information about formatters.  The file is expected to
   * conform to an extensible schema that allows for
   * ResultsFormatter classes, input for externally invoked
   * commands, and input for groovy scripts.
   *
   * Formatters specified in the input file are added to
	 * the ResultsFormatterFactory.
   *
   */
  public void addFormatTypeToFormatterMaps(String fileName)
  throws IOException
  {
    FormatterFileParser.parse(this, fileName);
  }

  /**
   * Returns a new TestSuiteResult whatever element name is passed.
   */
  public FormatterWritable getFormatterWritableForElement(String element)
  {
     return new TestSuiteResult();
  }

  public static ResultsFormatterFactory getInstance()
  {
    return INSTANCE;
  }

  /**
   * Returns null when the format type was never registered; any other kind of value in the map is
   * treated as an internal error.
   */
  public ResultsFormatter getResultsFormatter(String formatType)
  throws Exception
  {
    //Check if an appropriate formatter has already
    //been instantiated and return it.

    ResultsFormatter formatter = null;

    Object obj = formatTypeToFormatterMap.get(formatType);
    if(obj instanceof ClassJarPair)
    {
				ClassJarPair pair = (ClassJarPair)obj;
        Class formatterClass = pair.getClazz();
  			formatter =
  			(ResultsFormatter)formatterMap.get(formatterClass);
        if(formatter == null)
        {
					// newInstance needs an accessible no-argument constructor. The instance is
					// cached under its Class, so format types naming the same class share it: if
					// html and xhtml both name one class, the first request creates the formatter
					// and the second gets the same object.
					formatter = (ResultsFormatter)formatterClass.newInstance();
					formatterMap.put(formatterClass, formatter);
        }
     }
    else if(obj instanceof ExternalProcessInfo)
    {
        ExternalProcessInfo epi = (ExternalProcessInfo)obj;
        // Cached per ExternalProcessInfo entry, so repeated requests for one format type return
        // one formatter.
        formatter = (ResultsFormatter)formatterMap.get(epi);
        if(formatter == null)
        {
					formatter = new ExternalProcessBasedResultsFormatter(epi);
					formatterMap.put(epi, formatter);
        }
    }
    else if(obj instanceof ResultsFormatter)
    {
        // Ready instances are returned as registered, without entering the cache.
        formatter = (ResultsFormatter)obj;
    }
    else if(obj != null)
    {
        throw new Exception("Internal error: Unknown formatter data for formatType: " +
				formatType + " in formatTypeToFormatterMap: " + obj.getClass());
    }

    return formatter;
  }
}
