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

/**
 * Implementation of Controller interface.
 */
public class ControllerImpl implements Controller {
    /**
     * Input prompt lock.
     */
    private final Object LOCK_INPUT_PROMPT = new Object();

    /**
     * Session ID lock.
     */
    private final Object LOCK_SESSION_ID = new Object();

    /**
     * Reference to owning client.
     */
    private AbstractClient client;

    /**
     * Reference to FormatterReader.
     * 
     * @see FormatterReader
     */
    private FormatterReader formatterReader;

    /**
     * Reference to DPRO Logger.
     */
    private Logger logger;

    /**
     * Message queue.
     */
    private MessageQueueImpl messageQueue;

    /**
     * Reference to VariableManager.
     * 
     * @see com.ralnoro.dpro.controller.VariableManager
     */
    private VariableManager variableManager;

    /**
     * Timer for tracking timeouts.
     */
    private Timer contractTimeoutTimer;

    /**
     * Next contract session ID.
     */
    private long contractSessionID;

    /**
     * List of contract sessions waiting to run.
     */
    private List waitingContractSessions;

    /**
     * List of contract sessions currently running.
     */
    private List activeContractSessions;

    /**
     * List of paused (waiting) contract sessions.
     */
    private List pausedContractSessions;

    /**
     * List of completed (waiting to be removed) contract sessions.
     */
    private List completedContractSessions;

    /**
     * Maximum parallel contracts.
     */
    private int maxParallelContractCount;

    /**
     * Controller message granularity.
     */
    private int messageGranularity;

    /**
     * Maximum shutdown time to wait for contracts to complete.
     */
    private long shutdownWaitTime;

    /**
     * Number of contract sessions whose completion message has not yet been retrieved.
     */
    private int contractSessionCount;

    /**
     * Messages resource bundle name.
     */
    private static final String BUNDLE = "com.ralnoro.dpro.controller.ControllerImpl";

    /**
     * Messages resource bundle.
     */
    private static final ResourceBundle msg = ResourceBundle.getBundle(BUNDLE);

    /**
     * Class name.
     */
    private static final String CLASS_NAME = "com.ralnoro.dpro.controller.ControllerImpl";

    /**
     * Name of contract timeout timer.
     */
    private static final String CONTRACT_TIMEOUT_TIMER_NAME = "ContractTimeoutTimer";

    /**
     * Default max contract sessions.
     */
    private static final int DEFAULT_MAX_PARALLEL_CONTRACT_COUNT = 5;

    /**
     * Default shutdown wait time.
     */
    private static final long DEFAULT_SHUTDOWN_WAIT_TIME = 5000L;

    /**
     * Constructor.
     * 
     * @param client a reference to the Client that owns this Controller.
     * @param logger the Logger to use for logging.
     */
    public ControllerImpl(AbstractClient client, Logger logger) {
	// The client and logger are stored first because the VariableManager created below receives
	// this controller and the client's host info.
	this.client = client;
	this.logger = logger;

	formatterReader = new FormatterReaderImpl();
	messageQueue = new MessageQueueImpl();
	// A Provider owner puts the VariableManager into non-client mode; any other client type gets
	// client mode.
	boolean isClient = !(client instanceof Provider);
	variableManager = new VariableManager(this, client.getHostInfo(), isClient);
	// The timer runs on a daemon thread, so pending timeouts never keep the JVM alive on their
	// own.
	contractTimeoutTimer = new Timer(CONTRACT_TIMEOUT_TIMER_NAME, true /* daemon thread */);
	waitingContractSessions = new ArrayList(); // no limit on size
	// This is only an initial capacity. The real limit is maxParallelContractCount, which
	// honorContract checks.
	activeContractSessions = new ArrayList(DEFAULT_MAX_PARALLEL_CONTRACT_COUNT);
	pausedContractSessions = new ArrayList(0); // no limit on size
	completedContractSessions = new ArrayList(); // no limit on size

	// Use property methods to set these
	setMaxParallelContractCount(DEFAULT_MAX_PARALLEL_CONTRACT_COUNT);
	// The setters apply their normalisation. 1 is inside the accepted range of 1 to 2, so it is
	// stored as given.
	setMessageGranularity(1);
	setShutdownWaitTime(DEFAULT_SHUTDOWN_WAIT_TIME);
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.ralnoro.dpro.controller.Controller#addGlobalVariable(java.lang.String, java.lang.String, boolean)
     */
    public void addGlobalVariable(String name, String value, boolean readOnly) throws UnsupportedOperationException {
	// Writers lock on the VariableManager instance itself. createVariableManager and
	// loadVariablesFromFile use the same monitor.
	synchronized (variableManager) {
	    variableManager.addVariable(name, value, readOnly);
	}
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.ralnoro.dpro.controller.Controller#addTimeoutRunnable(java.lang.Runnable, long)
     */
    public void addTimeoutRunnable(final Runnable r, long delay) {
	// All tasks share the one timer thread, so a slow Runnable delays every later timeout.
	TimerTask task = new TimerTask() {
	    public void run() {
		r.run();
	    }
	};
	// Delay is given in seconds
	delay *= 1000L;
	contractTimeoutTimer.schedule(task, delay);
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.ralnoro.dpro.controller.Controller#createVariableManager(java.lang.String[])
     */
    public VariableManager createVariableManager(String[] variables) {
	// The clone is taken under the lock so it sees a consistent set of globals. The session's
	// variables are then added only to the copy, and the globals stay untouched.
	VariableManager vm = null;
	synchronized (variableManager) {
	    try {
		vm = (VariableManager)variableManager.clone();
	    } catch (CloneNotSupportedException cnse) {
		cnse.printStackTrace();
	    }
	}
	vm.addAll(variables);
	return vm;
    }

    /**
     * Checks raw message granularity value to verify validity; if invalid, replaces it with the current server message
     * granularity and returns that value.
     * 
     * @param granularity the message granularity to fix.
     * @return a valid Controller message granularity level.
     */
    private final int fixMessageGranularity(int granularity) {
	// Only levels 1 and 2 are accepted. Any other value, such as 0 or 3, is replaced by the
	// controller's current granularity, so a contract passing 0 inherits the controller default.
	if (granularity < 1 || granularity > 2) {
	    granularity = getMessageGranularity();
	}
	return granularity;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.ralnoro.dpro.controller.Controller#getBundle()
     */
    public ResourceBundle getBundle() {
	return msg;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.ralnoro.dpro.controller.Controller#getClient()
     */
    public AbstractClient getClient() {
	return client;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.ralnoro.dpro.controller.Controller#getContractSessionCount()
     */
    public int getContractSessionCount() {
	// honorContract increments this when it starts or queues a session. It is decremented only
	// when that session's ContractCompletedMessage is dequeued, so it covers waiting, active,
	// paused and completed-but-unread sessions.
	return contractSessionCount;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.ralnoro.dpro.controller.Controller#getFormatterReader()
     */
    public FormatterReader getFormatterReader() {
	return formatterReader;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.ralnoro.dpro.controller.Controller#getGlobalVariableValue(java.lang.String)
     */
    public String getGlobalVariableValue(String name) {
	return variableManager.getVariableValue(name);
    }

    /**
     * Gets the logger used by this Controller.
     * 
     * @return the logger.
     */
    Logger getLogger() {
	return logger;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.ralnoro.dpro.controller.Controller#getMessageGranularity()
     */
    public int getMessageGranularity() {
	return messageGranularity;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.ralnoro.dpro.controller.Controller#getMaxParallelContractCount()
     */
    public int getMaxParallelContractCount() {

	// Unlimited is stored internally as Integer.MAX_VALUE so size comparisons need no special
	// case. It is reported as 0, the same value the setter accepts for unlimited.
	return ((maxParallelContractCount != Integer.MAX_VALUE) ? maxParallelContractCount : 0);
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.ralnoro.dpro.controller.Controller#getNextMessage()
     */
    public Message getNextMessage() {
	// Get the first message on the central system Message Queue.
	// This method blocks until a Message is placed on the queue
	// and is then removed and returned.
	Message message = messageQueue.dequeue();

	// If this is the completed message for a ContractSession,
	// remove the CompletedContractSession from the List of completed
	// sessions.
	if (message instanceof ContractCompletedMessage) {
	    // The message carries only the context, so the session is matched by context equality:
	    // session ID, contract and provider name.
	    HonorContractContext hcc = message.getHonorContractContext();
	    synchronized (completedContractSessions) {
		boolean found = false;
		for (Iterator i = completedContractSessions.iterator(); i.hasNext();) {
		    ContractSession cs = (ContractSession)i.next();
		    if (cs.getHonorContractContext().equals(hcc)) {
			i.remove();
			contractSessionCount--;
			found = true;
			break;
		    }
		}

		if (!found) {
		    String desc = msg.getString("Warning.CompletedSessionNotFound2.fmt.txt"); //$NON-NLS-1$
		    logger.warning(desc);
		}
	    }
	}
	return message;
    }

    /**
     * Returns the next message from the private queue of a remotely running session. It searches
     * the waiting, active, paused and completed lists in that order, locking one list at a time.
     * The result is null when no session matches. A null or local context is rejected with
     * IllegalArgumentException.
     */
    public Message getNextMessage(HonorContractContext context) {

	// Only contexts of sessions running remotely are accepted here.
	if (context != null && context.isRunningRemotely()) {

	    // Look for this context in the waiting, active, paused
	    // and completed contract sessions
	    ContractSession cs = null;
	    synchronized (waitingContractSessions) {
		for (Iterator i = waitingContractSessions.iterator(); i.hasNext();) {
		    ContractSession temp = (ContractSession)i.next();
		    if (temp.getHonorContractContext().equals(context)) {
			cs = temp;
			break;
		    }
		}
	    }

	    if (cs == null) {
		synchronized (activeContractSessions) {
		    for (Iterator i = activeContractSessions.iterator(); i.hasNext();) {
			ContractSession temp = (ContractSession)i.next();
			if (temp.getHonorContractContext().equals(context)) {
			    cs = temp;
			    break;
			}
		    }
		}
	    }

	    if (cs == null) {
		synchronized (pausedContractSessions) {
		    for (Iterator i = pausedContractSessions.iterator(); i.hasNext();) {
			ContractSession temp = (ContractSession)i.next();
			if (temp.getHonorContractContext().equals(context)) {
			    cs = temp;
			    break;
			}
		    }
		}
	    }

	    if (cs == null) {
		synchronized (completedContractSessions) {
		    for (Iterator i = completedContractSessions.iterator(); i.hasNext();) {
			ContractSession temp = (ContractSession)i.next();
			if (temp.getHonorContractContext().equals(context)) {
			    cs = temp;
			    break;
			}
		    }
		}
	    }

	    // Found a session for this context, remove the first message
	    // from it
	    Message message = null;
	    if (cs != null) {
		message = cs.getMessageQueue().dequeue();

		// Reading the completion message is what finally releases the session. sessionCompleted
		// places the session on the completed list before it enqueues this message.
		if (message instanceof ContractCompletedMessage) {
		    synchronized (completedContractSessions) {
			if (completedContractSessions.remove(cs)) {
			    contractSessionCount--;
			} else {
			    String desc = msg.getString("Warning.CompletedSessionNotFound2.fmt.txt"); //$NON-NLS-1$
			    logger.warning(desc);
			}
		    }
		}
	    }

	    // Return the message

	    return message;
	} else {
	    String desc = msg.getString("Error.Internal.RemoteHCCExpected.fmt.txt"); //$NON-NLS-1$
	    desc = MessageFormat.format(desc, new Object[] { context });
	    throw new IllegalArgumentException(desc);
	}
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.ralnoro.dpro.controller.Controller#getShutdownWaitTime()
     */
    public long getShutdownWaitTime() {
	return shutdownWaitTime;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.ralnoro.dpro.controller.Controller#honorContract(com.ralnoro.dpro.controller.HonorContractParms)
     */
    public HonorContractContext honorContract(HonorContractParms params) {
	return honorContract(params, false);
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.ralnoro.dpro.controller.Controller#honorContract(com.ralnoro.dpro.controller.HonorContractParms, boolean)
     */
    public HonorContractContext honorContract(HonorContractParms parms, boolean runningRemotely) {
	File contract = null;
	String codeFragment = null;

	// A contract file path takes precedence over a code fragment. When there is no path, the
	// fragment constructor is used even if the fragment is null.
	if (parms.getContract() != null) {
	    contract = new File(parms.getContract());
	}
	codeFragment = parms.getContractCode();
	FileList[] fileLists = parms.getFileLists();
	FileSet[] fileSets = parms.getFileSets();
	Macro[] macros = parms.getMacros();
	String[] variables = parms.getVariables();
	int messageGranularity = parms.getMessageGranularity();

	// Remote sessions get their own queue, which is read through getNextMessage(context). Local
	// sessions share the central queue read by getNextMessage().
	MessageQueue queue = (runningRemotely ? new MessageQueueImpl() : messageQueue);

	long sessionID = 0;
	// IDs start at 0 and rise by one per call. The lock keeps concurrent callers from receiving
	// the same ID.
	synchronized (LOCK_SESSION_ID) {
	    sessionID = contractSessionID++;
	}

	ContractSessionThread t = null;
	if (contract != null) {
	    t = new ContractSessionThread(this, sessionID, variables, fileLists, fileSets, macros, contract, queue);
	} else {
	    t = new ContractSessionThread(this, sessionID, variables, fileLists, fileSets, macros, codeFragment, queue);
	}
	t.setName("ContractSessionThread-" + sessionID); //$NON-NLS-1$
	t.setMessageGranularity(fixMessageGranularity(messageGranularity));
	String providerVersion = getClient().getClientDPROVersion();
	// The provider name is set only for remote sessions. HonorContractContextImpl treats a
	// non-null provider as running remotely. The provider version passed here is this client's own
	// DPRO version.
	String provider = (runningRemotely ? ProviderFactory.getLocalProviderName() : null);
	HonorContractContextImpl hcc = new HonorContractContextImpl(t, provider, providerVersion, parms
		.getClientDPROVersion());
	hcc.setOriginalContractSessionID(parms.getOriginalContractSessionID());
	// The context must be attached before the session is listed, because every list lookup matches
	// on it.
	t.setHonorContractContext(hcc);

	// The active-list lock is held across the size check and the add, so two callers cannot both
	// take the last slot. The waiting list is locked inside it, the same active-then-waiting order
	// used by pause, sessionCompleted and unpause.
	synchronized (activeContractSessions) {
	    // With the default limit of 5, the sixth concurrent call is queued instead of started.
	    if (activeContractSessions.size() < maxParallelContractCount) {
		activeContractSessions.add(t);
		t.startSession();
		contractSessionCount++;
		String desc = "Starting contract session: " + t + "; active sessions=" + activeContractSessions.size(); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		logger.finer(desc);
	    } else {
		synchronized (waitingContractSessions) {
		    waitingContractSessions.add(t);
		    contractSessionCount++;
		    String desc = "Adding contract session to wait queue: " + t + "; waiting sessions=" + waitingContractSessions.size(); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		    logger.finer(desc);
		}
	    }
	}
	return hcc;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.ralnoro.dpro.controller.Controller#loadVariablesFromFile(java.lang.String)
     */
    public void loadVariablesFromFile(String fileName) throws IOException {
	// Any IOException is rethrown with a localized text that keeps only the original message.
	ResourceBundle bundle = null;
	try {
	    FileInputStream in = new FileInputStream(fileName);
	    bundle = new PropertyResourceBundle(in);
	    in.close();
	} catch (IOException ioe) {
	    String desc = msg.getString("ControllerImpl.Exception.BadVariableFile.fmt.txt"); //$NON-NLS-1$
	    desc = MessageFormat.format(desc, new Object[] { ioe.getMessage() });
	    throw new java.io.IOException(desc);
	}

	synchronized (variableManager) {

	    // Now that we have our bundle, populate our variable collection
	    Enumeration e = bundle.getKeys();
	    while (e.hasMoreElements()) {
		String name = (String)e.nextElement();
		String value = bundle.getString(name);
		value = variableManager.replaceVariables(value);
		variableManager.setVariableValue(name, value);
	    }
	}
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.ralnoro.dpro.controller.Controller#pause(com.ralnoro.dpro.controller.ContractSession)
     */
    public void pause(ContractSession session) {

	// Remove session from active session list
	boolean found = false;
	// A session that is not on the active list is logged and ignored. Otherwise the freed slot is
	// offered to the head of the waiting list.
	synchronized (activeContractSessions) {
	    found = activeContractSessions.remove(session);

	    if (!found) {
		String desc = msg.getString("Warning.SessionToPauseNotFound.fmt.txt"); //$NON-NLS-1$ //$NON-NLS-2$
		desc = MessageFormat.format(desc, new Object[] { session.toString() });
		logger.warning(desc);
		return;
	    }

	    // Place this session on the paused list
	    synchronized (pausedContractSessions) {
		pausedContractSessions.add(session);
		String desc = "Contract session added to 'paused' queue: " + session; //$NON-NLS-1$
		logger.finer(desc);
	    }

	    // Launch next contract if there is one waiting
	    synchronized (waitingContractSessions) {
	    if (!waitingContractSessions.isEmpty() && activeContractSessions.size() <= maxParallelContractCount) {
		ContractSession cs = (ContractSession)waitingContractSessions.remove(0);
		activeContractSessions.add(cs);
		String desc = "Starting new contract session: " + cs + ", active sessions=" + activeContractSessions.size() //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
			+ ", paused sessions=" + pausedContractSessions.size() + ", waiting sessions=" //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			+ waitingContractSessions.size();
		logger.finer(desc);

		// A waiting session may already have started, such as a resumed session that unpause
		// pushed to the front. It is woken with endWait instead of being started a second time.
		if (!cs.isStarted()) {
		    cs.startSession();
		} else {
		    cs.endWait();
		}
	    } else {
		String desc = "New active sessions=" + activeContractSessions.size(); //$NON-NLS-1$
		logger.finer(desc);
	    }
	    }
	}
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.ralnoro.dpro.controller.Controller#promptForInput(com.ralnoro.dpro.common.InputPromptInfo)
     */
    public String promptForInput(InputPromptInfo info) throws IOException {

	// Only allow one Runnable to display a prompt at a time
	String input = null;
	// This is a dedicated lock, so only one prompt shows at a time, and a prompt waiting on the
	// user does not block the session lists.
	synchronized (LOCK_INPUT_PROMPT) {
	    input = client.promptForInput(info);
	}
	return input;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.ralnoro.dpro.controller.Controller#replaceGlobalVariables(java.lang.String)
     */
    public String replaceGlobalVariables(String text) {
	return variableManager.replaceVariables(text);
    }

    /**
     * Notifies Controller that a contract session has completed.
     * 
     * @param session the contract session that completed.
     * @param ccm the completed message encapsulating the session results.
     */
    void sessionCompleted(ContractSession session, ContractCompletedMessage ccm) {

	// Remove this session from the active list
	boolean found = false;
	// A session is completed only while it is on the active list. Unknown sessions are logged and
	// ignored.
	synchronized (activeContractSessions) {
	    found = activeContractSessions.remove(session);

	    if (!found) {
		String desc = msg.getString("Warning.CompletedSessionNotFound.fmt.txt"); //$NON-NLS-1$
		desc = MessageFormat.format(desc, new Object[] { session.toString() });
		logger.warning(desc);
		return;
	    }

	    // Move this session to the completed list
	    synchronized (completedContractSessions) {
		completedContractSessions.add(session);
		String desc = "Contract session completed: " + session; //$NON-NLS-1$
		logger.finer(desc);
	    }

	    // The completion is enqueued only after the session is on the completed list. A reader
	    // that dequeues it therefore always finds the session there and can decrement the count.
	    session.getMessageQueue().enqueue(ccm);

	    // Launch next contract if there is one waiting and there is room
	    // for it
	    synchronized (waitingContractSessions) {
	    if (!waitingContractSessions.isEmpty() && activeContractSessions.size() <= maxParallelContractCount) {
		ContractSession cs = (ContractSession)waitingContractSessions.remove(0);
		activeContractSessions.add(cs);
		String desc = "Starting new contract session: " + cs + ", active sessions=" + activeContractSessions.size() //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$//$NON-NLS-4$
			+ ", paused sessions=" + pausedContractSessions.size() + ", waiting sessions=" //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			+ waitingContractSessions.size();
		logger.finer(desc);

		if (!cs.isStarted()) {
		    cs.startSession();
		} else {
		    cs.endWait();
		}
	    } else {
		String desc = "New active sessions=" + activeContractSessions.size(); //$NON-NLS-1$
		logger.finer(desc);
	    }
	    }
	}
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.ralnoro.dpro.controller.Controller#setGlobalVariableValue(java.lang.String, java.lang.String)
     */
    public void setGlobalVariableValue(String name, String value) throws UnsupportedOperationException {
	synchronized (variableManager) {
	    variableManager.setVariableValue(name, value);
	}
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.ralnoro.dpro.controller.Controller#setMessageGranularity(int)
     */
    public void setMessageGranularity(int granularity) {
	messageGranularity = fixMessageGranularity(granularity);
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.ralnoro.dpro.controller.Controller#setMaxParallelContractCount(int)
     */
    public void setMaxParallelContractCount(int parallel) {
	// Zero or a negative value means unlimited. For example, 0 is stored as Integer.MAX_VALUE.
	if (parallel <= 0) {
	    parallel = Integer.MAX_VALUE;
	}
	maxParallelContractCount = parallel;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.ralnoro.dpro.controller.Controller#setShutdownWaitTime(long)
     */
    public void setShutdownWaitTime(long ms) {
	// The value is in milliseconds, and shutdown logs it as whole seconds.
	shutdownWaitTime = ms;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.ralnoro.dpro.controller.Controller#shutdown()
     */
    public void shutdown() {

	// Note starting of this method
	getLogger().entering(CLASS_NAME, "shutdown");
	
	// Stop timer
	contractTimeoutTimer.cancel();
	
	// Terminate all contracts
	boolean wait = false;

	// Send DPROSystemMessage to all waiting contracts that
	// they have not started because the server is shutting
	// down.
	synchronized (waitingContractSessions) {
	    // The timer is already cancelled at this point. Waiting sessions only receive the message,
	    // while active and paused sessions are also interrupted.
	    for (Iterator i = waitingContractSessions.iterator(); i.hasNext(); ) {
		ContractSession session = (ContractSession) i.next();
		HonorContractContext hcc = session.getHonorContractContext();
		String desc = ControllerImpl.msg.getString("SystemMessage.SystemShuttingDownNotRunning.fmt.txt"); //$NON-NLS-1$
		String provider = hcc.getProviderName();
		if (provider == null) {
		    // Local sessions have no provider name, so a fixed label is used in the message.
		    provider = "server-local";
		}
		desc = MessageFormat.format(desc, new Object[] { provider });
		// This local variable hides the static bundle named msg, which is why the bundle is
		// reached as ControllerImpl.msg in this method.
		DPROSystemMessageImpl msg = new DPROSystemMessageImpl(hcc, desc);
		msg.setServerShuttingDown(true);
		session.getMessageQueue().enqueue(msg);
		wait = true;
	    }
	}

	// Send DPROSystemMessage to all active contracts that they
	// need to terminate because the server is shutting down.
	// Also interrupt the session.
	synchronized (activeContractSessions) {
	    for (Iterator i = activeContractSessions.iterator(); i.hasNext(); ) {
		ContractSession session = (ContractSession) i.next();
		HonorContractContext hcc = session.getHonorContractContext();
		String desc = ControllerImpl.msg.getString("SystemMessage.SystemShuttingDownTerminating.fmt.txt"); //$NON-NLS-1$
		String provider = hcc.getProviderName();
		if (provider == null) {
		    provider = "server-local";
		}
		desc = MessageFormat.format(desc, new Object[] { provider });
		DPROSystemMessageImpl msg = new DPROSystemMessageImpl(hcc, desc);
		msg.setServerShuttingDown(true);
		session.getMessageQueue().enqueue(msg);
		session.interrupt();
		wait = true;
	    }
	}
	
	// Send DPROSystemMessage to all paused contracts that
	// they need to terminate because the server is shutting
	// down.  Also interrupt the session to get it
	// moving again.
	synchronized (pausedContractSessions) {
	    for (Iterator i = pausedContractSessions.iterator(); i.hasNext(); ) {
		ContractSession session = (ContractSession) i.next();
		HonorContractContext hcc = session.getHonorContractContext();
		String desc = ControllerImpl.msg.getString("SystemMessage.SystemShuttingDownTerminating.fmt.txt"); //$NON-NLS-1$
		String provider = hcc.getProviderName();
		if (provider == null) {
		    provider = "server-local";
		}
		desc = MessageFormat.format(desc, new Object[] { provider });
		DPROSystemMessageImpl msg = new DPROSystemMessageImpl(hcc, desc);
		msg.setServerShuttingDown(true);
		session.getMessageQueue().enqueue(msg);
		session.interrupt();
		wait = true;
	    }
	}
	
	// Wait for sessions to complete
	if (wait) {
	    // The full wait time is always slept, even if every session ends sooner. For example, 5000
	    // ms is logged as 5. Sessions still running afterwards are not waited for.
	    long shutdownWaitTimeMS = getShutdownWaitTime();
	    String desc = ControllerImpl.msg.getString("WaitingForContracts.fmt.txt"); //$NON-NLS-1$
	    desc = MessageFormat.format(desc, new Object[] { new Long(shutdownWaitTimeMS / 1000) });
	    getLogger().warning(desc);

	    // Wait the requested amount of time to allow sessions
	    // to complete.
	    try {
		// An interruption ends the wait early and is only logged.
		Thread.sleep(shutdownWaitTimeMS);
	    } catch (InterruptedException ie) {

		desc = ControllerImpl.msg.getString("Error.InterruptedWaitingForContracts.fmt.txt"); //$NON-NLS-1$
		desc = MessageFormat.format(desc, new Object[] { ie.getMessage() });
		getLogger().warning(desc);
	    }
	}
	
	// Note completion of this method
	getLogger().exiting(CLASS_NAME, "shutdown");
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.ralnoro.dpro.controller.Controller#stopContract(com.ralnoro.dpro.controller.HonorContractContext)
     */
    public void stopContract(HonorContractContext hcc) {
	// This method always throws, whatever context is passed.
	throw new UnsupportedOperationException("Stopping sessions unsupported");
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.ralnoro.dpro.controller.Controller#unpause(com.ralnoro.dpro.controller.ContractSession)
     */
    public void unpause(ContractSession session) {
	// A resumed session returns to the active list and is woken if a slot is free. Otherwise it
	// goes to the front of the waiting list, ahead of sessions that never started. The nested lock
	// on the active list is reentrant.
	String desc = "Resuming paused session: " + session; //$NON-NLS-1$
	logger.finer(desc);
	synchronized (activeContractSessions) {
	synchronized (pausedContractSessions) {
	    boolean found = pausedContractSessions.remove(session);
	    if (!found) {
		desc = msg.getString("Warning.PausedSessionNotFound.fmt.txt"); //$NON-NLS-1$
		desc = MessageFormat.format(desc, new Object[] { session });
		logger.warning(desc);
		return;
	    }

	    synchronized (activeContractSessions) {
		if (activeContractSessions.size() < maxParallelContractCount) {
		    desc = "Moving back to active list: " + session; //$NON-NLS-1$
		    logger.finer(desc);
		    activeContractSessions.add(session);
		    session.endWait();
		} else {
		    synchronized (waitingContractSessions) {
			desc = "Active list full; placing at front of waiting queue: " + session; //$NON-NLS-1$
			logger.finer(desc);
			waitingContractSessions.add(0, session);
		    }
		}
	    }
	}
	}
    }
}
