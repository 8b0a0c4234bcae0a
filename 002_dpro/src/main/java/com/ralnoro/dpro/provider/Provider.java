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
 * Provides the remote interface to a Provider that exists on a node.  Clients can
 * work with the Provider directly, however for most use cases a contract controller API can be used as a higher level
 * API to access providers. 
 * 
 */
public interface Provider extends Remote {

	/** Indicates that a shutdown is being permanently prevented on the server. */
	public static final int REMOTE_SHUTDOWN_DISABLED = 1;

	/** Indicates the remote shutdown is permitted.  */
	public static final int REMOTE_SHUTDOWN_ENABLED = 0;

	/** Name of the file that indicates the order in which to apply the updates. */ 
	public static final String UPDATES_APPLY_ORDER_FILE = "UpdateApplyOrder.txt";

	/** The encoding used on the UPDATES_APPLY_ORDER_FILE **/
	public static final String UPDATES_APPLY_ORDER_FILE_ENCODING = "UTF-8";
	
	/** For updates installation, this is the name of the zip file containing updates. */
	public static final String UPDATES_ZIP_FILE_NAME = "DPRO_Updates.zip";

	/** Provider DPRO software version if not known */
	public static final String BUILD_VERSION_UNKNOWN = "Unknown";
	  
	/**
	 * Closes a container context by closing the associated temp file directory
	 * with the container.  If the container was tied to a file object 
	 * (an InterBox rendezvous container), all associated data will be saved
	 * as the contents of the file object, effectively saving all data up to 
	 * the root directory of the work directory tree.  The files and 
	 * directories will also be removed if they were not saved.
	 *
	 * @param ctx The ContainerContext to close.
	 *
	 * @exception  RemoteException  if the call results in a remote exception
	 */
	public void closeContainer (ContainerContext ctx) throws RemoteException;
	  
	/**
	 * Creates a container context on the provider.
	 *
	 * @param parms Parameters to use creating the container context
	 *
	 * @return ContainerContext The created container context
	 *
	 * @exception  RemoteException  if the call results in a remote exception
	 */
	public ContainerContext
		createContainerContext(CreateContainerContextParms parms)
		throws RemoteException;

	/**
	 * Creates a host information object that contains information about this host system.
	 *
	 * @return HostInfo The HostInfo object.  The server directory in the HostInfo object is set to null.
	 * 
	 * @exception  RemoteException  if the call results in a remote exception
	 */
	public HostInfo createHostInfo()
	  throws RemoteException;
	
	/**
     * Returns the container's absolute file path from the container's working directory and a relative
     * file path.
     *
     * @param containerCtx  the container context
     * @param relFilePath   a file path relative to the container's working directory
     *
     * @return the container's absolute file path from the container's working directory and a relative
     *         file path
     *
     * @exception RemoteException
     */
    public String getAbsoluteFilePath(ContainerContext containerCtx, String relFilePath) throws RemoteException;

	/**
	 * Returns a boolean result indicating whether the specified java.io.File
	 * is available on this host or not from the server's file system.
	 *
	 * @return Boolean value indicating whether the File is available or
	 *         not.
	 *
	 * @exception RemoteException
	 */
	public boolean getFileExists (ContainerContext containerCtx, String fileName) throws RemoteException;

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
     * Returns the length of the specified file from the container working directory. The result can be zero if the
     * file does not exist, is a directory, or is empty (length zero).
     *
     * @param containerCtx  the container context
     * @param fileName      the filename
     *
     * @return the length of the specified file from the container working directory
     *
     * @exception RemoteException
     */
    public long getFileSize (ContainerContext containerCtx, String fileName) throws RemoteException;

	/**
	 * Retrieves the specified file from the server's file system. 
	 * 
	 * @param fileName The name of the file to retrieve.
	 * 
	 * @return FileContents object containing the specified file's contents.
	 * 
	 * @exception RemoteException
	 * @exception IOException
	 */
	public FileContents getFile (String fileName) throws RemoteException, IOException;

	/**
	 * Retrieves the specified file from the server's file system, potentially
	 * in compressed form.
	 *
	 * @param fileName The name of the file to retrieve.
	 * @param compressed  A boolean value indicating whether or not to
	 * 		compress the contents.
	 * @param streamImage A boolean value indicating whether to associate
	 * 		the file contents with a FileStreamImage in other words
	 * 		a byte array
	 * 
	 * @return FileContents object containing the specified file's contents.
	 * 
	 * @exception RemoteException
	 * @exception IOException
	 */
	public FileContents
		getFile (String fileName, boolean compressed, boolean streamImage)
		throws RemoteException, IOException;

	/**
	 * Determines whether the files in the specified FileList are available on the server's file system.
	 * When returning from this method, the exists field within the specified FileList is
	 * updated based on the file's existence Indicator.
	 * 
	 * @param fileList The files to determine whether they exist or not.
	 * 
	 * @return boolean value indicating whether all the files exist or not
	 * 
	 * @exception  RemoteException  if the call results in a remote exception
	 */
	public boolean getFileListExists (FileList fileList) throws RemoteException;

	/**
	 * Returns the IP-address string in textual presentation of the provider host system.
	 *
	 * @return The IP-address string of the provider host system in textual presentation; if the textual presentation
	 *         cannot be determined for any reason, "Unknown" is returned
	 *
	 * @exception RemoteException
	 */
	public String getHostIPAddress() throws RemoteException;

	/**
	 * Returns the fully qualified host name of the provider host system.
	 *
	 * @return The fully qualified host name of the provider host system; if the host name cannot be determined
	 *         for any reason, "Unknown" is returned
	 *
	 * @exception RemoteException  if the call results in a remote exception
 	 *
	 * @see java.net.InetAddress#getHostName()
	 */
	public String getHostName () throws RemoteException;

	/**
	 * Returns information to satisfy provider directory discovery requests.
	 * 
	 * @param criteria A DirSet that represents the criteria that needs to be
	 * 		matched before a given provider directory is discovered.
	 * 		If the criteria is null, all provider directories will be discovered.
	 * 
	 * @return DirList that is a list of directories (as DirInfo objects) discovered on the provider.
	 * 
	 * @exception RemoteException
	 *
	 */
	public DirList getMatchingDirs (DirSet criteria) throws RemoteException;

	/**
	 * Returns a list of files specified by the FileSet from the server's default directory.
	 * 
	 * @param criteria A FileSet that defines the file selection criteria.
	 * 
	 * @return FileList containing the specified files (as FileInfo objects).
	 * 
	 * @exception RemoteException
	 */
	public FileList getMatchingFiles (FileSet criteria) throws RemoteException;

    /**
     * Returns the list of files specified by the file set from the specified directory on the provider.
     *
     * @param  fileSet   the criteria for files to return in the list
     * @param  dirName   the generic directory name on the client (containing list of directory paths as specified by
     *                   the client, separated by pathSeparator delimiter) that contains the desired file(s);
     *                   this will be resolved to a specific directory on the provider
     *
     * @return  the file list
     *
     * @exception  RemoteException  if the call results in a remote exception
     */
    public FileList getMatchingFiles(FileSet fileSet, String dirName) throws RemoteException;

	/**
	 * Returns the max number of contracts that can be processed parallel
	 * by the provider
	 *
	 * @return the max number of contracts that can be processed parallel
	 *
	 * @exception RemoteException
	 */
	public int getMaxParallelContractCount() throws RemoteException;

	/**
	 * Returns the port number on the provider host system that the provider is listening to.
	 *
	 * @return The port number on the provider host system that the provider is listening to.
	 *
	 * @exception RemoteException  if the call results in a remote exception
	 */
	public int getPort () throws RemoteException;
	
	/**
	 * Gets the value of the named property from the provider.
	 * 
	 * @param propertyName The property name whose value is desired in the format
	 * 		PropertyFile.PROPNAME.
	 * 
	 * @return The value of the specified property.
	 * 
	 * @exception RemoteException
	 */
	public String getProperty (String propertyName) throws RemoteException;

	/**
     * Returns the DPRO version used to build this implementation.
     *
     * @return The DPRO version that was used to build the Provider implementation
     * @exception  RemoteException  if the call results in a remote exception
	 */
	public String getProviderBuildVersion () throws RemoteException;

	/**
	 * Returns the version of DPRO being provided by this Provider
	 * implementation.
	 *
	 * @return The version of DPRO supplied by this Provider implementation
	 */
	public String getProviderDPROVersion () throws RemoteException;

	/**
	 * Returns the canonical name of the provider in the form <hostname>:<portnumber>
	 *
	 * @return String the canonical name of the provider
	 *
	 * @exception  RemoteException  if the call results in a remote exception
	 */
	public String getProviderName ()  throws RemoteException;

	/**
	 * Returns the service information for the specified service.
	 *
	 * @param serviceName  the name of the service to return
	 *
	 * @return The ServiceInfo for the specified service.
	 *
	 * @exception RemoteException
	 */
	public ServiceInfo getServiceInfo (String serviceName) throws RemoteException;

	/**
	 * Returns service information for all provider services that match the specified
	 * keywords.
	 *
	 * @param parms  the matching criteria
	 *
	 * @return an array of ServiceInfo objects that match the specified keywords.
	 *
	 * @exception  RemoteException  if the call results in a remote exception
	 */
	public ServiceInfo[] getServiceInfosMatchingKeywords (
	  ServiceInfosMatchingKeywordsParms parms) throws RemoteException;

	/**
	 * Gets the time stamp of when the provider was last started.
	 * 
	 * @return long The long representation of the date and time  when the
	 * 		provider was last started.
	 * 
	 * @exception RemoteException
	 */
	public long getStartTime () throws RemoteException;

	/**
	 * Gets an array of ContractInfo object for those contracts that are stored in the
	 * RendezvousInput directory.
	 * 
	 * @param parms The keywords to match in the stored contracts. This can be null.
	 * 
	 * @return Array of ContractInfo object that represent the contracts that are stored in
	 *  	the RendezvousInput directory
	 * 
	 * @exception RemoteException
	 */
	public ContractInfo[] getStoredContractInfosMatchingKeywords (
		StoredContractInfosMatchingKeywordsParms parms) throws RemoteException;

	/**
	 * Determines if the specified services are available on this system or not.
	 *
	 * @return Boolean value indicating whether all the services are available or not.
	 *
	 * @exception  RemoteException  if the call results in a remote exception
	 */
	public boolean getAreServicesAvailable (String[] serviceNames) throws RemoteException;

	/**
	 * Indicates if the provider supports the specified checksum type.
	 *
	 * @return Boolean value indicating whether the specified checksum type is supported or not.
	 *
	 */
	public boolean getSupportsChecksumType (String checksumType) throws RemoteException;
	
	/**
	 * Returns an indication of whether or not the provider implements the server
	 * side of the specified encoding.
	 * @param name the name of the encoding being queried
	 * @return True if the provider supports the encoding, otherwise false.
	 * @throws RemoteException
	 */
	public boolean getSupportsEncoding (String name) throws RemoteException;

	/**
	 * Gets the amount of time (milliseconds) that the provider has been running.
	 * 
	 * @return long The timespan of when the provider was last started.
	 * 
	 * @exception RemoteException
	 */
	public long getUpTime () throws RemoteException;

	/**
	 * Creates a HonorContractContext and returns 'en route'.
	 * 
	 * @param parms The parameters directing contract creation.
	 * 
	 * @return HonorContractContext Represents the context as it is dispatched to the Provider.
	 * 
	 * @exception RemoteException
	 */
	public HonorContractContext honorContract (HonorContractParms parms) throws RemoteException;

	/**
    * Indicates that there are updates to install.  If the updates are
    * zipped, the updates are restored into
    * the PROVIDER_TRANSIENT_INSTALL_DIR and used to update the indicated
    * updates during the provider shutdown.  First the current updates are
    * preserved.  If the updates are not zipped, then it is assumed that the
    * updateLocation is on this host as mounted drive or local. 
    * If shutdown requests can be initiated on the server, the
    * server will be shutdown. If shutdown requests cannot be initiated on 
    * the server, a message will be logged to the server log directing the
    * user to restart the DPRO server manually.
    * 
    * @param parms The parameters directing the updates to be installed.
	 * 
	 * @return UpdatesRequestError describing why the updates were not installed.
    * @throws RemoteException
	 */
	public UpdatesRequestError installUpdates ( UpdatesRequestParms parms ) throws RemoteException;

	/**
	 * Gets an incremental portion of the information from a HonorContractContext.
	 * 
	 * @param ctx The context 'under inspection.'
	 * 
	 * @return Message  An incremental piece of information representing update on 
	 * the overall status of the context in its journey through contract processing.
	 * 
	 * @exception RemoteException
	 */
	public Message poll (HonorContractContext ctx) throws RemoteException;

	/**
	 * Puts the specified file to the directory specified in the property DPRO_TRANSIENT_INSTALL_DIR.
	 * 
	 * @param fileName Name of the file. This value should be the same as the FileContent's filePathName
	 * 		 attribute.
	 * @param overwrite A boolean value indicating whether to overwrite an existing
	 * 		file or not.
	 * @param checksum Checksum of the file contents.
	 * @param contents The FileContents object to put on the server.
	 * 
	 * @return String containing the filename that was created.
	 * 
	 * @exception RemoteException
	 * @exception IOException
	 */
	public String putFile (String fileName, boolean overwrite, String checksum, FileContents contents) 
	  throws RemoteException, IOException;

	/**
	 *  Sends a service request to the provider to be asynchronously executed. If the parameters indicate
	 *  the service results should be returned and it is not returned by the time the service request
	 *  returns, it can be obtained using the poll method. This method fails after invoking the service
	 *  if the service result shows the service failed or timed out and corresponding failOnXXX flags are set in
	 *  the specified service request parameters.
	 *
	 * @param parms The parameters for the request including the requested service name.
	 *
	 * @return A ServiceResults  object.  If results of the request are wanted (through polling since this is an 
	 * asynchronous call), the returned ServiceResults will have an ID, status of unknown, 
	 * and no table results. Otherwise it returns null.
	 *
	 * @exception ServiceFailedException  if the service request fails and parms.getFailIfFailure() is true 
	 * @exception  RemoteException  if the call results in a remote exception
	 */
	public ServiceResults serviceRequest (ServiceRequestParms parms)
		throws RemoteException, ServiceFailedException;

	/**
	 * Shuts down the provider.
	 * 
	 * @exception RemoteException
	 */
	public void shutdown () throws RemoteException;

	/** Shuts down the server. This method does not wait for active contracts to be completed,
	 * and is not intended for general use. */
	public void shutdownServer () throws RemoteException;
	  
	/**
	 * Stops all processing of the specified contract.
	 * 
	 * @param ctx The HonorContractContext to stop.
	 * 
	 * @exception RemoteException
	 */
	public void stopContract (HonorContractContext ctx) throws RemoteException;
}
