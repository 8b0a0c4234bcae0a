/*
 * Builds a command line from the process info plus any extra arguments in the parameters, runs it
 * in the container directory with an environment adjusted from the process info, and waits for it
 * to end. A nonzero exit code, empty stdout, or stdout that fails to parse as XML each ends in a
 * ServiceFailedException whose text comes from this class's own bundle. On success, the parsed
 * root element is deep-copied into an XmlFormatterWritable and handed to the writer, which by
 * default writes the whole root element. The error bundle is loaded only when the first error
 * message is needed.
 */
package com.ralnoro.dpro.formatter.standard;

import com.ralnoro.dpro.common.ContainerContext;
import com.ralnoro.dpro.common.DProUtil;
import com.ralnoro.dpro.common.ExternalProcessInfo;
import com.ralnoro.dpro.common.ExternalProcessUtil;
import com.ralnoro.dpro.common.FileListImpl;
import com.ralnoro.dpro.common.ServiceFailedException;
import com.ralnoro.dpro.formatter.FormatterWriter;
import com.ralnoro.dpro.formatter.XmlFormatterWritable;
import com.ralnoro.dpro.service.Service;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;

import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * A results formatter that invokes an external process and uses the XML it
 * prints on stdout as the formatted output. Any errors are noted and a
 * ServiceFailedException is thrown.
 * <p>
 * Extra command line arguments can be appended by specifying parameter
 * "commandLineArgs" (newline-separated) when calling the formatter.
 */
public class ExternalProcessBasedResultsFormatter
    extends DefaultResultsFormatter {

  /** Parameter name holding extra newline-separated command line arguments for the external process. */
  public static final String PARAM_COMMAND_LINE_ARGS = "commandLineArgs";

  /**
   * Describes the command, its fixed arguments, the environment variables, and whether stderr goes
   * into error messages; it is read on every format call.
   */
  private ExternalProcessInfo epi;

  private static final String MSG =
      "com.ralnoro.dpro.formatter.standard.ExternalProcessBasedResultsFormatter";

  private static ResourceBundle errorMsg;

  public ExternalProcessBasedResultsFormatter(ExternalProcessInfo epi) {
    this.epi = epi;
  }

  protected FileListImpl doFormatImpl (Service service,
                                       ContainerContext container,
                                       ContainerContext toFormat,
                                       String[] filesToFormat,
                                       List fcsToFormat,
                                       FormatterWriter writer,
                                       Map parameters)
      throws ServiceFailedException {
    debugPrint( "External process-based formatter starting..." );
    FileListImpl fileList = new FileListImpl(
        container.getDirectory(), container.getProviderName(), null );

    // Build commands for executable.
    List cmdLine = new ArrayList();
    // The command comes first, then the fixed arguments in the iterator's order, then any extra
    // ones from the parameters.
    cmdLine.add( epi.getCommand() );
    Iterator argIterator = epi.getArgIterator();
    while( argIterator.hasNext() ) {
      String arg = (String) argIterator.next();
      cmdLine.add( arg );
    }
    Object temp = parameters.get( PARAM_COMMAND_LINE_ARGS );
    if( temp != null ) {
      // A non-String value fails with a message giving the service name, the parameter name, the
      // expected type and the actual class.
      if( !(temp instanceof String) ) {
        ResourceBundle msg = getErrorBundle();
        String key = "Error.WrongType.fmt.txt";
        String desc = DProUtil.formatString( msg, key, new Object[] {
            service.getName(), PARAM_COMMAND_LINE_ARGS, "String", temp.getClass() } );
        throw new ServiceFailedException( desc );
      }
      // Empty lines are dropped, so "-a\n\n-b" adds only "-a" and "-b"; each line becomes one
      // argument, and any spaces inside it are kept.
      String[] args = ((String) temp).split( "\n" );
      for( int argIndex = 0; argIndex < args.length; argIndex++ ) {
        if( args[ argIndex ].length() > 0 ) {
          debugPrint( "... Adding extra command line arg: " + args[ argIndex ] );
          cmdLine.add( args[ argIndex ] );
        }
      }
    }

    // Set up process environment.
    ProcessBuilder pb = new ProcessBuilder( cmdLine );
    // The map starts as a copy of this JVM's environment; clearing it means the child sees only
    // the variables set below.
    Map env = pb.environment();
    if( !epi.getAppendEnvVars() ) {
      env.clear();
    }
    Iterator envIterator = epi.getEnvVarIterator();
    while( envIterator.hasNext() ) {
      Map.Entry entry = (Map.Entry) envIterator.next();
      String name = (String) entry.getKey();
      String value = (String) entry.getValue();
      // A null value removes that variable, for example to drop one inherited variable while
      // appending the rest.
      if( value == null ) {
        env.remove( name );
      }
      else {
        env.put( name, value );
      }
    }

    // Set working directory for external process to the container directory.
    String dir = container.getDirectory();
    // Relative paths used by the process resolve against this directory.
    pb.directory( new File( dir ) );

    // Launch process and wait for it.
    String command = ExternalProcessUtil.createCommandString( cmdLine );
    debugPrint( "... External process to execute: " + command );
    debugPrint( "... Running in directory: " + dir );
    debugPrint( "... Process starting..." );
    StringBuilder stdoutBuf = new StringBuilder();
    // stderr is captured only when it will appear in an error message; otherwise null is passed in
    // its place.
    StringBuilder stderrBuf = null;
    if( epi.getUseStderrInErrorMessages() ) {
      stderrBuf = new StringBuilder();
    }
    int rc = 0;
    Process p = null;
    try {
      // Launch failures, such as a command that cannot be found, are reported apart from failures
      // that occur while waiting.
      p = pb.start();
    }
    catch( Exception e ) {
      String text = e.getMessage();
      if( text == null ) {
        text = e.toString();
      }
      ResourceBundle msg = getErrorBundle();
      String key = "Error.LaunchingProcess.fmt.txt";
      String desc = DProUtil.formatString( msg, key, service.getName(), text );
      throw new ServiceFailedException( desc, e );
    }
    try {
      // Blocks until the process ends, collecting stdout (and stderr if requested), then returns
      // the exit code.
      rc = ExternalProcessUtil.waitFor( p, null, null, stdoutBuf, stderrBuf );
    }
    catch( Exception e ) {
      // The process is destroyed so it does not keep running after the wait fails.
      if( p != null )
        p.destroy();
      String text = e.getMessage();
      if( text == null ) {
        text = e.toString();
      }
      ResourceBundle msg = getErrorBundle();
      String key = "Error.RunningProcess.fmt.txt";
      String desc = DProUtil.formatString( msg, key, service.getName(), text );
      throw new ServiceFailedException( desc, e );
    }
    debugPrint( "... Process completed!" );

    // Check return code, and throw an exception if it's bad.
    debugPrint( "... Checking return code (" + rc + ")..." );
    if( rc != 0 ) {
      ResourceBundle msg = getErrorBundle();
      String desc = null;
      // stderrBuf is non-null here because it was created under the same flag.
      if( epi.getUseStderrInErrorMessages() ) {
        String key = "Error.BadRCWithDesc.fmt.txt";
        desc = DProUtil.formatString(
            msg, key, service.getName(), ""+rc, stderrBuf.toString() );
      }
      else {
        String key = "Error.BadRC.fmt.txt";
        desc = DProUtil.formatString(
            msg, key, service.getName(), ""+rc );
      }
      throw new ServiceFailedException( desc );
    }

    // Check printed output on stdout, and parse it if it looks good.
    String stdout = stdoutBuf.toString();
    debugPrint( "... Return code ok!" );
    debugPrint( "... stdout: " + stdout );
    debugPrint( "... Converting stdout to DOM structure..." );
    // Empty output is rejected before parsing, which gives a clearer message than a parse error
    // would.
    if( stdout.length() == 0 ) {
      ResourceBundle msg = getErrorBundle();
      String key = "Error.EmptyStdout.fmt.txt";
      String desc = DProUtil.formatString( msg, key, service.getName() );
      throw new ServiceFailedException( desc );
    }
    Document doc = null;
    try {
      // The whole of stdout is passed to the parser, so any text the process prints besides the
      // XML goes with it.
      doc = DProUtil.stringToXMLDoc( stdout );
    }
    catch( Exception e ) {
      String text = e.getMessage();
      if( text == null ) {
        text = e.toString();
      }
      ResourceBundle msg = getErrorBundle();
      String key = "Error.ParsingXML.fmt.txt";
      String desc = DProUtil.formatString( msg, key, service.getName(), text );
      throw new ServiceFailedException( desc );
    }
    debugPrint( "... Success!" );

    // Write out the DOM structure to the writer.
    debugPrint( "... Writing formatted output from DOM to writer..." );
    Element root = doc.getDocumentElement();
    XmlFormatterWritable sfw = null;
    try {
      // The root's own name becomes the writable's root name, and the element with its subtree is
      // copied into the writable's document.
      sfw = new XmlFormatterWritable( root.getNodeName(), root );
    }
    catch( ParserConfigurationException pce ) {
      String text = pce.getMessage();
      if( text == null ) {
        text = pce.toString();
      }
      ResourceBundle msg = getErrorBundle();
      String key = "Error.CreatingWritable.fmt.txt";
      String desc = DProUtil.formatString( msg, key, service.getName(), text );
      throw new ServiceFailedException( desc );
    }
    // Only the XML goes to the writer; the returned file list stays as it was created above.
    writer.write( sfw );
    debugPrint( "... Success!" );
    debugPrint( "External process-based formatter completed" );
    return fileList;
  }

  /**
   * Synchronized so that concurrent first errors share a single loaded bundle; later calls return
   * the cached one.
   */
  private static synchronized ResourceBundle getErrorBundle () {
    if (errorMsg == null) {
      errorMsg = ResourceBundle.getBundle( MSG );
    }
    return errorMsg;
  }
}
