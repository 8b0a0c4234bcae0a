package com.ralnoro.dpro.common;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.charset.Charset;
import java.text.MessageFormat;
import java.util.List;

/**
 * ExternalProcessUtil is a class containing methods to assist in the
 * calling of external processes.
 */
public class ExternalProcessUtil 
{
   /** System property name ("{@value}") to determine whether DPRO should always
    * destroy an external process after the call to its {@code waitFor()} method
    * has returned.
    * <P>
    * When enabled, the process's {@code destroy()} method will be called after
    * {@code waitFor()} has returned and the process's streams have been closed.
    * <P>
    * Properties can be specified on the command-line as -Dname=value on the
    * java command-line, or via a JAVA_OPTS environment variable.
    */
   public static final String PROPERTY_ALWAYS_DESTROY_PROCESSES =
      "com.ralnoro.dpro.common.ExternalProcessUtil.alwaysDestroyProcesses";

   /** System property name ("{@value}") to determine whether DPRO should close
    * the stdin stream of an external process.
    * <P>
    * When <U>not</U> enabled (the default behavior), DPRO will close the stdin
    * stream for a process when it closes the stdout and stderr streams from
    * the process.
    * <P>
    * When enabled, DPRO will <U>not</U> close the process's stdin stream at
    * that point.
    * <P>
    * Properties can be specified on the command-line as -Dname=value on the
    * java command-line, or via a JAVA_OPTS environment variable.
    */
   public static final String PROPERTY_DONT_CLOSE_STDIN =
      "com.ralnoro.dpro.common.ExternalProcessUtil.dontCloseStdin";

   /** System property name ("{@value}") to enable debugging of the
    * {@link #waitFor(Process, PrintWriter, PrintWriter, Appendable, Appendable)
    * } and
    * {@link #waitFor(Process, PrintWriter, PrintWriter, Appendable, Appendable, String)
    * } methods.  Debugging messages are written to stderr.
    * <P>
    * Properties can be specified on the command-line as -Dname=value on the
    * java command-line, or via a JAVA_OPTS environment variable.
    */
   public static final String PROPERTY_DEBUG_WAITFOR =
      "com.ralnoro.dpro.common.ExternalProcessUtil.waitFor.debug";
   /**
    * This is read once when the class loads, so setting the property later has no effect. The
    * destroy and stdin properties, by contrast, are read on every call.
    */
   private static final boolean DEBUG_WAITFOR =
      Boolean.getBoolean(PROPERTY_DEBUG_WAITFOR);

   /** Private constructor since this is never instantiated.
    * 
    */
   private ExternalProcessUtil()
   {
      // do nothing
   }

   /**
    * Returns whether destroy() was actually called.
    */
   private static final boolean checkAlwaysDestroyProcess(Process proc)
   {
      boolean destroy =
         Boolean.getBoolean(PROPERTY_ALWAYS_DESTROY_PROCESSES);

      if (DEBUG_WAITFOR)
      {
         debugWaitForPrint("... always call proc.destroy()? - " + destroy);
      }

      if (destroy)
      {
         proc.destroy();

         if (DEBUG_WAITFOR)
         {
            debugWaitForPrint("... done calling proc.destroy()");
         }
      }

      return(destroy);
   }

   /** Create a command string from a list representing that command.
    * 
    * @param command
    * Commands to execute.
    * @return String representing the passed command.  Arguments will be
    * enclosed in double-quotes (") if they potentially need them.
    */
   public static final String createCommandString(List command)
   {
      // Every element must be a String, or toArray throws ArrayStoreException.
      String[] array = new String[command.size()];
      array = (String[])command.toArray(array);
      return(createCommandString(array));
   }

   /** Create a command string from an array representing that command.
    * 
    * @param cmdArray
    * Commands to execute.
    * @return String representing the passed command.  Arguments will be
    * enclosed in double-quotes (") if they potentially need them. The argument
    * cmdArray must not be null. The array elements most not be null and its
    * length must be greater than 0.
    */
   public static final String createCommandString(String[] cmdArray)
   {
      // Assume that the first element is ok (a program name).  Arguments
      // containing a space or tab are quoted; no other error checking is
      // performed.
      StringBuilder sb = new StringBuilder(cmdArray[0]);
      // For example, {"prog", "a b", "c"} gives: prog "a b" c. Embedded double quotes are copied
      // unchanged.
      for (int i=1; i<cmdArray.length; i++)
      {
         sb.append(' ');
         if (cmdArray[i].indexOf(' ') > -1 || cmdArray[i].indexOf('\t') > -1)
         {
            sb.append('\"').append(cmdArray[i]).append('\"');
         }
         else
         {
            sb.append(cmdArray[i]);
         }
      }

      return(sb.toString());
   }

   /** Print an external process debug information message to stderr.
    * 
    * @param text
    * The debugging message.
    */
   private static final synchronized void debugWaitForPrint(String text)
   {
      // Synchronized on the class so messages from the reader threads and the caller print one at
      // a time.
      text = "[DEBUG ExProcUtil]: " + text;
      System.err.println(text);
   }

   public static int waitFor(Process proc,
                             PrintWriter stdoutWriter,
                             PrintWriter stderrWriter,
                             Appendable stdoutBuf,
                             Appendable stderrBuf)
      throws Exception
   {
      // With null stdin nothing is written, and the process's stdin stays open until the final
      // cleanup.
      return(waitFor(proc, stdoutWriter, stderrWriter, stdoutBuf, stderrBuf, null));
   }

   /** A static {@link java.lang.Process} "wait" method that handles
    * creating Threads that capture stdout and stderr and writes the
    * input to the respective PrintWriters.
    * <P>
    * The System properties {@link #PROPERTY_ALWAYS_DESTROY_PROCESSES} and
    * {@link #PROPERTY_DONT_CLOSE_STDIN} are honoured.
    * <P>
    * It is also possible to receive all stdout and stderr output in memory
    * for any post-processing.
    * 
    * @param proc
    * The process we are running.
    * @param stdoutWriter
    * Where to send response to stdout from the process.
    * This param can be null if the calling code is
    * appending to stdoutBuf or running as a daemon,
    * or, if both stdoutBuf and stderrBuf are not null and
    * these buffers capture all stdout output from the process.
    * @param stderrWriter
    * Where to send response to stderr from the process.
    * This param can be null if the calling code is
    * appending to stderrBuf or running as a daemon,
    * or, if both stdoutBuf and stderrBuf are not null and
    * these buffers capture all stderr output from the process.
    * @param stdoutBuf
    * Appendable object, if non-null, to capture output from the
    * stdout stream.  The caller needs to retrieve the final
    * output from the appendable thread safe object (the calling
    * code is running as a "daemon", for example).  If the
    * contents of this buffer are needed (while this method is
    * running or after this method has completed), code calling
    * this method must be thread safe since text is appended to
    * this buffer as a side-effect of this method.
    * @param stderrBuf
    * Appendable object, if non-null, to capture output from the
    * stderr stream.  The caller needs to retrieve the final
    * output from the appendable thread safe object (the calling
    * code is running as a "daemon", for example).  If the
    * contents of this buffer are needed (while this method is
    * running or after this method has completed), code calling
    * this method must be thread safe since text is appended to
    * this buffer as a side-effect of this method.
    * @param stdin
    * Any string to write to the process's stdin stream, or null if
    * there is no information to write to stdin.
    * @return
    * The return code from the process that was run.
    */
   public static int waitFor(Process proc,
                             PrintWriter stdoutWriter,
                             PrintWriter stderrWriter,
                             Appendable stdoutBuf,
                             Appendable stderrBuf,
                             String stdin)
      throws Exception
   {
      if (DEBUG_WAITFOR)
      {
         debugWaitForPrint("waitFor: Entering");
      }

      int rc;
      ProcessStreamReaderThread stdoutThread = null;
      ProcessStreamReaderThread stderrThread = null;

      if (DEBUG_WAITFOR)
      {
         debugWaitForPrint("... creating stdout and stderr reader threads");
      }

      InputStream outStream = proc.getInputStream();
      InputStream errStream = proc.getErrorStream();

      // If both getters return the same stream, two readers would compete for the same bytes. All
      // output then goes to stdoutWriter and stdoutBuf, and stderrBuf receives nothing.
      if (errStream == outStream)
      {
         /*
          * If both streams are the same, only one reader thread is needed.
          */
         errStream = null;
         if (DEBUG_WAITFOR)
         {
            debugWaitForPrint("... *** outStream==errStream, so only creating 1 reader thread");
         }
      }

      // The readers are started before stdin is written and before waitFor. This way, a process
      // that fills its output pipes is drained and cannot stall while we wait.
      stdoutThread = new ProcessStreamReaderThread("stdout", outStream, stdoutBuf);
      stdoutThread.setOutputWriter(stdoutWriter);

      if (errStream != null)
      {
         stderrThread = new ProcessStreamReaderThread("stderr", errStream, stderrBuf);
         stderrThread.setOutputWriter(stderrWriter);
      }

      /*
       * Start our threads to capture stdout and stderr from the process.
       */
      if (DEBUG_WAITFOR)
      {
         debugWaitForPrint("... starting stdout and stderr reader threads");
      }

      stdoutThread.start();
      if (stderrThread != null)
      {
         stderrThread.start();
      }

      /*
       * Stuff the process's stdin.
       */
      PrintWriter stdinWriter = null;
      // The whole string is written on this thread and then closed, so the process sees end of
      // input. PrintWriter does not throw on write errors, so a failed write is not reported here.
      if (stdin != null)
      {
         if (DEBUG_WAITFOR)
         {
            debugWaitForPrint("... stdin text specified.  Writing stdin to process's input stream");
         }

         /*
          * Just use the default charset.
          */
         Charset cs = Charset.defaultCharset();
         stdinWriter = new PrintWriter(new BufferedWriter(new OutputStreamWriter(proc.getOutputStream(), cs)));
         try
         {
            stdinWriter.print(stdin);
            stdinWriter.flush();
         }
         finally
         {
            /*
             * This closes the stdin stream of the process too (closing the
             * BufferedWriter does that).
             */
            stdinWriter.close();
         }

         stdinWriter = null;  // Ensure the finally block at the end doesn't close the stream again.
      }
      else
      {
         if (DEBUG_WAITFOR)
         {
            debugWaitForPrint("... no stdin specified");
         }
      }

      rc = 0;
      try
      {
         if (DEBUG_WAITFOR)
         {
            debugWaitForPrint("... calling proc.waitFor()");
         }

         // An interrupt while waiting arrives as InterruptedException and goes to the catch block.
         rc = proc.waitFor();
 
         if (DEBUG_WAITFOR)
         {
            debugWaitForPrint("... proc.waitFor() done.  rc: "+rc);
         }
      }
      catch (Exception e)
      {
         if (DEBUG_WAITFOR)
         {
            debugWaitForPrint("... !!! Exception in proc.waitFor(): "+e.getMessage());
            debugWaitForPrint("... !!! Interrupting stdout & stderr threads");
         }
         /*
          * The reader threads block in I/O and ignore the interrupt, so end
          * the process to close its streams and let the joins below return.
          */
         proc.destroy();
         // Interrupting alone does not end a blocked readLine. The destroy() above is what lets
         // the joins return.
         stdoutThread.interrupt();
         if (stderrThread != null)
         {
            stderrThread.interrupt();
         }

         // The finally block still joins the readers and closes the writers before this exception
         // leaves the method.
         throw(e);  // Now that we have interrupted..., cleanup and re-throw.
      }
      finally
      {
         /*
          * Wait for our threads to complete, which they will after the
          * process's stdout and stderr streams have been closed.
          */
         if (DEBUG_WAITFOR)
         {
            debugWaitForPrint("... calling stdoutThread.join()");
         }

         // The join has no timeout. It returns only after the reader sees end of stream.
         stdoutThread.join();
         if (stderrThread != null)
         {
            if (DEBUG_WAITFOR)
            {
               debugWaitForPrint("... calling stderrThread.join()");
            }

            stderrThread.join();
         }

         // The caller's writers are closed here, so they must not be used after this method
         // returns.
         if (stdoutWriter != null)
         {
            if (DEBUG_WAITFOR)
            {
               debugWaitForPrint("... closing stdout writer");
            }

            stdoutWriter.flush();
            stdoutWriter.close();
         }
         // If one writer receives both streams, it is closed only once.
         if (stderrWriter != null && stderrWriter != stdoutWriter)
         {
            if (DEBUG_WAITFOR)
            {
               debugWaitForPrint("... closing stderr writer");
            }

            stderrWriter.flush();
            stderrWriter.close();
         }

         if (DEBUG_WAITFOR)
         {
            debugWaitForPrint("... closing proc's stdout stream");
         }

         /*
          * Close the readers on proc's stdout and stderr streams.
          */
         stdoutThread.cleanup();
         if (stderrThread != null)
         {
            if (DEBUG_WAITFOR)
            {
               debugWaitForPrint("... closing proc's stderr stream");
            }

            stderrThread.cleanup();
         }

         // This property is read on every call, so it can be changed at runtime.
         if (!Boolean.getBoolean(PROPERTY_DONT_CLOSE_STDIN))
         {
            if (DEBUG_WAITFOR)
            {
               debugWaitForPrint("... closing proc's stdin stream");
            }

            try
            {
               /*
                * Double closing the stream here is just to be sure.
                */
               proc.getOutputStream().close();
               if (stdinWriter != null)
               {
                  stdinWriter.close();
               }
            }
            catch (IOException ioe)
            {
               /*
                * Ignore.
                */
               if (DEBUG_WAITFOR)
               {
                  debugWaitForPrint("... !!! Error closing stdin stream: "+ioe.getMessage());
               }
            }
         }
         else
         {
            if (DEBUG_WAITFOR)
            {
               debugWaitForPrint("... *** NOTE: proc's stdin stream NOT being closed");
            }
         }

         // The return value is ignored. Any destroy happens only after all streams are closed.
         checkAlwaysDestroyProcess(proc);
      }

      return(rc);
   }

   /** Runnable object to read stdout or stderr from an external process and
    * send each one to the configured output writer. May also be configured to
    * receive each line of output into a buffer.
    */
   static class ProcessStreamReaderThread extends Thread
   {
      private BufferedReader r;
      private PrintWriter outputWriter;
      private Appendable buffer;
      private boolean hadIOException;

      public ProcessStreamReaderThread(String name, InputStream in, Appendable buffer)
      {
         super(name);
         // Output is decoded with the platform default charset, the same one used to encode stdin.
         this.r = new BufferedReader(new InputStreamReader(in));
         this.buffer = buffer;

         this.hadIOException = false;
      }

      /** Clean up the reader thread by closing the reader on the process's
       * stream.  Errors while closing are ignored.
       */
      public void cleanup()
      {
         {
            if (DEBUG_WAITFOR)
            {
               debugWaitForPrint("... Thread "+this.getName()+": closing output stream reader");
            }

            try
            {
               this.r.close();
            }
            catch (IOException ioe)
            {
               /*
                * Ignore.  Nothing to do here unless we really cared.
                */
               if (DEBUG_WAITFOR)
               {
                  debugWaitForPrint("... Thread "+this.getName()+": !!! Error closing output stream reader: "+ioe.getMessage());
               }
            }
         }
         if (DEBUG_WAITFOR)
         {
            debugWaitForPrint("... Thread "+this.getName()+": done.");
         }
      }

      /** Return true if we had an IOException processing the stream.  False, otherwise.
       * 
       * @return boolean flag to indicate if we hit an unexpected IOException.
       */
      public boolean hadIOException()
      {
         return this.hadIOException;
      }

      /*
       * (non-Javadoc)
       * 
       * @see java.lang.Runnable#run()
       */
      public void run()
      {
         if (DEBUG_WAITFOR)
         {
            debugWaitForPrint("... Thread "+this.getName()+": reader thread starting");
         }

         try
         {
            /*
             * The read loop is duplicated so that the buffer test is not
             * repeated for every line.
             */
            String line;
            if (this.buffer != null)
            {
               while ((line = r.readLine()) != null)
               {
                  // readLine strips any of \n, \r\n or \r, so every buffered line ends in '\n'.
                  // This includes a last line the process left unterminated.
                  this.buffer.append(line).append('\n');

                  if (this.outputWriter != null)
                  {
                     // println uses the system line separator, and PrintWriter suppresses write
                     // errors.
                     outputWriter.println(line);
                  }
               }
            }
            else
            {
               while ((line = r.readLine()) != null)
               {
                  if (this.outputWriter != null)
                  {
                     outputWriter.println(line);
                  }
               }
            }
         }
         catch (IOException ioe)
         {
            if (DEBUG_WAITFOR)
            {
               debugWaitForPrint("... Thread "+this.getName()+": !!! IO error reading stream: "+ioe.getMessage());
            }

            // The message is appended without a trailing newline.
            String desc = "Error reading IO stream: {0}";
            desc = MessageFormat.format(desc, ioe.getMessage());

            try
            {
               if (this.buffer != null)
               {
                  this.buffer.append(desc);
               }

               // The trace always goes to stderr, not only when debugging is on.
               ioe.printStackTrace();
            }
            catch (IOException ioe2)
            {
               /* Can't do anything since we cannot write to output. */
               ioe2.printStackTrace();
            }

            // The caller reads this after join(), which makes the write visible to it.
            this.hadIOException = true;
         }

         if (DEBUG_WAITFOR)
         {
            debugWaitForPrint("... Thread "+this.getName()+": reader thread ending.");
         }
      }

      /** Set the output for where this thread should send its buffer output.
       * 
       * @param w
       * PrintWriter to write all output from its InputStream.
       */
      public void setOutputWriter(PrintWriter w)
      {
         // Set this before start(). The field is read on the reader thread, and start() is what
         // makes the value visible there.
         this.outputWriter = w;
      }
   }
}
