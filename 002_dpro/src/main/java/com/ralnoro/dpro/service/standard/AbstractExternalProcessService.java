package com.ralnoro.dpro.service.standard;

import com.ralnoro.dpro.common.DProUtil;
import com.ralnoro.dpro.common.ExternalProcessUtil;
import com.ralnoro.dpro.common.ServiceFailedException;
import com.ralnoro.dpro.service.AbstractService;

import java.io.File;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Map;
import java.util.ResourceBundle;

/**
 * This abstract class is the parent class for DProject "external process"
 * services, which typically run some standalone non-Java program. Sub-classes
 * must implement a run method.
 */
abstract class AbstractExternalProcessService extends AbstractService {

	/** Executable program to run. */
	private String command;
	/**
	 * Default arguments the external program takes. May be null. They are
	 * passed through ProcessBuilder, so they must be literal strings -- no
	 * shell metacharacters or syntax.
	 */
	private String[] defaultArgs;
	/**
	 * XML-specified default environment variables for the exec. Stored
	 * internally as a Map of name => value. May be null if none were
	 * specified.
	 */
	private Map defaultEnvVars;

	/** Should the default environment variables be added to the existing envvars? */
	private boolean appendDefaultEnvVars;

	/** For just accessing the error messages. */
	private static final String ERROR_MSG = "com.ralnoro.dpro.service.standard.AbstractExternalProcessService";

	/**
	 * Constructor.
	 * 
	 * <p>
	 * It is the responsibility of the subclass to define a static final String
	 * named "SERVICE_NAME" with the desired service name in it and to pass that
	 * to this constructor.
	 * </p>
	 * 
	 * @param name
	 *            Service name.
	 * @param command
	 *            External program to run.
	 */
	public AbstractExternalProcessService(String name, String command) {
		this(name, command, null);
	}

	/**
	 * Alternate constructor, for externalProcessBased services which have some
	 * default arguments in all their calls. (E.g., <code>ls</code> -- the
	 * command would be "ls" and the default args would be <code>"-la"</code>.)
	 * Additional arguments, from ordinary <code>&lt;parameter&gt;</code>
	 * elements in the service definition, will be appended to this.
	 * 
	 * @param name
	 *            Service name.
	 * @param command
	 *            External program to run.
	 * @param defaultArgs
	 *            Default arguments to pass to the executable.
	 */
	public AbstractExternalProcessService(String name, String command,
			String[] defaultArgs) {
		super(name);
		// Rejecting a null command here means the stored command is never null, so the first
		// command-line element is never null either.
		if (command == null) {
			ResourceBundle msg = ResourceBundle.getBundle(ERROR_MSG);
			String desc = msg.getString("Error.NullCommandValue.fmt.txt");
			desc = MessageFormat.format(desc, getName());
			throw new NullPointerException(desc);
		}
		this.command = command;
		this.defaultArgs = defaultArgs;
		// Starts with no default envvars in append mode, so the inherited environment is kept
		// until setDefaultEnvVars says otherwise.
		setDefaultEnvVars(null, true);
	}

	/**
	 * This builds an array of the command-line arguments to pass to a
	 * ProcessBuilder.
	 * <p>
	 * The contents are, in order:
	 * <ol>
	 * <li>The executable file.</li>
	 * <li>If specified, the default arguments that always show up in a command
	 * executing this executable.</li>
	 * <li>The extra arguments, if any.</li>
	 * </ol>
	 * </p>
	 * 
	 * @param extraArgs
	 *            Extra arguments to append at the end. May be null.
	 * @return Array of command-line elements, as described above; will never be
	 *         null, at least one element will always be present.
	 */
	protected String[] createCommandLineArray(String[] extraArgs) {
		// Size is the command plus both optional arrays. For example, command "ls", defaults
		// {"-la"} and extras {"/tmp"} give argc 3 and {"ls", "-la", "/tmp"}.
		int argc = 1 + (defaultArgs == null ? 0 : defaultArgs.length)
				+ (extraArgs == null ? 0 : extraArgs.length);
		String[] cmdLine = new String[argc];

		int pos = 0;
		// Goes through getCommand rather than the field, so a subclass override of getCommand
		// changes the executable.
		cmdLine[pos++] = getCommand();
		if (defaultArgs != null) {
			System.arraycopy(defaultArgs, 0, cmdLine, pos, defaultArgs.length);
			// Advance past the defaults so the extra arguments land right after them.
			pos += defaultArgs.length;
		}
		if (extraArgs != null) {
			System.arraycopy(extraArgs, 0, cmdLine, pos, extraArgs.length);
		}
		return cmdLine;
	}

	/**
	 * This returns true if the default environment variables for an exec call
	 * should be appended to the existing environment variables.
	 * 
	 * @return True if default environment vars should be added to the existing
	 *         environment variables, false if they should replace it.
	 */
	public boolean getAppendDefaultEnvVars() {
		return appendDefaultEnvVars;
	}

	/**
	 * Once initialized via the constructor, this records the command to run.
	 * 
	 * @return command command that this service runs.
	 */
	@Override
	public String getCommand() {
		return command;
	}

	/**
	 * This returns the default arguments specified for this program. Returns
	 * null if there are no default args.
	 * 
	 * @return Default program arguments.
	 */
	public String[] getDefaultArgs() {
		// The clone keeps callers from altering the stored defaults through the returned array.
		return defaultArgs == null ? null : (String[]) defaultArgs.clone();
	}

	/**
	 * Returns a copy of the top-level default environment variables to be set
	 * before running the command.
	 * <p>
	 * The results will be null if there are no top-level envvars specified.
	 * A particular service call may override whichever elements it chooses.
	 * </p>
	 * 
	 * @return Map of name-value pairs for top-level envvars, or null.
	 */
	public Map getDefaultEnvVars() {
		Map copy = null;
		if (defaultEnvVars != null) {
			// A new map is returned, so changes by the caller never reach the stored defaults. The
			// keys and values themselves are shared.
			copy = new HashMap(defaultEnvVars.size());
			copy.putAll(defaultEnvVars);
		}
		return copy;
	}

	/**
	 * This sets the default environment variables and records whether they are
	 * supposed to be added to the existing environment variables instead of
	 * replacing them entirely.
	 * 
	 * @param defaultEnvVars
	 *            Map of environment variables, or null if none.
	 * @param appendDefaultEnvVars
	 *            True if specified environment variables should be added to the
	 *            existing environments variables, false if they should replace
	 *            them.
	 */
	public void setDefaultEnvVars(Map defaultEnvVars,
			boolean appendDefaultEnvVars) {
		// The map is kept by reference. Later changes to the caller's map show up in every process
		// started afterwards.
		this.defaultEnvVars = defaultEnvVars;
		this.appendDefaultEnvVars = appendDefaultEnvVars;
	}

	/**
	 * This runs the command and returns the running process.
	 * <p>
	 * The presence of the envVars and appendEnvVars parameters allows users to
	 * specify defaults for envvars in the &lt;service&gt; element and have each
	 * &lt;run&gt; element override or supplement those defaults w/ different
	 * environment variables.
	 * </p>
	 * 
	 * @param cmdLine
	 *            Array of command-line elements.
	 * @param envVars
	 *            Map of environment variables to set before running this
	 *            process. May be null.
	 * @param appendEnvVars
	 *            If true, the default environment variables are applied first
	 *            and envVars is added on top. If false, the environment is
	 *            cleared and only envVars is installed.
	 * @param dir
	 *            Working directory to set for the process. If null, then just
	 *            use Java current working directory.
	 * @param redirectStderr
	 *            Generally, this should be passed as 'false', because many
	 *            external algorithms send not only errors but also goodput
	 *            results to the stderr stream. So an error-checking method must
	 *            look for error indicators in the process's exit code, in any
	 *            text from the stdout stream, or both.
	 * 
	 * @return Running process object.
	 */
	protected Process startProcess(String[] cmdLine, Map envVars,
			boolean appendEnvVars, File dir, boolean redirectStderr)
			throws ServiceFailedException {
		try {
			// pb.environment() starts out as a copy of this JVM's environment, so anything not
			// cleared below is inherited.
			ProcessBuilder pb = new ProcessBuilder(cmdLine);
			// A null directory makes the process run in the JVM's current working directory.
			pb.directory(dir);
			pb.redirectErrorStream(redirectStderr);

			// ProcessBuilder makes no distinction between ambient and
			// user-specified envvars -- it all takes place in a single map.
			// The defaults go in before the specific values, because the
			// specific values always override the defaults.
			if (appendEnvVars) {
				// unless configured to append, the defaults replace the
				// environment inherited from the parent Java process
				if (!getAppendDefaultEnvVars()) {
					// Defaults configured to replace rather than append: drop the inherited
					// environment before installing them.
					pb.environment().clear();
				}
				if (defaultEnvVars != null) {
					pb.environment().putAll(defaultEnvVars);
				}
			}

			// if the envvars are supposed to *replace* the ambient envvars,
			// then ignore the ambient envvars and install only the specified
			// ones
			if (!appendEnvVars) {
				// In replace mode the defaults are skipped entirely. If envVars is also null, the
				// process gets an empty environment.
				pb.environment().clear();
			}

			// finally, if there are specific envvars wanted for this call,
			// add them in. Note that they can override even the specified
			// defaults.
			if (envVars != null) {
				// Per-call values go in last, so they win over both defaults and inherited entries
				// of the same name.
				pb.environment().putAll(envVars);
			}

			Process p = pb.start();
			return p;
		} catch (Exception e) {
			ResourceBundle msg = ResourceBundle.getBundle(ERROR_MSG);
			if (DProUtil.osIsWindows()) {
				// check for the specific Windows-based problems which CreateProcess
				// generates and write a less-obscure error message for them.	
				String errorMsg = e.getMessage();
				if (errorMsg != null) {
					// Only CreateProcess messages ending exactly in one of these codes get the
					// specific messages named by their keys. Any other text falls through to the
					// generic message.
					if (errorMsg.startsWith("CreateProcess:")) {
						if (errorMsg.endsWith("error=193")) {
							String desc = msg.getString("Error.Win32.InvalidExeFormat.fmt.txt");
							desc = MessageFormat.format(desc, getName(), cmdLine[0]);
							ServiceFailedException sfe = new ServiceFailedException(desc, e);
							// The command string is attached so whoever reports the failure can
							// show exactly what was run.
							sfe.setCommandExecuted(ExternalProcessUtil.createCommandString(cmdLine));
							throw sfe;
						}
						else if (errorMsg.endsWith("error=2")) {
							String desc = msg.getString("Error.Win32.FileNotFound.fmt.txt");
							desc = MessageFormat.format(desc, getName(), cmdLine[0]);
							ServiceFailedException sfe = new ServiceFailedException(desc, e);
							sfe.setCommandExecuted(ExternalProcessUtil.createCommandString(cmdLine));
							throw sfe;
						}
						else if (errorMsg.endsWith("error=5")) {
							String desc = msg.getString("Error.Win32.AccessIsDenied.fmt.txt");
							desc = MessageFormat.format(desc, getName(), cmdLine[0]);
							ServiceFailedException sfe = new ServiceFailedException(desc, e);
							sfe.setCommandExecuted(ExternalProcessUtil.createCommandString(cmdLine));
							throw sfe;
						}
					}
				}
			}
			// else some other completely unexpected error, fall
			// back to original message of unknown specific cause
			String desc = msg.getString("Error.RuntimeExecFailed.fmt.txt");
			// Reached on every platform when no specific Windows message matched.
			desc = MessageFormat.format(desc, getName(), cmdLine[0]);
			ServiceFailedException sfe = new ServiceFailedException(desc, e);
			sfe.setCommandExecuted(ExternalProcessUtil.createCommandString(cmdLine));
			throw sfe;
		}
	}
}
