package com.ralnoro.dpro.service;

import com.ralnoro.dpro.common.SerializableHashMap;
import com.ralnoro.dpro.common.SerializableMap;
import com.ralnoro.dpro.common.ServiceFailedException;
import com.ralnoro.dpro.common.ServiceNotAvailableException;
import com.ralnoro.dpro.provider.ProviderFactory;
import com.ralnoro.dpro.service.standard.ExternalProcessService;
import com.ralnoro.dpro.service.standard.StandardServiceNames;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;

public class ServiceFactory
		implements
		StandardServiceNames {
	/**
	 * Constructs the factory and registers the standard services.
	 */
	private ServiceFactory() {
		// Chmod gets one constructor argument only when the system property is set; with null it
		// is built through its no-argument constructor.
		String chmodCtorParms[] = null;
		if (System.getProperty("com.ralnoro.dpro.service.standard.Chmod.command") != null) {
			chmodCtorParms = new String[1];
			chmodCtorParms[0] = System
					.getProperty("com.ralnoro.dpro.service.standard.Chmod.command");
		}
		this.serviceMap = new HashMap();
		String root = "com.ralnoro.dpro.service.standard.";
		addServiceMapping("ChangeEncoding", null, true, 0, root
				+ "ChangeEncoding");
		addServiceMapping("Checksum", null, true, 0, root + "Checksum");
		addServiceMapping("Chmod", null, true, 0, root + "Chmod", chmodCtorParms,
				null, true, null, null);
		addServiceMapping("Copy", null, true, 0, root + "Copy");
		addServiceMapping("Delete", null, true, 0, root + "Delete");
		addServiceMapping("Echo", null, true, 0, root + "Echo");
		addServiceMapping("Format", null, true, 0, root + "Format");
		addServiceMapping("Ftp", null, true, 0, root + "Ftp");
		addServiceMapping("Groovy", null, true, 0, root + "Groovy");
		addServiceMapping("Mail", null, true, 0, root + "Mail");
		addServiceMapping("MakeDir", null, true, 0, root + "MakeDir");
		addServiceMapping("PingDProServer", null, true, 0, root
				+ "PingDProServer");
		addServiceMapping("Sleep", null, true, 0, root + "Sleep");
		addServiceMapping("TempFile", null, true, 0, root + "TempFile");
		addServiceMapping("Unzip", null, true, 0, root + "Unzip");
		addServiceMapping("Update", null, true, 0, root + "Update");
		addServiceMapping("WorkspaceJob", null, true, 0, root + "WorkspaceJob");
		addServiceMapping("Xslt", null, true, 0, root + "Xslt");
		addServiceMapping("Zip", null, true, 0, root + "Zip");
	}

	/**
	 * Adds a service mapping.
	 * <p>
	 * <b>This method should not be called by application code. It is intended
	 * for internal use.</b>
	 * 
	 * @param serviceName -
	 *            the name of the service
	 * @param desc -
	 *            user-visible service description
	 * @param defaultTimeout -
	 *            default timeout value if a service request doesn't specify one
	 * @param serviceClassName -
	 *            fully qualified name of the service class
	 */
	public void addServiceMapping(String serviceName, String desc,
			boolean isInternalService, long defaultTimeout,
			String serviceClassName) {
		addServiceMapping(serviceName, desc, isInternalService, defaultTimeout,
				serviceClassName, null, null, true, null, null);
	}

	/**
	 * Adds a service mapping.
	 * <p>
	 * <b>This method should not be called by application code. It is intended
	 * for internal use.</b>
	 * 
	 * @param serviceName -
	 *            the name of the service
	 * @param desc -
	 *            user-visible service description
	 * @param defaultTimeout -
	 *            default timeout value if a service request doesn't specify one
	 * @param className -
	 *            the service class name
	 * @param ctorParams -
	 *            array of service constructor parameters
	 * @param envVars -
	 *            user-specified environment variables, additional or
	 *            overridden; use null if none
	 */
	public void addServiceMapping(String serviceName, String desc,
			boolean isInternalService, long defaultTimeout,
			String className, Object[] ctorParams, Map envVars,
			boolean appendEnvVars, Map serviceParams, String keywords) {
		// A duplicate name is only reported by printing a stack trace; the put below still
		// replaces the earlier mapping.
		if (this.serviceMap.containsKey(serviceName)) {
			String errFmt = ServiceFactory.msg
					.getString("Error.ServiceAlreadyDefined.fmt.txt"); //$NON-NLS-1$
			String desc2 = MessageFormat.format(errFmt, new Object[] { serviceName });
			Exception toThrow = new Exception(desc2);
			toThrow.printStackTrace();
		}

		// A null class name means the service runs as an external process.
		if (className == null) {
			className = ServiceFactory.EXTERNAL_PROCESS_SERVICE_CLASS_NAME;
		}
		String cmdString = null;
		// The command is taken only for the external process class, from the second constructor
		// argument, and only when that argument is a String.
		if (ServiceFactory.EXTERNAL_PROCESS_SERVICE_CLASS_NAME.equals(className)
				&& (ctorParams != null) && ctorParams.length >= 2
				&& (ctorParams[1] instanceof String)) {
			cmdString = (String) ctorParams[1];
		}
		ServiceInfoImpl si = new ServiceFactory.ExtendedServiceInfoImpl(
				serviceName, desc, defaultTimeout, className, ctorParams,
				envVars, appendEnvVars, serviceParams, keywords);
		si.setCommand(cmdString);
		si.setIsInternalService(isInternalService);
		this.serviceMap.put(serviceName, si);
	}

	/**
	 * Adds service mappings from a service file.
	 * 
	 * @param serviceFileName -
	 *            the name of the service file
	 */
	public void addServiceMappings(String serviceFileName) throws IOException {
		ServiceFileParser.parse(this, serviceFileName);
	}

	/**
	 * Creates a service of the given type. The service instance will copy
	 * relevant fields from the registered service information.
	 * <p>
	 * <b>This method should not be called by application code. It is intended
	 * for internal use.</b>
	 * 
	 * @param serviceName -
	 *            the service type to create
	 * @throws ServiceNotAvailableException
	 *             if the specified service is not defined
	 */
	public DProService createService(String serviceName)
			throws ServiceFailedException {
		DProService service = null;
		ServiceFactory.ExtendedServiceInfoImpl info = (ServiceFactory.ExtendedServiceInfoImpl) this.serviceMap
				.get(serviceName);
		if (info != null) {
			try {
				Class clazz = info.getServiceClass();
				Object ctorParams[] = info.getCtorParameters();
				int paramCount = (ctorParams == null) ? 0 : ctorParams.length;
				if (paramCount == 0) {
					service = (DProService) clazz.newInstance();
				} else {
					// The types are the runtime classes of the stored arguments, so a constructor
					// declaring a primitive type never matches: int.class is not assignable from
					// Integer.class.
					Class pTypes[] = info.getCtorParameterTypes();
					// When no constructor matches, c is null and the call below throws, which the
					// generic catch reports as ServiceFailedException.
					Constructor c = ServiceFactory.getClosestConstructor(clazz,
							pTypes);
					Object obj = c.newInstance(ctorParams);
					service = (DProService) obj;
				}
			} catch (ExceptionInInitializerError eiie) {
				String errFmt = ServiceFactory.msg
						.getString("Error.ClassInstantiation.fmt.txt"); //$NON-NLS-1$
				String param = eiie.getMessage();
				// Some exceptions carry no message, so the exception's string form fills the
				// format argument instead.
				if (param == null) {
					param = eiie.toString();
				}
				String desc = MessageFormat.format(errFmt, new Object[] {
						serviceName, param });
				throw new ServiceFailedException(desc, eiie);
			} catch (Exception e) {
				String errFmt = ServiceFactory.msg
						.getString("Error.ClassInstantiation.fmt.txt"); //$NON-NLS-1$
				String param = e.getMessage();
				if (param == null) {
					param = e.toString();
				}
				String desc = MessageFormat.format(errFmt, new Object[] {
						serviceName, param });
				throw new ServiceFailedException(desc, e);
			}

			// Copy the application-provided parms
			Map serviceParmsMap = info.getServiceParameters();
			// Each service gets its own shallow copy of the registered parameters, so changes to
			// its map do not reach later instances. With no registered parameters, spi keeps its
			// default params.
			ServiceParmsImpl spi = new ServiceParmsImpl();
			if (serviceParmsMap != null) {
				SerializableMap mapCopy = new SerializableHashMap();
				mapCopy.putAll(serviceParmsMap);
				spi.params = mapCopy;
			}

			// Copy relevant service fields
			service.setDefaultTimeout(info.getDefaultTimeout());
			service.setDescription(info.getDescription());
			service.setFileIOBufferSize(-1);
			service.setHost(info.getHost());
			service.setKeywords(info.getKeywords());
			service.setParameters(spi);
			// Only external process services take the registered environment variables and the
			// append flag.
			if (service instanceof ExternalProcessService) {
				ExternalProcessService eps = (ExternalProcessService) service;
				eps.setDefaultEnvVars(info.getEnvVars(), info
						.getAppendEnvVars());
			}
		} else {
			String errFmt = ServiceFactory.msg
					.getString("Error.NoSuchServiceDefined.fmt.txt"); //$NON-NLS-1$
			String desc = MessageFormat.format(errFmt,
					new Object[] { serviceName });
			throw new ServiceNotAvailableException(desc);
		}

		return service;
	}

	/**
	 * Gets the constructor for the given target class that 'best' matches the
	 * given parameter list.
	 * 
	 * @param motherClass -
	 *            the class for which we seek a constructor
	 * @param pars -
	 *            the parameter list to match
	 * @return the 'best' constructor, or null if none
	 */
	public static Constructor getClosestConstructor(Class motherClass,
			Class pars[]) {
		// The first public constructor whose parameters are each assignable from the given types
		// wins, not the most specific one. The order of getConstructors() is unspecified, so with
		// several candidates the choice can vary. For example, pars {String} matches a constructor
		// taking (Object).
		Constructor ctors[] = motherClass.getConstructors();
		for (int i = 0; i < ctors.length; i++) {
			Class cpars[] = ctors[i].getParameterTypes();
			if (cpars.length == pars.length) {
				boolean found = true;
				for (int j = 0; j < cpars.length; j++) {
					if (!cpars[j].isAssignableFrom(pars[j])) {
						found = false;
						break;
					}
				}
				if (found) {
					return ctors[i];
				}
			}
		}
		return null;
	}

	/**
	 * Gets the singleton instance.
	 */
	public static ServiceFactory getInstance() {
		return ServiceFactory.INSTANCE;
	}

	/**
	 * Gets information about the given service.
	 * 
	 * @param service -
	 *            name of service to find
	 * @return the service information object, or null if not found
	 */
	public ServiceInfo getServiceInfo(String service) {
		ServiceInfo info = null;

		if (service != null) {
			ServiceFactory.ExtendedServiceInfoImpl orig = (ServiceFactory.ExtendedServiceInfoImpl) this.serviceMap
					.get(service);
			if (orig != null) {
				info = orig.createStandardServiceInfo();
			}
		}

		return info;
	}

	/**
	 * Gets a list of ServiceInfo objects that match the given keywords
	 * 
	 * @param keywords -
	 *            array of keywords to match, or null if any service will do
	 * @return list of ServiceInfo objects matching the given keywords, which
	 *         may be empty.
	 */
	public List getServiceInfosMatchingKeywords(String[] keywords) {
		ArrayList infoList = new ArrayList();
		Set keySet = this.serviceMap.keySet();
		Iterator keyIter = keySet.iterator();
		while (keyIter.hasNext()) {
			String key = (String) keyIter.next();
			ServiceFactory.ExtendedServiceInfoImpl info = (ServiceFactory.ExtendedServiceInfoImpl) this.serviceMap
					.get(key);
			// A null keyword array selects every service. Results follow HashMap order, which is
			// unspecified.
			if ((keywords == null) || info.matchesKeywords(keywords)) {
				// Callers receive fresh copies without class name, constructor arguments,
				// environment variables or service parameters.
				ServiceInfo temp = info.createStandardServiceInfo();
				infoList.add(temp);
			}
		}
		return infoList;
	}

	/**
	 * Tests whether the specified service is available.
	 * 
	 * @param serviceName -
	 *            the service (message type) to test
	 * @return true if the service is defined or the name is null, false otherwise
	 */
	public boolean isServiceAvailable(String serviceName) {
		// A null name counts as available.
		return serviceName == null ? true : this.serviceMap
				.containsKey(serviceName);
	}

	// The factory keeps a map from service names to ServiceInfoImpl instances.
	private HashMap serviceMap;

	/**
	 * Registry entry that adds what is needed to build a service instance to the client-visible
	 * ServiceInfoImpl fields.
	 */
	static class ExtendedServiceInfoImpl
			extends
				ServiceInfoImpl {
		public ExtendedServiceInfoImpl(String name, String desc,
				long defaultTimeout, String className, Object ctorParameters[],
				Map envVars, boolean appendEnvVars, Map params, String keywords) {
			// The host is passed as null because getHost() is overridden to return the local
			// provider name.
			super(name, desc, defaultTimeout, null, keywords);
			this.clazzName = className;
			this.ctorParameters = ctorParameters;
			this.envVars = envVars;
			this.appendEnvVars = appendEnvVars;
			this.serviceParams = params;
		}

		/**
		 * Creates a plain ServiceInfoImpl object that includes information
		 * needed by the client.
		 * 
		 * @return the created ServiceInfo object
		 */
		public ServiceInfo createStandardServiceInfo() {
			// getHost() here resolves to the override, so the copy always names the local
			// provider.
			ServiceInfoImpl temp = new ServiceInfoImpl(this.getName(), this
					.getDescription(), this.getDefaultTimeout(), this
					.getHost(), this.getKeywords());
			temp.setCommand(this.getCommand());
			temp.setIsInternalService(this.isInternalService());
			return temp;
		}

		public boolean getAppendEnvVars() {
			return appendEnvVars;
		}

		public int getCtorParameterCount() {
			return (ctorParameters == null) ? 0 : ctorParameters.length;
		}

		public Object[] getCtorParameters() {
			return ctorParameters;
		}

		public synchronized Class[] getCtorParameterTypes() {
			// The types are computed once and cached. A null constructor argument makes getClass()
			// throw, which createService reports as ServiceFailedException.
			if ((this.paramTypes == null) && (this.getCtorParameterCount() > 0)) {
				int paramCount = this.getCtorParameterCount();
				this.paramTypes = new Class[paramCount];
				for (int i = 0; i < paramCount; i++) {
					this.paramTypes[i] = this.ctorParameters[i].getClass();
				}
			}
			return this.paramTypes;
		}

		public Map getEnvVars() {
			return this.envVars;
		}

		@Override
		public String getHost() {
			return ProviderFactory.getLocalProviderName();
		}

		public synchronized Class getServiceClass()
				throws ClassNotFoundException, ExceptionInInitializerError {
			// The class is loaded on first use and then cached; synchronized so concurrent calls
			// share one load.
			if (this.clazz == null) {
				this.clazz = Class.forName(clazzName);
			}
			return this.clazz;
		}

		public Map getServiceParameters() {
			return serviceParams;
		}

		private String clazzName;
		private Class clazz;
		private Object ctorParameters[];
		private Class paramTypes[];
		private Map envVars;
		private boolean appendEnvVars;
		private Map serviceParams;
		private static final long serialVersionUID = 1L;
	}

	private static final String BUNDLE = ServiceFactory.class.getName();

	private static final ResourceBundle msg = ResourceBundle.getBundle(BUNDLE);

	/**
	 * Static fields initialize in textual order, so msg must stay above INSTANCE: the constructor
	 * registers services, and a duplicate name reads msg. A compile-time constant string like
	 * EXTERNAL_PROCESS_SERVICE_CLASS_NAME is inlined and is unaffected by order.
	 */
	private static final ServiceFactory INSTANCE = new ServiceFactory();

	private static final String EXTERNAL_PROCESS_SERVICE_CLASS_NAME = "com.ralnoro.dpro.service.standard.ExternalProcessService";
}
