package com.ralnoro.dpro.service.standard;

import com.ralnoro.dpro.common.DProUtil;
import com.ralnoro.dpro.common.ServiceFailedException;
import com.ralnoro.dpro.service.AbstractInternalService;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ResourceBundle;

/**
 * This class is a parent for internal services which execute compiled Java code
 * dynamically using the Java reflection facility. Internal services which are
 * not implemented with direct invocation of an existing compiled method, but
 * rather with reflection-based code, should extend this class, to take
 * advantage of its error-handling methods.
 */
public abstract class AbstractReflectionBasedInternalService extends
		AbstractInternalService {

	/** Message bundle with utility messages. */
	private static final String MSG = "com.ralnoro.dpro.service.standard.AbstractReflectionBasedInternalService";

	/** Reuse message bundle if present. */
	private static ResourceBundle errorMsg;

	/**
	 * Constructor.
	 * 
	 * @param name
	 *            Handler name.
	 */
	public AbstractReflectionBasedInternalService(String name) {
		super(name);
	}

	/**
	 * This attempts to load in the specified class. If it is unable to do so,
	 * it throws a ServiceFailedException with a useful error message.
	 */
	protected Class getClass(String className) throws ServiceFailedException {
		try {
			// Class.forName uses this class's loader and initializes the class. Only
			// ClassNotFoundException is translated; linkage and initializer errors propagate
			// unchanged.
			return Class.forName(className);
		} catch (ClassNotFoundException cnfe) {
			ResourceBundle msg = getReflectionErrorBundle();

			String key = "Error.ClassNotFound.fmt.txt";
			String desc = DProUtil.formatString(msg, key, getName(), className);
			throw new ServiceFailedException(desc, cnfe);
		}
	}

	/**
	 * Returns the public constructor of the specified class whose parameter
	 * types match those in the list.
	 */
	protected Constructor getConstructor(Class clazz, Class[] paramTypes)
			throws ServiceFailedException {
		try {
			return clazz.getConstructor(paramTypes);
		} catch (NoSuchMethodException nsme) {
			ResourceBundle msg = getReflectionErrorBundle();

			String key = "Error.MethodNotFound.fmt.txt";

			// this name is what appears in java class files
			String methodName = "<init>";
			String desc = DProUtil.formatString(msg, key, getName(), clazz
					.getName(), methodName);
			throw new ServiceFailedException(desc, nsme);
		}
	}

	/**
	 * This loads in the general error/reflection message bundle and returns it.
	 * It caches the bundle for later use, in case there are other errors here.
	 * It is synchronized for safety.
	 */
	private static synchronized ResourceBundle getReflectionErrorBundle() {
		// Loaded lazily, only when an error is reported. It is static and synchronized, so all
		// instances share one bundle and concurrent first failures load it once.
		if (errorMsg == null) {
			errorMsg = ResourceBundle.getBundle(MSG);
		}
		return errorMsg;
	}

	/**
	 * This attempts to find the specified public method in the specified
	 * class. If it cannot do so, it throws a ServiceFailedException w/ a
	 * generic error about it.
	 */
	protected Method getMethod(Class clazz, String methodName,
			Class[] parmTypes) throws ServiceFailedException {
		try {
			Method m = clazz.getMethod(methodName, parmTypes);
			return m;

		} catch (NoSuchMethodException nsme) {
			ResourceBundle msg = getReflectionErrorBundle();

			String key = "Error.MethodNotFound.fmt.txt";
			String desc = DProUtil.formatString(msg, key, getName(), clazz
					.getName(), methodName);
			throw new ServiceFailedException(desc, nsme);
		}
	}

	/**
	 * Tries to invoke the specified method in the specified object w/ the
	 * specified parameters. If that fails, it throws a ServiceFailedException
	 * explaining the failure.
	 */
	protected Object invoke(Method m, Object obj, Object[] parms)
			throws ServiceFailedException {
		try {
			return m.invoke(obj, parms);
		} catch (RuntimeException re) {
			// Runtime exceptions are rethrown unwrapped, such as a bad argument list or a null
			// target for an instance method, so they are not reported as invocation failures.
			throw re;
		} catch (InvocationTargetException ite) {
			// Report the invoked method's own exception rather than the reflection wrapper. Keep
			// the wrapper only when it has no cause.
			Throwable cause = ite.getCause();
			if (cause == null) {
				cause = ite;
			}
			throwInvokeException(obj, m, cause);
		} catch (Exception e) {
			throwInvokeException(obj, m, e);
		}
		// dummy return, throwInvokeException always throws something
		return null;
	}

	/**
	 * Tries to create a new instance of the specified class, using its no-args
	 * constructor. If that fails, it throws a ServiceFailedException
	 * explaining the failure.
	 */
	protected Object newInstance(Class clazz) throws ServiceFailedException {
		try {
			// Class.newInstance needs an accessible no-args constructor. Instantiation and access
			// problems, and any checked exception the constructor throws, are wrapped here.
			return clazz.newInstance();
		} catch (RuntimeException re) {
			throw re;
		} catch (Exception e) {
			ResourceBundle msg = getReflectionErrorBundle();

			String key = "Error.InvokingConstructor.fmt.txt";
			String desc = DProUtil.formatString(msg, key, getName(), clazz
					.getName());
			throw new ServiceFailedException(desc, e);
		}
	}

	/**
	 * Tries to create a new instance of the specified class, using the supplied
	 * constructor and its associated argument list. If that fails, it throws a
	 * ServiceFailedException explaining the failure.
	 */
	protected Object newInstance(Constructor c, Object[] params)
			throws ServiceFailedException {
		try {
			// Constructor.newInstance wraps exceptions thrown by the constructor in
			// InvocationTargetException, which is wrapped once more here.
			return c.newInstance(params);
		} catch (RuntimeException re) {
			throw re;
		} catch (Exception e) {
			ResourceBundle msg = getReflectionErrorBundle();

			String key = "Error.InvokingConstructor.fmt.txt";
			String desc = DProUtil.formatString(msg, key, getName(), c
					.getDeclaringClass().getName());
			throw new ServiceFailedException(desc, e);
		}
	}

	/**
	 * This generates the specific exception associated with invoking a method
	 * and having it fail.
	 */
	private void throwInvokeException(Object obj, Method m, Throwable t)
			throws ServiceFailedException {
		// prefer the error message; fall back to the full Throwable toString
		// if there is none
		String text = t.getMessage();
		// Many exceptions carry no message. toString at least gives the exception class name.
		if (text == null) {
			text = t.toString();
		}
		ResourceBundle msg = getReflectionErrorBundle();

		// static methods are invoked with a null target object
		String className = (obj == null) ? m.getDeclaringClass().getName()
				: obj.getClass().getName();
		String key = "Error.InvokingMethod.fmt.txt";
		String desc = DProUtil.formatString(msg, key, new Object[] { getName(),
				className, m.getName(), text });
		throw new ServiceFailedException(desc, t);
	}
}
