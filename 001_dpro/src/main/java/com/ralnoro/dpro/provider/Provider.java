package com.ralnoro.dpro.provider;

import com.ralnoro.dpro.common.ContainerContext;
import com.ralnoro.dpro.common.DirList;
import com.ralnoro.dpro.common.DirSet;
import com.ralnoro.dpro.common.FileContents;
import com.ralnoro.dpro.common.FileList;
import com.ralnoro.dpro.common.FileSet;
import com.ralnoro.dpro.common.HostInfo;
import com.ralnoro.dpro.common.ServiceFailedException;
import com.ralnoro.dpro.contract.ContractInfo;
import com.ralnoro.dpro.contract.messages.Message;
import com.ralnoro.dpro.controller.HonorContractContext;
import com.ralnoro.dpro.controller.HonorContractParms;
import com.ralnoro.dpro.service.ServiceInfo;
import com.ralnoro.dpro.service.ServiceResults;

import java.io.IOException;
import java.rmi.Remote;
import java.rmi.RemoteException;

/**
 * Provider implementations make up the server portion of a DPRO system
 * configuration.
 * <p>
 *    When any of the possible InvalidKeywordsExceptions are thrown, the message
 *    will be a comma separated String of all of the invalid keywords.
 * </p>
 * <p>
 *    Implementations of this interface must guarantee that it is
 *    thread safe.
 * </p>
 * <p>
 *    All of the methods in this raise IOExceptions because the provider
 *    might be running on a remote host and network problems can occur.
 * </p>
 * @see ProviderFactory
 */
public interface Provider extends Remote
{
	public static final int REMOTE_SHUTDOWN_ENABLED = 0;
	public static final int REMOTE_SHUTDOWN_DISABLED = 1;
	
	public static final String UPDATES_APPLY_ORDER_FILE = "UpdateApplyOrder.txt";
	public static final String UPDATES_APPLY_ORDER_FILE_ENCODING = "UTF-8";
	public static final String UPDATES_ZIP_FILE_NAME = "DPRO_Updates.zip";
	
	public static final String BUILD_VERSION_UNKNOWN = "Unknown";
	
	/**
	 * Closes a container context.
	 * <p>
	 * This frees up all attached resources.
	 * </p>
	 * @param cc a ContainerContext to close.
	 */
   public void	closeContainer(final ContainerContext cc)
      throws	RemoteException;

   /**
    *  getFile retrieves the contents of a file from the provider's host.
    * 
    * @param  absFileName  a String that is the absolute file name of the file with the contents to be 
    *       retrieved.
    * 
    * @return  a FileContents.  The getByteContents() method of FileContents will return
    *       the byte content of the file. The byte content is a byte[] that is
    *       guaranteed String encoded in UTF-8 or a binary sequence depending on the file type.
    *       The returned String value (if not null) has no encoding conversions whatsoever performed
    *       on it (such as the line endings conversion that would be done by DPROManager.readFile() method/functions)
    *       and is thus the as same byte[] from the file itself. The getChecksumType() method returns the type of the checksum
    *       used, if any. Note that name of the returned FileContents object is the same as the absFileName parameter. 
    *        
    * @throws  IOException  an IOException if the file doesn't exist or there is some other problem
    * that prevents the file from being read
    */
   public FileContents getFile(final String absFileName)
   		throws RemoteException, IOException;
	
	   /**
	    *  getFile retrieves the contents of a file from the provider's host.
	    * 
	    * @param  absFileName  a String that is the absolute file name of the file with the contents to be 
	    *       retrieved.
	    * @param  removeLineEndings if true, lines are joined together with no separators between them.
	    * @param  encode If true, the contents (if not null) are encoded such that the byte[] returned by the getByteContents() method 
	    *       will be in UTF-8 and have the lines joined with " " between them. Also any "non-safe" characters that
	    *       are > 127 or < 32 are converted into 3 character hexadecimal values. That is # becomes %23 and is inserted into
	    *       the string after converting the byte to hex WITH a '.
	    * 
	    * 
	    * @return  a FileContents.  The getByteContents() method of FileContents will return
	    *       the byte content of the file. The byte content is a byte[] that is at least String encoded in UTF-8 or binary  
	    *       sequence depending on the file type. And any encoding requested (line endings removed and/or UTF-8 encoded) has been 
	    *       processed. The getChecksumType() method returns the type of the checksum
	    *       used, if any. Note that name is the number of seconds since the epoch for this server. 
	    *        
	    * @throws  IOException  an IOException if the file doesn't exist or there is some other problem
	    * that prevents the file from being read
	    */
	   public FileContents getFile(final String absFileName,
			   final boolean removeLineEndings,
	           final boolean encode)
	   	throws RemoteException, IOException;
   

   /**
    * Retrieves the absolute file spec for the filespec argument
    * (or the container argument) using the search order
    * specified by the container.
    * 
    * <p>The search order specified by
    * <code>cc.</code>{@link ContainerContext#getSearchOrder(String)
    * getSearchOrder(type)} is used if possible.  If an absolute file
    * spec is not found using that search order, then an attempt is
    * made to return one of the following:
    * 
    * <li>For <code>absolute</code> file specs (<code>Thisfile.ext</code>,
    * <code>C:/Dir/Thisfile.ext</code>, <code>/Dir/Thisfile.ext</code>):
    * the supplied <code>filespec</code>.  On Windows-based platforms,
    * all backward slashes ("<code>\</code>") in file specs are changed
    * to forward slashes ("<code>/</code>").</li>
    * <li>For <code>relative</code> file specs (<code>./Thisfile.ext</code>,
    * <code>./Dir/Thisfile.ext</code>, <code>Dir/Thisfile.ext</code>):
    * the supplied <code>filespec</code> is converted to an absolute file
    * spec by joining it to the <code>filespec</code> argument of the
    * container.  On Windows-based platforms, all backward slashes
    * ("<code>\</code>") in file specs are changed to forward slashes
    * ("<code>/</code>").</li></p>
    * 
	* @param cc a ContainerContext to check in.
    * @param filespec a String in either absolute or relative format that will be
    *        converted to an absolute file spec.
	* @returns a String that is null if the file does not exist, the absolute file
	* spec otherwise.
	         
	*/
   public String				getAbsoluteFilePath(final ContainerContext cc,
												  final String filespec)
   throws RemoteException;
   
   public	boolean				getAreServicesAvailable(final String[] serviceNames)
      throws	RemoteException;
   
  /**
	*  getFileExists method is used to verify if the given file exists within a container contenxt
    * 
    *    <p>
    *   	 It basically retrieves a list of files in the container context based on the search order. To minimize the
    *    size returned, it is smart enough to set the IncludeBaseNames and IncludeExtension to false, which minimizes
    *    the size.
    *    <P>
    *    If the filespec argument has a base name and "*" or more characters at the beginning
    * 		and no period, then the order of precedence is:
    *    <ul>
    *	 <li>Absolute path + filespec argument</li>
    *	 <li>Paths specified by the "PATH" entries in the run dependencies
    *	 of this DPROManager</li>
    *	 <li>Paths specified by the "IncludeFile" entries in the
    *	 specified ContainerContext</li>
    *	 </ul></p>
    *	 
    * @param cc  - container context 
    * @param filespec - filename, could be . filename (i.e. ./afile.txt), an absolute path within the search order 
    * of the container context or any file with a base name at the beginning
    * 
    * @return boolean. true if the file is found in the list of files returned from getMatchingFiles.
    * 
    * @throws       RemoteException
    * a RemoteException if there is a problem connecting to a remote provider if needed.
    */
   public	boolean				getFileExists(final ContainerContext cc,
			  final String filespec)
	   throws	RemoteException;
  

  /**
	*  getFileInfo method is used to retrieve information about all files in a ContainerContext
	*      that match the given filespec.  The information is returned in a String[]. The contents of the String
	*      are based on the information requested in infoNames. The possible values
	*      of infoNames are: CreatedDateTime, ByteSize, FullPath, BaseName, Extension and
	*      Checksum. If an invalid infoNames is given, a String with "Invalid" is returned
	*      in the String. If a valid infoNames is given and the file is not found,
	*      "Null" is returned in the String.
	*       <P>
	*    If the filespec argument has a base name and "*" or more characters at the beginning
	* 		and no period, then the order of precedence is:
	*    <ul>
	*	 <li>Absolute path + filespec argument</li>
	*	 <li>Paths specified by the "PATH" entries in the run dependencies
	*	 of this DPROManager</li>
	*	 <li>Paths specified by the "IncludeFile" entries in the
	*	 specified ContainerContext</li>
	*	 </ul></p>
	*	 
	* @param cc  - container context 
	* @param filespec - filename, could be . filename (i.e. ./afile.txt), an absolute path within the search order 
	* of the container context or any file with a base name at the beginning
	* @param infoNames  - String[] of the information to be return. All matching available information will be returned
	*
	*
	* @return        String[]
	*      String[0] - the file name portion will be the secs since the EPOC
    *		StringS[i] - the information requested for the file
	* @throws       RemoteException
	* a RemoteException if there is a problem connecting to a remote provider if needed.
	* @throws IOException  if there is some problem getting the information.
	*/
   public String[]	getFileInfo(final ContainerContext cc,	
 		  					final String filespec,
		                    final String[] infoNames)
    throws IOException, RemoteException;
   
   /**
    * getFileListExists indicates if the FileList is empty thus indicating no files were found
    * during the getMatchingFiles. As the DPRO is tested in distributed mode, a good way
    * to verify the fileList was populated is to avoid the overhead of sending it to the client.
    * 
    * @param fileList A FileList returned from getMatchingFiles
    * 
    * @return boolean true if the fileList is empty, false if the fileList has one file
    * 
    * @throws RemoteException indicates a problem contacting the remote provider
	*/
   public	boolean				getFileListExists(final FileList fileList)
	   throws	RemoteException;
   
   /**
    *  getFileSize method is used to retrieve the number of byte in a file.
    * 
    * @param cc  - container context 
    * @param absFileName - filename, could be . filename (i.e. ./afile.txt), an absolute path within the search order 
    * of the container context or any file with a base name at the beginning
    * 
    * @return long size in bytes
    * 
    * @throws RemoteException
    * a RemoteException if there is a problem connecting to a remote provider if needed.
    */
   public long	getFileSize(final ContainerContext cc, final String absFileName) 
      throws RemoteException;
   
   /**
    * getHostIPAddress returns a String that contains the inet address  or IP address 
    *      of the machine on which the Provider resides.
    *  @throws       RemoteException a RemoteException if there is a problem connecting to a remote provider 
    *  if needed.                          
	*/
   public String				getHostIPAddress()
   throws RemoteException;
   
   /**
	* Retrieves the name of the host on which this Provider is running.
	* <p>
	* This is not necessarily the same as the machine's Internet address,
	* which is returned by {@link #getHostIPAddress}.
	* </p>
    * @return a String that contains name or IP address 
    * of the machine on which the Provider resides.
    *  @throws       RemoteException a RemoteException if there is a problem connecting to a remote provider 
    *  if needed.                          
	*/
   public String				getHostName()
   throws RemoteException;
      
   /**
    * getMatchingDirs returns list full path names for subdirectories
    *      matching the given DirSet. To see how this list is built
    *      see the <A HREF="#module_description">module description</A>.
    * 
    * @param  dirSet  a DirSet that contains the ContainerContext to 
    *      resolve the given <i>startDir</i> in the <i>matchSpec</i>
    *      of the DirSet and resolve any non-absolute <i>dirName</i> 
    *      or <i>excludedDirNames</i> elements of the DirSet.
    *      
    * @return  a DirList.  The dirNameList[] is sorted in ascending
    *      ASCII order. On comparison, all elements of the dirNameList
    *      are converted to upper-case letters.
    *      
    * @see    "DirSet.Create, DirList.Create, <A HREF="#module_description">module description</A>"
    */
   public DirList getMatchingDirs(final DirSet dirSet)
   		throws RemoteException;
   
   /**
    *  getMatchingFiles returns full path names for
    *      all files matching the given FileSet.  To see how this list
    *      is built see the <A HREF="#module_description">module description</A>.
    * 
    * @param  fileSet  a FileSet that contains the ContainerContext to 
    *      resolve the given <i>startDir</i> in the <i>matchSpec</i>
    *      of the FileSet and resolve any non-absolute <i>fileName</i> 
    *      or <i>excludedFileNames</i> elements of the FileSet.
    *        
    * @return  a FileList.  The fileNameList[] is sorted in ascending ASCII order. On comparison, 
    *      all elements of the fileNameList are converted to upper-case letters.
    *          
    * @see    "FileSet.Create, FileList.Create, <A HREF="#module_description">module description</A>"
    */
   public FileList getMatchingFiles(final FileSet fileSet)
   		throws RemoteException;
   

   public int				getMaxParallelContractCount()
   throws	RemoteException;
   
   /**
	* Retrieves the port number that the Provider is listening on for
	* subsequent requests from a Consumer.  In cases where the Consumer
	* and Provider are on the same host, this value may be -99999
	* to indicate the Consumer and Provider are in the same process.
	* @return an int with the port the Provider listens to the Consumer on.
	* @see java.rmi.server.RMIServerSocketFactory
	*/
   public int				getPort()
      throws	RemoteException;
   
   /**
    * getProperty returns the property value for key specified
    * by <i>propName</i>.  
    *  
    * @param  propName  a String that is the name of the property.
    * 
	* @return  a String that is the property value.  A null value is returned
    *      if required parameters are null, <i>propName</i> is not a 
    *      known property name, or there is some other problem.  Possible 
    *      <i>propName</i> values are:
    * 
    *   <table CELLSPACING="3" CELLPADDING="5" border="1" WIDTH="95%">
    *   <tr>
    *   <th>Property Name</th>
    *   <th>Property Value</th>
    *   </tr>
    *   <tr>
    *   <td>cpuCount</td>
    *   <td>a String that contains the number CPUs available to this java process.</td>
    *   </tr>
    *   <tr>
    *   <td>fileSeparator</td>
    *   <td>
   	*	      a String that contains the character used to
   	*	      separate components in a file path.  This property is used by
   	*	      {@link com.ralnoro.dpro.common.ContainerContext ContainerContext}
   	*	      to change all backward slashes to <i>fileSeparator</i> on
   	*	      Windows-based platforms.</td>
    *   </tr>
    *   <tr>
    *   <td>javaVersion</td>
    *   <td>a String that contains the Java Runtime environment version.</td>
    *   </tr>
    *   <tr>
    *   <td>javaClassPath</td>
    *   <td>a String that contains the JAVA classpath</td>
    *   </tr>
    *   <tr>
    *   <td>minFileCreatedDateTimeReturned</td>
    *   <td>
    *         a String of format "YYYYMMDDHHMMSS" specifying 
    *          the earliest date/time that contract data can contain. 
    *          Every file send to contracts and all data non-service messages
    *          have this timestamp compared against it.
    *   </tr>
    *   <tr>
    *   <td>minProviderVersion</td>
    *   <td>
    *         a String of format "major.minor.update version" specifying the minimum
    *   acceptable version for the Provider.
    *   </tr>
    *   <tr>
    *   <td>operatingSystemName</td>
    *   <td>a String that identifies the operating system (e.g. "windows/nt").</td>
    *   </tr>
    *   <tr>
    *   <td>searchOrder</td>
    *   <td>
    *        a String that contains the default value of the <i>searchOrder</i> 
    *        parameter for the {@link com.ralnoro.dpro.common.ContainerContext ContainerContext}
    *        getAbsoluteFileNameList(), getAbsoluteDirNameList(), and 
    *        getAbsoluteFilePath() methods when the passed in <i>searchOrder</i> parameter
    *        is null or blank.  
    *        This property value contains a comma-separated sequence of 
    *        one or more of the following:
    * 
   	*	    <li><i>IncludeDir</i> - a directory name in the <i>dir</i>parameter</li>
   	*	    <li><i>IncludeFile</i> - an IncludeFile directory or IncludeFile filespec option</li>
   	*	    <li><i>PATH</i> - the paths set from the dependency file</li>
    *   </td>
    *   </tr>
    *   </table>
    *      
	* @throws       RemoteException
	* a RemoteException if there is a problem connecting to a remote provider
	* if needed.                          
    */
   public String getProperty(final String propName) 
      throws RemoteException;
   
   /**
    * Retrieves the "build version" of the Provider.
    * @return a String containing the "build version" (e.g. 931.1.1000.42).
    */
   public String				getProviderBuildVersion()
   throws	RemoteException;
   
   /**
	* Retrieves the DPRO version of the Provider.
	* @return a String containing a DPRO version value (e.g. "3.2").
	*/
   public String				getProviderDPROVersion()
   throws RemoteException;
   
   /**
	* Retrieves a descriptive name for the Provider.
	* <p>
	* This name is in "hostname:port" format
   *	unless the <i>name</i> value passed to getProvider() is
   *	{@link ProviderFactory#PROVIDER_LOCAL} or the Provider is locally hosted.
   *	For locally-hosted Providers, this value is "server-local"
   *	(or "localhost:-99999").
	* </p>
	* @return a String containing the Provider's name.
	*/
   public String				getProviderName()
   throws RemoteException;
   
   
   public	ServiceInfo			getServiceInfo(final String serviceName)
   throws RemoteException;
   
   public	ServiceInfo[]		getServiceInfosMatchingKeywords(final ServiceInfosMatchingKeywordsParms parms)
      throws	RemoteException;
   
   /**
	* Retrieves the timestamp (milliseconds since January 1, 1970 UTC)
	* for when the Provider was started.
	* @return a long containing the Provider's start time.
	*/
   public long				getStartTime()
   throws RemoteException;
   
   public	ContractInfo[]		getStoredContractInfosMatchingKeywords(final StoredContractInfosMatchingKeywordsParms parms)
      throws	RemoteException;
    
   /**
    * getSupportsChecksumType returns true if the input checksumType is supported
    * on the provider.
    * 
    * @param checksumType a String that is the input checksum type.
    * 
    * @return boolean, true if the checksumType is supported and false if not supported or some error
    * such as a null string was input.
    * 
    * @throws RemoteException a RemoteException if there is a problem connecting to a remote provider if needed.
    */
   public	boolean	getSupportsChecksumType(final String checksumType)
      throws	RemoteException;
   
   /**
    * getSupportsEncoding returns true if the input specEncoding is supported
    * on the provider.
    * 
    * @param  specEncoding  a String that is the input encoding specification.
    * 
    * @return boolean, true if the specEncoding is supported and false if not supported or some error
    * such as a null string was input.
    * 
    * @throws RemoteException a RemoteException if there is a problem connecting to a remote provider if needed.
    */
   public boolean	getSupportsEncoding(final String specEncoding)
      throws	RemoteException;
   
   /**
    * Retrieves the number of seconds that the Provider has been running.
    * @return a long containing the number of seconds that the 
    * Provider has been running.  A value of -1 will be returned 
    * if the Provider is reported to have a 0 start time.
    */
   public long				getUpTime()
   throws RemoteException;
   
 
   /**
    * honorContract manages a serial sequence of consumer contracts.  
    * 	Simultaneous contracts are handled by multiple instances of the
    *	Provider (on the same host computer).
    *	<P>
    *	If any part of the contract fails, the contract is terminated and the 
    *	error message is returned in the status message of the HonorContractContext,
    *	the reported contract of the HonorContractContext.getContract() method.
    *
    * @param honorContractArgs - must be non-null or an IllegalArgumentException
    *   will be thrown.
	*
    * @return a HonorContractContext that is in use as part of the contract
	*
    * @throws  RemoteException  a RemoteException if there is a problem performing this operation
    */
   public HonorContractContext honorContract(final HonorContractParms honorContractArgs)
		 throws RemoteException;

  /**
   * Retrieves the status of, and any messages associated with, the contract associated with
   * <i>ctx</i> in a synchronous, immediate manner.
   * 
   * @param ctx a HonorContractContext containing the terminate flag and result code.
   * 
   * @return a Message for this HonorContractContext.
   * 
   * @throws RemoteException when invoked from a remote host, this exception will be thrown if a
   * network problem occurred.
   */
   public Message		poll(final HonorContractContext ctx)
		 throws	RemoteException;
   
   /**
    * putFile stores the value given with this method in the
    * file given by the argument <i>filespec</i>.
    * 
    * @param filespec - a String that is the file name optinally with a path
    * @param append -- boolean indicating whether the content should be appended to a previous file
    *        instead of overwritten.
    * @param byteContentsEncoding -- a String that is the encoding of the byte content of
    * 				<i>contents</i>. Note that if the encoding is not supported by the provider,
    * 				an IOException will be thrown. If it is desired to know which encodings are supported, the 
    * 				user should invoke the getSupportsEncoding(encoding) method with the
    * 				input encoding (e.g., "UTF-8" or "ISO-8859-1").
    * 				
    * @param contents -- a FileContents holding the byte content in the specified encoding.
    * 				If binary data is to be stored, then byteContentsEncoding should be "ISO-8859-1".
    * 			 
    * @return a String.
    * 
    * @throws       RemoteException
    * a RemoteException if there is a problem connecting to a remote provider if needed.
    * @throws       IOException  an IOException if there is some problem such as the <i>filespec</i> is not absolute or
    * having the <i>filespec</i> file written
	*/

	public String putFile(final String filespec,
	                     final boolean append,
	                     final String byteContentsEncoding,
		                 final FileContents contents
	                     )
 		throws RemoteException, IOException;

   public	UpdatesRequestError	installUpdates(final UpdatesRequestParms updateRequestParms)
   throws RemoteException;
   
   /**
	* serviceRequest prepares the called Service code for execution:
	* <ol>
	* <li>Loads the specified Service within the ContainerContext</li>
	* <li>Executes the Service's initialize method</li>
	* <li>Executes the Service</li>
	* <li>Optionally executes the Service's terminate method</li>
	* </ol>
	* <p>
	*	Note that if a timeout period greater than 0 is used as
	* part of the ServiceRequestParms, then the service is run in a
	* thread pool specifically set up for the new provider and terminated
	* after the timeout period.  The timeout exception is reported as the
	* return code from the service as a consistent mechanism to retrieve the timeout
	* condition.
	* </p>
	*
	* @param svcRequestParms specifies the Service to be executed, the container
	* it runs in, and the parameters it receives.
	* @return a ServiceResults object that contains the results of the
	*        service and information regarding its return code and logging.
	*
	* @throws RemoteException  thrown if there is a problem with the RMI transaction.
   * @throws ServiceFailedException a ServiceFailedException thrown if this service fails and the
 	* <code>failIfFailure</code> or 
 	* <code>failIfServiceTimeout</code> options are set to <code>true</a>.  
 	*  If this is the case, the exception message will contain only the return code (-1)
 	* and last return code message for the service from 
 	* the returnCode of the ServiceResults.
	*/
   public ServiceResults serviceRequest(final ServiceRequestParms svcRequestParms)
		 throws RemoteException, ServiceFailedException;

   /**
    * shutdown terminates the Provider.
    * 
    * @throws RemoteException
    */
   public void shutdown()
		 throws RemoteException;
   
   /**
	* Allows a remote Provider to disable the ability for other software
	* to remotely shutdown it.
	* @see #REMOTE_SHUTDOWN_ENABLED
	* @see #REMOTE_SHUTDOWN_DISABLED
	*/
   public void				shutdownServer()
		 throws RemoteException;
   
   /**
    * stopContract ends the execution of the contracts in the
	* HonorContractContext on the calling Provider.
	* <p>
	* Attached resources are freed.
	* </p>
	* @param ctx a HonorContractContext that will be terminated and stopped
    * @throws RemoteException
    */
   public void stopContract(HonorContractContext ctx)
		 throws RemoteException;
   
   /*
    * createHostInfo returns a HostInfo for the machine
    * that the Provider lives on.
    * 
    * @return    a HostInfo for the machine that the Provider lives on.
    * 
    * @throws    RemoteException
    */
   public HostInfo createHostInfo()
	   throws RemoteException;
   
   public ContainerContext createContainerContext(CreateContainerContextParms ccParms)
	   throws RemoteException;

}
