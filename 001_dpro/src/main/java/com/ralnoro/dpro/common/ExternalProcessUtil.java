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
 * Utility class for working with external processes in a portable manner.
 */
public class ExternalProcessUtil {

    /**
     * This property is read on every waitFor call, so it can be switched at runtime. The debug
     * flag below is read only once, at class load.
     */
    public static final String PROPERTY_ALWAYS_DESTROY_PROCESSES = "com.ralnoro.dpro.common.ExternalProcessUtil.alwaysDestroyProcesses";

    public static final String PROPERTY_DONT_CLOSE_STDIN = "com.ralnoro.dpro.common.ExternalProcessUtil.dontCloseStdin";

    public static final String PROPERTY_DEBUG_WAITFOR = "com.ralnoro.dpro.common.ExternalProcessUtil.waitFor.debug";

    private static final boolean DEBUG_WAITFOR = Boolean.getBoolean(PROPERTY_DEBUG_WAITFOR);

    // Private constructor to prevent instantiating this class
    private ExternalProcessUtil() {
        super();
    }

    /**
     * Runs from the finally block of waitFor, so it applies after a normal exit and after a failed
     * wait. Returns whether destroy() was called.
     */
    private static final boolean checkAlwaysDestroyProcess(Process proc) {

        boolean destroy = Boolean.getBoolean(PROPERTY_ALWAYS_DESTROY_PROCESSES);

        if (DEBUG_WAITFOR) {
            debugWaitForPrint("... always call proc.destroy()? - " + destroy);
        }

        if (destroy) {
            proc.destroy();

            if (DEBUG_WAITFOR) {
                debugWaitForPrint("... done calling proc.destroy()");
            }
        }
        return destroy;
    }

    /**
     * Every element must be a String, or toArray throws ArrayStoreException. An empty list fails
     * on cmdArray[0].
     */
    public static final String createCommandString(List command) {
        String[] stringArray = new String[command.size()];
        stringArray = (String[])command.toArray(stringArray);
        return createCommandString(stringArray);
    }

    /**
     * Only arguments after the first are quoted, and only when they hold a space or tab. Embedded
     * quotes are copied as they are. For example, {"ls", "-l", "my dir"} gives: ls -l "my dir". An
     * empty array throws ArrayIndexOutOfBoundsException.
     */
    public static final String createCommandString(String[] cmdArray) {
        StringBuilder sb = new StringBuilder(cmdArray[0]);

        for (int i = 1; i < cmdArray.length; i++) {
            sb.append(' ');
            if ((cmdArray[i].indexOf(' ') > -1) || (cmdArray[i].indexOf('\t') > -1)) {
                sb.append('"').append(cmdArray[i]).append('"');
            } else {
                sb.append(cmdArray[i]);
            }
        }

        return sb.toString();
    }

    /**
     * Synchronized because the caller and both reader threads print here, and each message stays
     * on one whole line.
     */
    private static final synchronized void debugWaitForPrint(String text) {
        text = "[DEBUG ExProcUtil]: " + text;
        System.err.println(text);
    }

    /**
     * Reads a process's stdout and stderr output into {@link java.lang.Appendable} instances and
     * returns the process' exit code.
     * 
     * @param proc
     *            (input) the process to read from
     * @param stdoutWriter
     *            (optional input) an additional PrintWriter to write the process' stdout to as it's
     *            received.
     * @param stderrWriter
     *            (optional input) an additional PrintWriter to write the process' stderr to as it's
     *            received.
     * @param stdoutBuf
     *            (output) a buffer to hold the contents of the process' stdout.
     * @param stderrBuf
     *            (output) a buffer to hold the contents of the process' stderr.
     * @return the process' exit code.
     * 
     * @throws Exception
     *             general exception while waiting for the process to finish
     */
    public static int waitFor(Process proc,
                              PrintWriter stdoutWriter,
                              PrintWriter stderrWriter,
                              Appendable stdoutBuf,
                              Appendable stderrBuf) throws Exception {
        return waitFor(proc, stdoutWriter, stderrWriter, stdoutBuf, stderrBuf, null);
    }

    /**
     * Reads a process's stdout and stderr output into {@link java.lang.Appendable} instances and
     * returns the process' exit code.
     * 
     * @param proc
     *            (input) the process to read from
     * @param stdoutWriter
     *            (optional input) an additional PrintWriter to write the process' stdout to as it's
     *            received.
     * @param stderrWriter
     *            (optional input) an additional PrintWriter to write the process' stderr to as it's
     *            received.
     * @param stdoutBuf
     *            (output) a buffer to hold the contents of the process' stdout.
     * @param stderrBuf
     *            (output) a buffer to hold the contents of the process' stderr.
     * @param stdin
     *            (optional input) text to write to the process' stdin.
     * @return the process exit code.
     * 
     * @throws Exception
     *             general exception while waiting for the process to finish
     */
    public static int waitFor(Process proc,
                              PrintWriter stdoutWriter,
                              PrintWriter stderrWriter,
                              Appendable stdoutBuf,
                              Appendable stderrBuf,
                              String stdin) throws Exception {
        if (DEBUG_WAITFOR) {
            debugWaitForPrint("waitFor: Entering");
        }

        ProcessStreamReaderThread stdoutThread = null;
        ProcessStreamReaderThread stderrThread = null;

        if (DEBUG_WAITFOR) {
            debugWaitForPrint("... creating stdout and stderr reader threads");
        }
        InputStream outStream = proc.getInputStream();
        InputStream errStream = proc.getErrorStream();
        // Both readers start before any stdin is written. Otherwise a process that fills its
        // stdout or stderr pipe could block while we are still writing its input.
        stdoutThread = new ProcessStreamReaderThread("stdout", outStream, stdoutBuf);
        stderrThread = new ProcessStreamReaderThread("stderr", errStream, stderrBuf);
        stdoutThread.setOutputWriter(stdoutWriter);
        stderrThread.setOutputWriter(stderrWriter);
        if (DEBUG_WAITFOR) {
            debugWaitForPrint("... starting stdout and stderr reader threads");
        }
        stdoutThread.start();
        stderrThread.start();

        PrintWriter stdinWriter = null;
        if (stdin != null) {
            if (DEBUG_WAITFOR) {
                debugWaitForPrint("... stdin text specified.  Writing stdin to process's input stream");
            }
            // Create a writer using the default character set and write our stdin text
            Charset cs = Charset.defaultCharset();
            // The process must decode stdin with the platform default charset.
            stdinWriter = new PrintWriter(new BufferedWriter(new OutputStreamWriter(proc.getOutputStream(),
                                                                                    cs)));
            try {
                stdinWriter.print(stdin);
                stdinWriter.flush();
            } finally {
                // Closing sends end-of-file to the process, so a process that reads all of its
                // input can finish.
                stdinWriter.close();
            }
            // Set stdinWriter to null so we don't try to close it again later
            stdinWriter = null;
        } else {
            if (DEBUG_WAITFOR) {
                debugWaitForPrint("... no stdin specified");
            }
        }

        int rc = 0;

        try {

            if (DEBUG_WAITFOR) {
                debugWaitForPrint("... calling proc.waitFor()");
            }
            rc = proc.waitFor();

            if (DEBUG_WAITFOR) {
                debugWaitForPrint("... proc.waitFor() done.  rc: " + rc);
            }
        } catch (Exception e) {
            // Something went wrong -- interrupt our 2 threads
            if (DEBUG_WAITFOR) {
                debugWaitForPrint("... !!! Exception in proc.waitFor(): " + e.getMessage());
                debugWaitForPrint("... !!! Interrupting stdout & stderr threads");
            }
            stdoutThread.interrupt();
            stderrThread.interrupt();
            // End the process so its streams close and the reader threads can finish
            proc.destroy();
            // Rethrow the exception so the caller sees it
            throw e;
        } finally {
            // Wait for stdout and stderr processing to complete

            if (DEBUG_WAITFOR) {
                debugWaitForPrint("... calling join() on stdout thread");
            }
            // The joins run in finally, so the readers have drained both streams before the
            // writers are closed and before any return or rethrow. Without them, the buffers could
            // be incomplete.
            stdoutThread.join();
            if (DEBUG_WAITFOR) {
                debugWaitForPrint("... calling join() on stderr thread");
            }
            stderrThread.join();

            // The caller's writers are flushed and closed here, so they cannot be used after this
            // call.
            if (stdoutWriter != null) {
                if (DEBUG_WAITFOR) {
                    debugWaitForPrint("... closing stdout writer");
                }
                stdoutWriter.flush();
                stdoutWriter.close();
            }

            // One writer may be passed for both streams. It is closed only once, above.
            if ((stderrWriter != null) && (stderrWriter != stdoutWriter)) {
                if (DEBUG_WAITFOR) {
                    debugWaitForPrint("... closing stderr writer");
                }
                stderrWriter.flush();
                stderrWriter.close();
            }
            if (DEBUG_WAITFOR) {
                debugWaitForPrint("... closing proc's stdout stream");
            }
            // Readers are closed only after the joins, so no thread is still reading from them.
            stdoutThread.cleanup();
            if (DEBUG_WAITFOR) {
                debugWaitForPrint("... closing proc's stderr stream");
            }
            stderrThread.cleanup();

            // Read on every call. When set, the process keeps its stdin open after waitFor
            // returns.
            if (!Boolean.getBoolean(PROPERTY_DONT_CLOSE_STDIN)) {
                // Close the process's stdin stream (the process' OutputStream) if the property to
                // keep it open hasn't been set
                if (DEBUG_WAITFOR) {
                    debugWaitForPrint("... closing proc's stdin stream");
                }
                try {
                    proc.getOutputStream().close();
                    if (stdinWriter != null) {
                        stdinWriter.close();
                    }
                } catch (IOException ioe) {
                    if (DEBUG_WAITFOR) {
                        debugWaitForPrint("... !!! Error closing stdin stream: " + ioe.getMessage());
                    }
                }
            } else {
                if (DEBUG_WAITFOR) {
                    debugWaitForPrint("... *** NOTE: proc's stdin stream NOT being closed");
                }
            }

            checkAlwaysDestroyProcess(proc);
        }

        return rc;
    }

    /**
     * Decodes the stream with the platform default charset, one line at a time. It appends to the
     * buffer and echoes to the optional writer.
     */
    static class ProcessStreamReaderThread extends Thread {

        private BufferedReader r;

        private PrintWriter outputWriter;

        private Appendable buffer;

        private boolean hadIOException;

        public ProcessStreamReaderThread(String name, InputStream in, Appendable buffer) {
            super(name);

            r = new BufferedReader(new InputStreamReader(in));
            this.buffer = buffer;
            hadIOException = false;
        }

        public void cleanup() {
            if (DEBUG_WAITFOR) {
                debugWaitForPrint("... Thread " + getName() + ": closing output stream reader");
            }
            try {
                r.close();
            } catch (IOException ioe) {
                if (DEBUG_WAITFOR) {
                    debugWaitForPrint("... Thread " + getName()
                                      + ": !!! Error closing output stream reader: " + ioe.getMessage());
                }
            }
            if (DEBUG_WAITFOR) {
                debugWaitForPrint("... Thread " + getName() + ": done.");
            }
        }

        public boolean hadIOException() {
            return hadIOException;
        }

        public void run() {
            if (DEBUG_WAITFOR) {
                debugWaitForPrint("... Thread " + getName() + ": reader thread starting");
            }

            String line;

            try {
                if (buffer != null) {
                    while ((line = r.readLine()) != null) {
                        // Line endings are normalized. For example, "a\r\nb" becomes "a\nb\n", so
                        // a last line without a terminator still gets '\n'.
                        buffer.append(line).append('\n');
                        if (outputWriter != null) {
                            outputWriter.println(line);
                        }
                    }
                } else {
                    while ((line = r.readLine()) != null) {
                        if (outputWriter != null) {
                            outputWriter.println(line);
                        }
                    }
                }
            } catch (IOException ioe) {
                if (DEBUG_WAITFOR) {
                    debugWaitForPrint("... Thread " + getName() + ": !!! IO error reading stream: "
                                      + ioe.getMessage());
                }
                // On a read error, reading stops and the message is appended to the buffer with no
                // trailing newline.
                String desc = "Error reading IO stream: {0}";
                desc = MessageFormat.format(desc, ioe.getMessage());
                try {
                    if (buffer != null) {
                        buffer.append(desc);
                    }
                    ioe.printStackTrace();
                } catch (IOException ioe2) {
                    // Just dump stack trace for this one
                    ioe2.printStackTrace();
                }
                hadIOException = true;
            }

            if (DEBUG_WAITFOR) {
                debugWaitForPrint("... Thread " + getName() + ": reader thread ending.");
            }
        }

        /**
         * waitFor calls this before start(), so the reader thread sees the writer.
         */
        public void setOutputWriter(PrintWriter w) {
            outputWriter = w;
        }
    }
}
