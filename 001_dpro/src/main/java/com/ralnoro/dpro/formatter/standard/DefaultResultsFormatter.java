/*
 * A template for results formatters: doFormat is the fixed entry point and doFormatImpl is the
 * step that subclasses replace. doFormat runs doFormatImpl and wraps the returned file list, with
 * the service info and container, in a ServiceResultsImpl. It then finishes the writer and stores
 * the writer's XML and the "resultsCollection" parameter as the formatted output and its ID. The
 * default doFormatImpl writes a placeholder TestSuiteResult; its name and server text come from
 * the resource bundle and its type comes from getType. Messages come from a bundle that is loaded
 * once, when the class initializes.
 */
package com.ralnoro.dpro.formatter.standard;

import com.ralnoro.dpro.common.ContainerContext;
import com.ralnoro.dpro.common.FileListImpl;
import com.ralnoro.dpro.common.ServiceFailedException;
import com.ralnoro.dpro.formatter.FormatterWriter;
import com.ralnoro.dpro.formatter.ResultsFormatter;
import com.ralnoro.dpro.results.testing.TestResultsReportInfo;
import com.ralnoro.dpro.results.testing.TestSuiteResult;
import com.ralnoro.dpro.service.Service;
import com.ralnoro.dpro.service.ServiceResults;
import com.ralnoro.dpro.service.ServiceResultsImpl;

import java.text.MessageFormat;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;

public class DefaultResultsFormatter
  implements ResultsFormatter
{
  private static final String MSG =
    "com.ralnoro.dpro.formatter.standard.DefaultResultsFormatter";

  private static final ResourceBundle msg =
    ResourceBundle.getBundle( MSG );


  protected void debugPrint (String text)
  {
    // Output is on only when the system property equals "true" in any letter case, for example
    // "TRUE"; any other value, or no property, prints nothing.
    if ("true".equalsIgnoreCase( System.getProperty("com.ralnoro.dpro.formatter.ResultsFormatter.debug")))
    {
      text = "[DEBUG ResultsFormatter]: " + text;
      System.out.println( text );
    }
  }


  /**
   * Final so that every subclass keeps this order: format, build the results, finish the writer,
   * then read its XML.
   */
  public final ServiceResults doFormat (Service service,
                                        ContainerContext container,
                                        ContainerContext toFormat,
                                        String[] filesToFormat,
                                        List fcsToFormat,
                                        FormatterWriter writer,
                                        Map parameters)
    throws ServiceFailedException
  {
    debugPrint( "Calling doFormatImpl()..." );
    FileListImpl fileList =
      doFormatImpl( service, container, toFormat, filesToFormat, fcsToFormat,
                    writer, parameters );
    debugPrint( "Completed doFormatImpl()" );
    ServiceResultsImpl sr = new ServiceResultsImpl(
      service.createServiceInfo(), container, fileList, 0 );
    debugPrint( "Calling writer.finish()..." );
    try
    {
      // Any failure in finish is wrapped with no description, and the original exception is kept
      // as the cause.
      writer.finish();
    }
    catch (Exception e)
    {
      throw new ServiceFailedException( null, e );
    }
    // The XML is read only after finish, so it holds everything that was written.
    String xml = writer.getXML();
    sr.setFormattedOutput( xml );
    // The cast needs a String under that key; if the key is missing, the ID is null.
    String id = (String) parameters.get( "resultsCollection" );
    sr.setFormattedResultsID( id );
    debugPrint( "Completed calling writer.finish()" );
    return sr;
  }


  protected FileListImpl doFormatImpl (Service service,
                                       ContainerContext container,
                                       ContainerContext toFormat,
                                       String[] filesToFormat,
                                       List fcsToFormat,
                                       FormatterWriter writer,
                                       Map parameters)
    throws ServiceFailedException
  {
    // The file list starts from the container's directory and provider name; this method adds no
    // files to it.
    FileListImpl fileList =
      new FileListImpl( container.getDirectory(), container.getProviderName(), null );
    try
    {
      String name = msg.getString( "TestSuiteResult.Name.txt" );
      String command = null;
      String server = msg.getString( "TestSuiteResult.Server.txt" );
      TestSuiteResult result = new TestSuiteResult( name, command, server );
      result.setType( getType() );
      result.setReportInfo( new TestResultsReportInfo() );
      // Writing and finishing both sit inside the try, so a failure in either becomes the
      // formatted error below.
      writer.write( result );
      writer.finish();
      return fileList;
    }
    catch (Exception e)
    {
      // Some exceptions carry no message; toString falls back to the class name plus any message.
      String text = e.getMessage();
      if (text == null)
      {
        text = e.toString();
      }
      String desc = msg.getString( "Error.WritingOutput.fmt.txt" );
      // The format receives the service name as {0} and the failure text as {1}.
      desc = MessageFormat.format( desc, new Object[] {service.getName(), text} );
      throw new ServiceFailedException( desc, e );
    }
  }


  protected String getStringParam (Map params, String paramName)
    throws ServiceFailedException
  {
    // Returns the value only if it is present and a String. A null value, whether the key is
    // absent or mapped to null, gives the missing-parameter error. An Integer, for example, gives
    // the wrong-type error with the arguments name, "String" and "java.lang.Integer".
    Object value = params.get( paramName );
    if (value == null)
    {
      String desc = msg.getString( "Error.ParamMissing.fmt.txt" );
      desc = MessageFormat.format( desc, new Object[] {paramName} );
      throw new ServiceFailedException( desc );
    }
    else if (!(value instanceof String))
    {
      String desc = msg.getString( "Error.ParamWrongType.fmt.txt" );
      desc = MessageFormat.format(
        desc, new Object[] {paramName, "String", value.getClass().getName()} );
      throw new ServiceFailedException( desc );
    }
    return (String) value;
  }


  protected String getType()
  {
    // Subclasses override this to set the type stored in the default TestSuiteResult.
    return "Unknown";
  }
}
