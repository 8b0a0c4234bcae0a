/*
 * Runs contract sessions for one client, each on its own ContractSessionThread, and caps how many
 * run at once. honorContract puts a new session in the active list if there is room and otherwise
 * in the waiting list. pause, unpause and sessionCompleted move sessions between the active,
 * paused, waiting and completed lists, and they promote the head of the waiting list when a slot
 * frees up. Locally run sessions post to one shared queue that getNextMessage() reads, while each
 * remotely run session gets its own queue, read by getNextMessage(context). Dequeuing a
 * ContractCompletedMessage retires the session and lowers the session count.
 */
package com.ralnoro.dpro.controller;

import com.ralnoro.dpro.client.AbstractClient;
import com.ralnoro.dpro.common.FileList;
import com.ralnoro.dpro.common.FileSet;
import com.ralnoro.dpro.common.InputPromptInfo;
import com.ralnoro.dpro.common.Macro;
import com.ralnoro.dpro.contract.messages.ContractCompletedMessage;
import com.ralnoro.dpro.contract.messages.DPROSystemMessageImpl;
import com.ralnoro.dpro.contract.messages.Message;
import com.ralnoro.dpro.contract.messages.MessageQueue;
import com.ralnoro.dpro.formatter.FormatterReader;
import com.ralnoro.dpro.formatter.FormatterReaderImpl;
import com.ralnoro.dpro.provider.Provider;
import com.ralnoro.dpro.provider.ProviderFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;
import java.util.Timer;
import java.util.TimerTask;
import java.util.logging.Logger;

public class ControllerImpl implements Controller
{
	/**
	 * Host that supplies host info, the DPRO version and input prompts; if it is also a Provider,
	 * the variable manager is built in non-client mode.
	 */
	private AbstractClient client;

	/**
	 * Next session ID to hand out; it starts at 0 and is read and incremented only under
	 * LOCK_SESSION_ID.
	 */
	private long contractSessionID;

	/**
	 * Sessions accepted by honorContract whose completion message has not yet been dequeued; it is
	 * raised when a session is started or queued and lowered when its ContractCompletedMessage is
	 * taken from a queue.
	 */
	private int contractSessionCount;

	/**
	 * The methods here move a session from one of the four lists to another rather than copying
	 * it, and any method that locks two lists locks activeContractSessions first, which keeps the
	 * lock nesting order consistent.
	 */
	private List pausedContractSessions;

	private List activeContractSessions;

	private List waitingContractSessions;

	private List completedContractSessions;

	/**
	 * Integer.MAX_VALUE stands for no limit; see setMaxParallelContractCount.
	 */
	private int maxParallelContractCount;

	/**
	 * Serializes calls to client.promptForInput so prompts from concurrent sessions do not
	 * overlap.
	 */
	private final Object LOCK_INPUT_PROMPT = new Object();

	private final Object LOCK_SESSION_ID = new Object();

	private int messageGranularity;

	/**
	 * Shared queue for every locally run session; remote sessions get their own queue in
	 * honorContract.
	 */
	private MessageQueueImpl messageQueue;

	/**
	 * Daemon timer, so it does not keep the JVM alive; shutdown cancels it, after which scheduling
	 * on it throws IllegalStateException.
	 */
	private Timer contractTimeoutTimer;

	private FormatterReader formatterReader;

	/**
	 * BUNDLE is declared further down, but it yields its value here because it is a compile-time
	 * constant and is inlined; were it not, it would still be null during class initialisation.
	 */
	private static final ResourceBundle msg =
			ResourceBundle.getBundle(ControllerImpl.BUNDLE);

	private static final int DEFAULT_MAX_PARALLEL_CONTRACT_COUNT = 5;

	private static final long DEFAULT_SHUTDOWN_WAIT_TIME = 5000L;

	private Logger logger;

	private VariableManager variableManager;

	private static final String BUNDLE =
			"com.ralnoro.dpro.controller.ControllerImpl";
	private static final String 
			CLASS_NAME = "com.ralnoro.dpro.controller.ControllerImpl";

	private static final String 
			CONTRACT_TIMEOUT_TIMER_NAME = "ContractTimeoutTimer";

	/**
	 * Milliseconds that shutdown sleeps when any session was still waiting, active or paused.
	 */
	private long shutdownWaitTime;

	/**
	 * Builds the shared queue, variable manager and timer, sizes the active list for the default
	 * cap of 5, and applies the defaults through the setters so the same range checks run.
	 */
	public ControllerImpl(final AbstractClient client, final Logger logger)
	{
		this.client = client;
		this.logger = logger;
		formatterReader = new FormatterReaderImpl();
		messageQueue = new MessageQueueImpl();

		boolean isClient = !(client instanceof Provider);
		variableManager = new VariableManager(this, client.getHostInfo(), isClient);
		contractTimeoutTimer = new Timer(CONTRACT_TIMEOUT_TIMER_NAME, true);

		waitingContractSessions = new ArrayList();
		activeContractSessions = new ArrayList(
				DEFAULT_MAX_PARALLEL_CONTRACT_COUNT);
		pausedContractSessions = new ArrayList(0);
		completedContractSessions = new ArrayList();

		setMaxParallelContractCount(DEFAULT_MAX_PARALLEL_CONTRACT_COUNT);
		setMessageGranularity(1);
		setShutdownWaitTime(DEFAULT_SHUTDOWN_WAIT_TIME);
	}

	/**
	 * Locks on the variable manager itself, as the other writers and the clone do, so additions,
	 * loads and copies do not interleave.
	 */
	public void addGlobalVariable(final String name, final String value, 
		final boolean readOnly) throws UnsupportedOperationException
	{
		synchronized (variableManager)
		{
			variableManager.addVariable(name, value, readOnly);
		}
	}

	/**
	 * Runs r once on the timer thread after timeout seconds; all timeouts share that one thread,
	 * so a slow r delays the ones after it.
	 */
	public void addTimeoutRunnable(final Runnable r, long timeout)
	{
		TimerTask task = new TimerTask()
		{
			@Override
			public void run()
			{
				r.run();
			}
		};

		// timeout is given in seconds
		timeout *= 1000;
		contractTimeoutTimer.schedule(task, timeout);
	}

	/**
	 * Gives a session its own copy of the global variables, cloned under the lock so the copy
	 * reflects one consistent state, then adds the session-specific entries from variables to the
	 * copy only.
	 */
	public VariableManager createVariableManager(final String[] variables)
	{
		VariableManager vm = null;

		synchronized (variableManager)
		{
			try
			{
				vm = (VariableManager)variableManager.clone();
			}
 			catch (CloneNotSupportedException cnse)
 			{
 				cnse.printStackTrace();
 			}
		}

		vm.addAll(variables);

		return vm;
	}

	/**
	 * Keeps granularity only if it is 1 or 2; any other value falls back to the current setting,
	 * e.g. 3 yields whatever getMessageGranularity returns.
	 */
	private final int fixMessageGranularity(final int granularity)
	{
		int result = granularity;

		if (granularity < 1 ||
			granularity > 2) 
		{
			result = getMessageGranularity();
		}

		return result;
	}

	public ResourceBundle getBundle()
	{
		return msg;
	}

	public AbstractClient getClient()
	{
		return client;
	}

	public int getContractSessionCount()
	{
		return contractSessionCount;
	}

	public FormatterReader getFormatterReader()
	{
		return formatterReader;
	}

	public String getGlobalVariableValue(final String name)
	{
		return variableManager.getVariableValue(name);
	}

	final Logger getLogger()
	{
		return logger;
	}

	public int getMessageGranularity()
	{
		return messageGranularity;
	}

	/**
	 * Reports the unlimited marker Integer.MAX_VALUE as 0, mirroring the setter, which turns 0 or
	 * less into no limit.
	 */
	public int getMaxParallelContractCount()
	{
		return (maxParallelContractCount != Integer.MAX_VALUE) 
				? maxParallelContractCount : 0;
	}

	/**
	 * Takes the next message from the shared local queue; a completion message also removes its
	 * session from the completed list, matched by context equality, and lowers the session count,
	 * or logs a warning when no session matches.
	 */
	public Message getNextMessage()
	{
		Message message = messageQueue.dequeue();

		if (message instanceof ContractCompletedMessage)
		{
			HonorContractContext hcc = message.getHonorContractContext();
			synchronized (completedContractSessions)
			{
				boolean found = false;
				Iterator i = completedContractSessions.iterator();
				while (i.hasNext())
				{
					ContractSession cs = (ContractSession)i.next();
					if (cs.getHonorContractContext().equals(hcc))
					{
						i.remove();
						contractSessionCount--;
						found = true;
						break;
					}
				}

				if (!found)
				{
					String desc = msg.getString(
							"Warning.CompletedSessionNotFound2.fmt.txt");
					logger.warning(desc);
				}
			}
		}

		return message;
	}

	/**
	 * Reads messages for one remotely run session from that session's own queue, finding the
	 * session by context equality in the waiting, active, paused and completed lists in that
	 * order; returns null when no list holds it.
	 */
	public Message getNextMessage(final HonorContractContext context)
	{

		// Only remote contexts have a queue of their own; local ones must use getNextMessage().
		if ((context == null) || (!context.isRunningRemotely()))
		{
			String desc = msg.getString(
				"Error.Internal.RemoteHCCExpected.fmt.txt");
			desc = MessageFormat.format(desc, context);
			throw new IllegalArgumentException(desc);
		}

		ContractSession cs = null;


		synchronized (waitingContractSessions)
		{
			Iterator i = waitingContractSessions.iterator();
			while (i.hasNext())
			{
				ContractSession temp = (ContractSession)i.next();
				if (temp.getHonorContractContext().equals(context))
				{
					cs = temp;
					break;
				}
			}
		}

		if (cs == null) 
		{
			synchronized (activeContractSessions)
			{
				Iterator i = activeContractSessions.iterator();
				while (i.hasNext())
				{
					ContractSession temp = (ContractSession)i.next();
					if (temp.getHonorContractContext().equals(context))
					{
						cs = temp;
						break;
					}
				}
			}
		}

		if (cs == null)
		{
			synchronized (pausedContractSessions)
			{
				Iterator i = pausedContractSessions.iterator();
				while (i.hasNext())
				{
					ContractSession temp = (ContractSession)i.next();
					if (temp.getHonorContractContext().equals(context))
					{
						cs = temp;
						break;
					}
				}
			}
		}

		if (cs == null)
		{
			synchronized (completedContractSessions)
			{
				Iterator i = completedContractSessions.iterator();
				while (i.hasNext())
				{
					ContractSession temp = (ContractSession)i.next();
					if (temp.getHonorContractContext().equals(context))
					{
						cs = temp;
						break;
					}
				}
			}
		}

		Message message = null;

		// When the completion message comes out, the session is dropped from the completed list,
		// where sessionCompleted placed it before enqueuing that message.
		if (cs != null)
		{
			message = cs.getMessageQueue().dequeue();
			if (message instanceof ContractCompletedMessage)
			{
				synchronized (completedContractSessions)
				{
					if (completedContractSessions.remove(cs))
					{
						contractSessionCount--;
					}
					else
					{
						String desc = msg.getString(
								"Warning.CompletedSessionNotFound2.fmt.txt");
						logger.warning(desc);
					}
				}
			}
		}

		return message;
	}

	public long getShutdownWaitTime()
	{
		return shutdownWaitTime;
	}

	/**
	 * Runs the contract locally, so its messages go to the shared queue.
	 */
	public HonorContractContext honorContract(final HonorContractParms parms)
	{
		return honorContract(parms, false);
	}

	/**
	 * Builds a session thread for parms and either starts it now or queues it. When
	 * runningRemotely is set, the session gets a private queue and the context carries the local
	 * provider name, which makes isRunningRemotely true. The returned context is the key callers
	 * use to fetch the session's messages.
	 */
	public HonorContractContext honorContract(final HonorContractParms parms, 
		final boolean runningRemotely)
	{
		File contract =  null;
		String codeFragment = null;

		// A contract file name takes precedence; the code fragment is used only when no file name
		// is given.
		if (parms.getContract() != null)
		{
			contract = new File(parms.getContract());
		}

		codeFragment = parms.getContractCode();

		FileList[] fileLists = parms.getFileLists();
		FileSet[] fileSets = parms.getFileSets();
		Macro[] macros = parms.getMacros();
		String[] variables = parms.getVariables();
		int messageGranularity = parms.getMessageGranularity();

		MessageQueue queue = (runningRemotely) 
				? new MessageQueueImpl() 
				: messageQueue;

		long sessionID = 0;

		synchronized (LOCK_SESSION_ID)
		{
		  // Hands out IDs 0, 1, 2 and so on without duplicates across concurrent callers.
		  sessionID = contractSessionID++;
		}

		ContractSessionThread t = null;

		if (contract != null)
		{
		  t = new ContractSessionThread(this, sessionID, variables, fileLists,
		fileSets, macros, contract, queue);
		}
		else
		{
		  t = new ContractSessionThread(this, sessionID, variables, fileLists,
		fileSets, macros, codeFragment, queue);
		}
		
		t.setName("ContractSessionThread-"+sessionID);
		
		// A per-session granularity outside 1..2 falls back to the controller's default.
		t.setMessageGranularity(fixMessageGranularity(messageGranularity));

		String providerVersion = getClient().getClientDPROVersion();
		String provider = (runningRemotely) ? ProviderFactory.getLocalProviderName() : null;

		HonorContractContextImpl hcc = new HonorContractContextImpl(t, 
				provider, providerVersion, parms.getClientDPROVersion());
		
		// A value of -1 makes the context report its own session ID as the original.
		hcc.setOriginalContractSessionID(parms.getOriginalContractSessionID());
		// The context is attached before the thread is started or queued, because the controller
		// finds sessions by matching their context.
		t.setHonorContractContext(hcc);
		
		synchronized (activeContractSessions)
		{
			// The cap check and the insertion happen under the same lock, so concurrent calls
			// cannot overshoot maxParallelContractCount.
			if (activeContractSessions.size() < maxParallelContractCount)
			{
				activeContractSessions.add(t);
				t.startSession();
				contractSessionCount++;

				String desc = "Starting contract session: " + t + 
						"; active sessions=" + activeContractSessions.size();
				logger.finer(desc);
			}
			else
			{
				synchronized (waitingContractSessions)
				{
					waitingContractSessions.add(t);
					contractSessionCount++;
					String desc = "Adding contract session to wait queue: " + t + 
						"; waiting sessions=" + waitingContractSessions.size();
					logger.finer(desc);
				}
			}
		}

		return hcc;
	}

	/**
	 * Reads name=value pairs in properties format and sets each one as a global variable, after
	 * expanding variable references in its value against the variables set so far. Read errors are
	 * rethrown as an IOException with a localized message.
	 */
	public void loadVariablesFromFile(final String fileName) throws IOException
	{
		ResourceBundle bundle = null;

		try
		{
			FileInputStream in = new FileInputStream(fileName);
			bundle = new PropertyResourceBundle(in);
			in.close();
		}
		catch (IOException ioe)
		{
			String desc = msg.getString("ControllerImpl.Exception.BadVariableFile.fmt.txt");
			desc = MessageFormat.format(desc, ioe.getMessage());
		  	throw new IOException(desc);
		}

		synchronized (variableManager)
		{
			Enumeration e = bundle.getKeys();
			while (e.hasMoreElements())
			{
				String name = (String)e.nextElement();
				String value = bundle.getString(name);
				value = variableManager.replaceVariables(value);
				variableManager.setVariableValue(name, value);
			}
		}
	}

	/**
	 * Moves a session from active to paused and gives its slot to the head of the waiting list. A
	 * promoted session that has already started, such as one that unpause put back at the front,
	 * is resumed with endWait instead of being started again. If the session is not active, only a
	 * warning is logged.
	 */
	public void pause(ContractSession session)
	{

		synchronized (activeContractSessions)
		{
			boolean found = activeContractSessions.remove(session);
			if (!found)
			{
				String desc = msg.getString("Warning.SessionToPauseNotFound.fmt.txt");
				desc = MessageFormat.format(desc, session.toString());
				logger.warning(desc);
				return;
			}

			synchronized (pausedContractSessions)
			{
				pausedContractSessions.add(session);
				{
					String desc = "Contract session added to 'paused' queue: " + session;
					logger.finer(desc);
				}
			}

			synchronized (waitingContractSessions)
			{
			if (!waitingContractSessions.isEmpty() &&
					(activeContractSessions.size() <= maxParallelContractCount))
			{
				ContractSession cs = (ContractSession)waitingContractSessions.remove(0);
				activeContractSessions.add(cs);

				String desc = "Starting new contract session: " + cs + 
						", active sessions=" + activeContractSessions.size() +
						", paused sessions=" + pausedContractSessions.size() +
						", waiting sessions=" + waitingContractSessions.size();
				logger.finer(desc);

				if (!cs.isStarted())
				{
					cs.startSession();
				}
				else
				{
					cs.endWait();
				}
			}
			else
			{
				String desc = "New active sessions=" + activeContractSessions.size();
				logger.finer(desc);
			}
			}
		}
	}

	/**
	 * Only one prompt runs at a time across all sessions.
	 */
	public String promptForInput(InputPromptInfo info) throws IOException
	{
		String s = null;

		synchronized (LOCK_INPUT_PROMPT)
		{
			s = client.promptForInput(info);
		}

		return s;
	}

	public String replaceGlobalVariables(String text)
	{
		return variableManager.replaceVariables(text);
	}

	/**
	 * Moves a finished session from active to completed, posts ccm to its queue and promotes the
	 * head of the waiting list in the same way pause does.
	 */
	void sessionCompleted(final ContractSession session, 
		final ContractCompletedMessage ccm)
	{

		synchronized (activeContractSessions)
		{
			boolean found = activeContractSessions.remove(session);
			if (!found)
			{
				String desc = msg.getString("Warning.CompletedSessionNotFound.fmt.txt");
				desc = MessageFormat.format(desc, session.toString());
				logger.warning(desc);
				return;
			}

			synchronized (completedContractSessions)
			{
				completedContractSessions.add(session);
				String desc = "Contract session completed: " + session;
				logger.finer(desc);
			}

			// The session is already in the completed list when ccm becomes visible, so a reader
			// that dequeues ccm can find and remove it there.
			session.getMessageQueue().enqueue(ccm);

			synchronized (waitingContractSessions)
			{
			if (!waitingContractSessions.isEmpty() &&
					(activeContractSessions.size() <= maxParallelContractCount))
			{
				ContractSession cs = (ContractSession)waitingContractSessions.remove(0);
				activeContractSessions.add(cs);

				String desc = "Starting new contract session: " + cs + 
						", active sessions=" + activeContractSessions.size() +
						", paused sessions=" + pausedContractSessions.size() +
						", waiting sessions=" + waitingContractSessions.size();
				logger.finer(desc);

				if (!cs.isStarted())
				{
					cs.startSession();
				}
				else
				{
					cs.endWait();
				}

			}
			else
			{
				String desc = "New active sessions=" + activeContractSessions.size();
				logger.finer(desc);
			}
			}
		}
	}

	public void setGlobalVariableValue(String name, String value) 
			throws UnsupportedOperationException
	{
		synchronized (variableManager)
		{
			variableManager.setVariableValue(name, value);
		}
	}

	public void setMessageGranularity(int granularity)
	{
		messageGranularity = fixMessageGranularity(granularity);
	}

	/**
	 * Zero or a negative count means no limit and is stored as Integer.MAX_VALUE; e.g. 0 becomes
	 * Integer.MAX_VALUE while 3 stays 3. Sessions that are already active are not stopped when the
	 * cap is lowered.
	 */
	public void setMaxParallelContractCount(int parallel)
	{
		if (parallel <= 0)
		{
			parallel = Integer.MAX_VALUE;
		}

		maxParallelContractCount = parallel;
	}

	public void setShutdownWaitTime(long ms)
	{
		shutdownWaitTime = ms;
	}

	/**
	 * Cancels pending timeouts and posts a shutdown system message to every waiting, active and
	 * paused session, interrupting the active and paused ones. If there was any such session, it
	 * then sleeps for the full shutdown wait time, and the sleep is not cut short when sessions
	 * end sooner. Completed sessions get no message.
	 */
	public void shutdown()
	{
		String classMethod = "shutdown";
		getLogger().entering(CLASS_NAME, classMethod);

		contractTimeoutTimer.cancel();

		boolean wait = false;

		synchronized (waitingContractSessions)
		{
			Iterator i = waitingContractSessions.iterator();
			while (i.hasNext())
			{
				ContractSession session = (ContractSession)i.next();
				HonorContractContext hcc = session.getHonorContractContext();
				String desc = msg.getString("SystemMessage.SystemShuttingDownNotRunning.fmt.txt");
				String provider = hcc.getProviderName();
				// A null provider name marks a local session, which is reported as server-local.
				if (provider == null) provider = "server-local";

				desc = MessageFormat.format(desc, provider);
				DPROSystemMessageImpl msg = new DPROSystemMessageImpl(hcc, desc);
				msg.setServerShuttingDown(true);

				session.getMessageQueue().enqueue(msg);

				wait = true;
			}
		}

		synchronized (activeContractSessions)
		{
			Iterator i = activeContractSessions.iterator();
			while (i.hasNext())
			{
				ContractSession session = (ContractSession)i.next();
				HonorContractContext hcc = session.getHonorContractContext();
				String desc = msg.getString("SystemMessage.SystemShuttingDownTerminating.fmt.txt");
				String provider = hcc.getProviderName();
				if (provider == null) provider = "server-local";

				desc = MessageFormat.format(desc, provider);
				DPROSystemMessageImpl msg = new DPROSystemMessageImpl(hcc, desc);
				msg.setServerShuttingDown(true);

				session.getMessageQueue().enqueue(msg);
				session.interrupt();

				wait = true;
			}
		}

		synchronized (pausedContractSessions)
		{
			Iterator i = pausedContractSessions.iterator();
			while (i.hasNext())
			{
				ContractSession session = (ContractSession)i.next();
				HonorContractContext hcc = session.getHonorContractContext();
				String desc = msg.getString("SystemMessage.SystemShuttingDownTerminating.fmt.txt");

				String provider = hcc.getProviderName();
				if (provider == null) provider = "server-local";

				desc = MessageFormat.format(desc, provider);
				DPROSystemMessageImpl msg = new DPROSystemMessageImpl(hcc, desc);
				msg.setServerShuttingDown(true);

				session.getMessageQueue().enqueue(msg);
				session.interrupt();

				wait = true;
			}
		}

		if (wait)
		{
			long shutdownWaitTimeMS = getShutdownWaitTime();
			String desc = msg.getString("WaitingForContracts.fmt.txt");
			// Logs the wait in whole seconds, e.g. 5000 ms shows as 5.
			desc = MessageFormat.format(desc, new Long(shutdownWaitTimeMS / 1000));
			getLogger().warning(desc);
			try
			{
				Thread.sleep(shutdownWaitTimeMS);
			}
			catch (InterruptedException ie)
			{
				// An interrupt ends the wait early and is only logged.
				desc = msg.getString("Error.InterruptedWaitingForContracts.fmt.txt");
				desc = MessageFormat.format(desc, ie.getMessage());
				getLogger().warning(desc);
			}
		}

		getLogger().exiting(CLASS_NAME, classMethod);
	}

	/**
	 * Always throws; sessions cannot be stopped through the controller.
	 */
	public void stopContract(HonorContractContext hcc)
	{
		throw new UnsupportedOperationException("Stopping sessions unsupported");
	}

	/**
	 * Moves a paused session back to active if there is room. Otherwise it goes to the front of
	 * the waiting list, so it is the next one promoted, and pause or sessionCompleted will then
	 * resume it with endWait because it has already started.
	 */
	public void unpause(ContractSession session)
	{
		String desc = "Resuming paused session: " + session;
		logger.finer(desc);

		synchronized (activeContractSessions)
		{
		synchronized (pausedContractSessions)
		{
			boolean found = pausedContractSessions.remove(session);
			if (!found)
			{
				desc = msg.getString("Warning.PausedSessionNotFound.fmt.txt");
				desc = MessageFormat.format(desc, session);
				logger.warning(desc);
				return;
			}
			else
			{
				// Re-enters the lock already held above, which is allowed because Java monitors
				// are reentrant.
				synchronized (activeContractSessions)
				{
					if (activeContractSessions.size() < maxParallelContractCount)
					{
						desc = "Moving back to active list: " + session;
						logger.finer(desc);
						activeContractSessions.add(session);
						session.endWait();
					}
					else
					{
						synchronized (waitingContractSessions)
						{
							desc = "Active list full; placing at front of waiting queue: " + session;
							logger.finer(desc);
							waitingContractSessions.add(0, session);
						}
					}
				}
			}
		}
		}
	}
}
