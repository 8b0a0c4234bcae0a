package com.ralnoro.dpro.service;

import com.ralnoro.dpro.common.ContainerContext;
import com.ralnoro.dpro.common.DProUtil;
import com.ralnoro.dpro.common.SerializableMap;
import com.ralnoro.dpro.common.ServiceFailedException;
import com.ralnoro.dpro.provider.ProviderFactory;

import java.io.File;
import java.nio.charset.Charset;
import java.nio.charset.IllegalCharsetNameException;
import java.nio.charset.UnsupportedCharsetException;
import java.util.ResourceBundle;
import java.util.logging.Logger;

/**
 * Holds a service's name, description, timeout, host, keywords and parameters. runService wraps
 * runServiceImpl so that every Exception it throws reaches the caller as a ServiceFailedException.
 */
public abstract class AbstractService implements DProService
{

	private String			name;
	private String			description;

	/**
	 * The default timeout for this service
	 */
	private long			defaultTimeout;
	private ServiceParms	serviceParms;
	private String			host;
	private String			keywords;

	/**
	 * The amount of file IO will occur (see FilterInputStream) in bytes.
	 * 
	 * @see java.io.FilterInputStream
	 */
	private int				fileIOBufferSize;


	private static final String	ERROR_MSG	= "com.ralnoro.dpro.service.AbstractService"; 




	/**
	 * Creates a new service with the specified name.
	 *
	 * @param name The name. This cannot be null.
	 *
	 * @throws NullPointerException If the specified name was null
	 */
	public AbstractService (String name)
	{

		if (name == null)
		{
			throw new NullPointerException ("Service names cannot be null"); 
		}

		this.name = name;

		// Parameters start unset, and addParameter, getParameter and getParameters all use
		// serviceParms. setParameters must be called first, or these throw NullPointerException.
		this.serviceParms = null;
		// 0 means no default timeout; a buffer size of -1 defers to the execution environment.
		setDefaultTimeout (0);
		setFileIOBufferSize (-1);

	}



	/**
	 * Add a parameter to the service.
	 */
	public void addParameter (Object key, Object value)
	{
		serviceParms.getParams ().put (key, value);
	}


	public ServiceInfo createServiceInfo ()
	{

		ServiceInfoImpl info = new ServiceInfoImpl (getName (),
				getDescription (), getDefaultTimeout (), getHost (),
				getKeywords ());

		info.setCommand (this.getCommand ());
		// Replaces the host given to the constructor with the local provider name.
		info.setHost (ProviderFactory.getLocalProviderName ());
		info.setIsInternalService (this.isInternalService ());

		return info;

	}

	/**
	 * Gets the absolute file/path represented by the parameters
	 */
	protected static File getAbsoluteFile (ContainerContext container,
			String path)
	{

		// "." becomes the empty path, so the result is the container directory itself. Absolute
		// paths are returned unchanged; relative ones are resolved against the container
		// directory.
		if (".".equals (path)) 
		{
			path = "";
		}

		File temp = new File (path);
		if (!temp.isAbsolute ())
		{
			temp = new File (container.getDirectory (), path);
		}

		return temp;

	}


	/**
	 * Gets a boolean value for the parameter. 
	 */
	protected boolean getBooleanParameter (String key, boolean defaultVal)
	{

		boolean val = defaultVal;

		// The value must be a String or absent; any other type throws ClassCastException.
		String param = (String) getParameter (key);
		if (param != null)
		{
			param = param.trim ().toLowerCase ();
			// After trimming and lowercasing, only true, yes, t and y count as true, so " Yes "
			// gives true. Any other present value, such as "1", gives false rather than the
			// default.
			val = (param.equals ("true") || param.equals ("yes") || param.equals ("t") || param.equals ("y"));  
		}

		return val;

	}


	/**
	 * Gets the default timeout for the service.
	 * 
	 * @return The default timeout, or 0 if the service does
	 * have a default timeout
	 */
	public long getDefaultTimeout ()
	{
		return defaultTimeout;
	}

	/**
	 * Gets the description of the service.
	 *
	 * @return Might return null
	 */
	public String getDescription ()
	{
		return description;
	}

	/**
	 * Get the amount of file IO will occur (see FilterInputStream) in bytes.
	 * 
	 * @return -1 means use execution environment's default value
	 * 
	 * @see java.io.FilterInputStream
	 * @see com.ralnoro.dpro.exec.ExecutionEnvironment#getFileIOBufferSize
	 */
	public int getFileIOBufferSize ()
	{
		return fileIOBufferSize;
	}

	/**
	 * Gets the host name for the service
	 * @return may be null
	 */
	public String getHost ()
	{
		return host;
	}

	/**
	 * Gets the keywords associated with the service.
	 *
	 * @return A semicolon delimited string containing the keywords or null
	 */
	public String getKeywords ()
	{
		return keywords;
	}

	/**
	 * Gets the name of the service.
	 *
	 * @return The name, never null
	 */
	public String getName ()
	{
		return name;
	}

	/**
	 * Gets a parameter. If there is no parameter associated with
	 * the specified key, null is returned.
	 */
	public Object getParameter (Object key)
	{
		return serviceParms.getParams().get(key);
	}

	/**
	 * Gets the parameter Map for the service.
	 *
	 * @return The parameters Map.  This may return null.
	 */
	public SerializableMap getParameters ()
	{
		return serviceParms.getParams ();
	}




	/** 
	 * Get the Charset specified by the param.
	 * 
	 * @return Charset never null.  If default is specified then it will
	 * return the system's default charset.
	 */
	protected Charset getCharsetSpecified (String param) throws ServiceFailedException
	{
		// get charset: this might be null
		String charset = (String) getParameter (param);

		Charset cs = null;

		// code assumes that the charset encoding specified is 
		// correct: there really isn't much we can do to validate 
		// at this stage.
		if (charset != null)
		{

			// Either BOM spelling, in any letter case, resolves to plain UTF-8.
			if ("UTF-8BOM".equalsIgnoreCase (charset) 
					|| "UTF8BOM".equalsIgnoreCase (charset))
			{
				charset = "UTF-8"; 
			}

		}


		// if the encoding is null/not specified or it is specified as default
		// then use this system's default encoding. This allows 
		// our "default" to match the VM
		if ((charset == null) || charset.equals ("default"))
		{

			// Reached when the param is absent or exactly "default"; unlike the BOM names,
			// "default" is matched case-sensitively.
			cs = Charset.defaultCharset ();

		}
		else
		{

			// Both an illegal name and an unsupported charset become a ServiceFailedException
			// naming the service, the param and the value.
			try
			{
				// lookup argument as charset: throws the 2 exceptions below if 
				// we cannot support it or it is invalid
				cs = Charset.forName (charset);
			}
			catch (IllegalCharsetNameException e)
			{
				ResourceBundle msg = ResourceBundle.getBundle (ERROR_MSG);
				String key = "Error.IllegalCharsetName.fmt.txt"; 
				String desc = DProUtil.formatString (msg, key,
						getName (), param, charset);
				throw new ServiceFailedException (desc, e);
			}
			catch (UnsupportedCharsetException uce)
			{
				ResourceBundle msg = ResourceBundle.getBundle (ERROR_MSG);
				String key = "Error.UnsupportedCharset.fmt.txt"; 
				String desc = DProUtil.formatString (msg, key, getName (), 
						param, charset);
				throw new ServiceFailedException (desc, uce);
			}

		}

		return cs;

	}


	/**
	 * Determines if the service matches the specified keyword.
	 */
	public boolean matchesKeyword (String keyword)
	{
		boolean found = false;

		if (keyword != null)
		{
		
			String keywords = getKeywords ();
			if (keywords != null)
			{
		
				// Keywords are compared exactly and case-sensitively without trimming, so "a; b"
				// does not match "b". A null keyword or null keyword list gives false.
				String[] keywordArray = keywords.split (";"); 
		
				for (int i = 0; i < keywordArray.length; i++)
				{
					if (keyword.equals (keywordArray[i]))
					{
						found = true;
						break;
					}
				}
		
			}
			
		}
			
		return found;
	}


	public ServiceResults runService (ContainerContext container, Logger logger) 
	throws ServiceFailedException
	{

		ServiceResults results = null;

		try
		{
			results = runServiceImpl (container, logger);
		}
		catch (ServiceFailedException e)
		{
			// Rethrown unchanged so it is not wrapped twice. Any other Exception, including
			// runtime ones, is wrapped with the service name and its text.
			throw e;
		}
		catch (Exception e)
		{

			String text = e.toString ();
			String key = "Error.UnhandledException.fmt.txt"; 
			ResourceBundle msg = ResourceBundle.getBundle (ERROR_MSG);
			String desc = DProUtil.formatString (msg, key, getName (), text);
			throw new ServiceFailedException (desc, e);
		}

		return results;

	}

	protected abstract ServiceResults runServiceImpl (
			ContainerContext container, Logger logger) 
	throws ServiceFailedException;


	/**
	 * Set the default timeout for the service.
	 * 
	 * @param defaultTimeout the default timeout
	 */
	public void setDefaultTimeout (long defaultTimeout)
	{
		this.defaultTimeout = defaultTimeout;
	}

	/**
	 * Sets the description of the service.
	 *
	 * @param description The description, or null if none
	 */
	public void setDescription (String description)
	{
		this.description = description;
	}

	/**
	 * Set the amount of file IO will occur (see FilterInputStream) in bytes
	 * 
	 * @param size -1 means use execution environment's default value
	 * 
	 * @see java.io.FilterInputStream
	 * @see com.ralnoro.dpro.exec.ExecutionEnvironment#getFileIOBufferSize
	 */
	public void setFileIOBufferSize (int size)
	{
		// Values below -1 clamp to -1, so -5 is stored as -1; 0 and positive sizes are kept as
		// given.
		fileIOBufferSize = (size < -1) ? -1 : size;
	}

	/**
	 * Sets the host name for the service.
	 */
	public void setHost (String host)
	{
		this.host = host;
	}

	/**
	 * Sets the keywords associated with the service.
	 *
	 * @param keywords A semicolon delimited string containing the keywords
	 * or null if this service is not associated with any keywords
	 */
	public void setKeywords (String keywords)
	{
		this.keywords = keywords;
	}

	/**
	 * Sets the parameters for the service.
	 */
	public void setParameters (ServiceParms serviceParms)
	{
		this.serviceParms = serviceParms;
	}

	/**
	 * A null host or command appears as "null" in the text.
	 */
	public String toString ()
	{

		StringBuilder buf = new StringBuilder ();

		buf.append ("["); 
		buf.append (getName ());
		buf.append (": "); 

		// host
		buf.append ("host="); 
		buf.append (getHost ());

		// command
		buf.append ("; command="); 
		buf.append (getCommand ());

		// internal service?
		buf.append ("; internal="); 
		buf.append (isInternalService ());

		// default timeout
		buf.append ("; defaultTimeout="); 
		buf.append (getDefaultTimeout ());

		buf.append ("]"); 

		return buf.toString ();

	}	

}
