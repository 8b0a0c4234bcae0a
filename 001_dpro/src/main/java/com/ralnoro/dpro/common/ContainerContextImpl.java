package com.ralnoro.dpro.common;

import com.ralnoro.dpro.provider.Provider;
import com.ralnoro.dpro.provider.ProviderFactory;

import java.io.Serializable;
import java.rmi.RemoteException;

/**
 * Simple implementation of the ContainerContext interface.
 * 
 */
public class ContainerContextImpl implements ContainerContext, Serializable {
	private long timeCreated;
	private boolean wasNewlyCreated;
	private String contractID;
	private long contractSessionID;
	private String directory;
	private String providerName;
	private int lifespan;
	private String clientVersion;
	private String providerVersion;

	/**
	 * The allowed lifespan range is 0 to 2. Only 0 makes a context non-temporary.
	 */
	private static final int MAX_LIFESPAN = 2;
	private static final int MIN_LIFESPAN = 0;

	private static final long serialVersionUID = 1;

	/**
	 * Constructor: Initializes the newly created stored contract object as
	 * directed by args.
	 * 
	 * @param contractID
	 *            ID of the service this context is being created for.
	 * @param contractSessionID
	 *            Unique contract-session ID of the new context, assigned by the
	 *            Dispatcher.
	 * @param providerName
	 *            Name of the provider to associate with this context.
	 */
	public ContainerContextImpl(final String contractID, final long contractSessionID,
			final String providerName, String clientVersion) {

		this.contractID = contractID;
		this.contractSessionID = contractSessionID;
		this.providerName = providerName;

		// The creation time takes part in equals. Two contexts with the same IDs created in
		// different milliseconds are not equal.
		this.timeCreated = System.currentTimeMillis();
		this.wasNewlyCreated = true;
		// New contexts start at the maximum lifespan, so isTemporary is true until setLifespan(0)
		// is called.
		this.lifespan = 2;
		this.clientVersion = clientVersion;
	}

	/**
	 * Determines if the two specified strings are equal. Sole purpose of this
	 * methods is to allow for comparison tolerant of nulls.
	 * 
	 * @param s1
	 *            First string to test.
	 * @param s2
	 *            Second string to test.
	 * @return True if strings are equal; false if not.
	 */
	private static final boolean areEqual(final String s1, final String s2) {
		// Two nulls count as equal. A null and a non-null never do.
		return (s1 == null ? (s2 == null) : s1.equals(s2));
	}

	/**
	 * Determines if the specified object is equal to this one. Client version,
	 * IDs, provider name and creation time are used to determine equality.
	 * Null is handled gracefully.
	 * 
	 * @param obj
	 *            Object to compare against.
	 * @return True if the specified object is equal to this one; false if not.
	 */
	public boolean equals(final Object obj) {
        boolean equal = false;
        if (obj instanceof ContainerContext) {
            final ContainerContext sc = (ContainerContext) obj;
            
            boolean clientVersionEqual = areEqual(this.clientVersion, sc.getClientDPROVersion());
            // If this provider name counts as local, any local name on the other side matches.
            // Otherwise the names must match exactly, and this.providerName is dereferenced.
            boolean isLocalP = ProviderFactory.isLocalProvider(this.providerName);
            boolean providerNamesEqual = isLocalP ?
                    ProviderFactory.isLocalProvider(sc.getProviderName()) : 
                    this.providerName.equals(sc.getProviderName());
            // Directory, lifespan, wasNewlyCreated and the provider version are not compared.
            equal = clientVersionEqual && 
                    areEqual(this.contractID, sc.getContractID()) &&
                    this.contractSessionID == sc.getContractSessionID() &&
                    providerNamesEqual &&
                    this.timeCreated == sc.getTimeCreated();
        }

		return equal;
	}

	/**
	 * Helper method. Returns the absolute path to the specified file using the
	 * provider set up in this context.
	 * 
	 * @param file
	 *            File relative to this context's storage to get the absolute
	 *            path for.
	 * @return Absolute path of the specified file relative to this context's
	 *         provider.
	 */
	public String getAbsoluteFilePath(final String file) throws Exception {
		// Every exception from looking up or calling the provider goes to the caller, including an
		// invalid provider name.
		Provider p = ProviderFactory.getProvider(this.getProviderName());
		
		return p.getAbsoluteFilePath(this, file);
	}
	
    /**
     * @return the clientVersion
     */
    public String getClientDPROVersion() {
        return clientVersion;
    }

	/**
	 * Returns ID of the service known by the client to be associated with this context.
	 * 
	 * @return Assigned service-ID.
	 */
	public String getContractID() {
		return this.contractID;
	}

	/**
	 * Returns unique context-ID assigned be the Dispatcher.
	 * 
	 * @return Assigned contract-session ID.
	 */
	public long getContractSessionID() {
		return this.contractSessionID;
	}

	/**
	 * Returns the subdirectory assigned to this context.
	 * 
	 * @return Assigned sub-directory.
	 */
	public String getDirectory() {
		return this.directory;
	}

	/**
	 * Helper method. Returns true if the specified file exists in this
	 * context's storage; otherwise returns false.
	 * 
	 * @param file
	 *            Name of the file, relative to this context's storage, to check
	 *            for the existence of.
	 * @return True if the specified file exists in this context's storage;
	 *         otherwise false.
	 */
	public boolean getFileExists(String file) throws ProviderNotAvailableException, RemoteException {
		boolean exists = false;
		try {
			// An invalid provider name is printed and reported as false, the same as a missing
			// file. ProviderNotAvailableException is rethrown.
			Provider p = ProviderFactory.getProvider(this.getProviderName());
			exists = p.getFileExists(this, file);
		} catch (ProviderNotAvailableException pnae) {
			throw pnae;
		} catch (InvalidProviderNameException ipne) {
			//TODO: handle this case.
			ipne.printStackTrace();
		}
		return exists;
	}

	/**
	 * Helper method. Returns size in bytes of the specified file in this
	 * context's storage; or -1 if the file does not exist.
	 * 
	 * @param file
	 *            Name of the file, relative to this context's storage, to check
	 *            the size of.
	 * @return Size in bytes of the specified file; or -1 if the file does not
	 *         exist.
	 */
	public long getFileSize(final String file) throws ProviderNotAvailableException, RemoteException {
		// -1 is returned both for a missing file and for an invalid provider name, which is only
		// printed.
		long size = -1;
		try {
			Provider p = ProviderFactory.getProvider(this.getProviderName());
			size = p.getFileSize(this, file);
		} catch (ProviderNotAvailableException pnae) {
			throw pnae;
		} catch (InvalidProviderNameException ipne) {
			//TODO: handle this case.
			ipne.printStackTrace();
		}
		
		return size;
	}

	/**
	 * @return Returns the lifespan.
	 */
	public int getLifespan() {
		return this.lifespan;
	}

	/**
	 * @return the providerVersion
	 */
	public String getProviderDPROVersion() {
		return providerVersion;
	}

	/**
	 * Returns name of the provider assigned to this context.
	 * 
	 * @return Provider name.
	 */
	public String getProviderName() {
		return this.providerName;
	}

	/**
	 * Returns the time this context was created.
	 * 
	 * @return Time this context was created.
	 * 
	 * @see System#currentTimeMillis()
	 */
	public long getTimeCreated() {
		return this.timeCreated;
	}

	/**
	 * Returns true if this context instance was created in the session that
	 * this call is made.
	 * 
	 * @see com.ralnoro.dpro.common.ContainerContext#getWasNewlyCreated()
	 */
	public boolean getWasNewlyCreated() {
		return this.wasNewlyCreated;
	}

	/**
	 * @see java.lang.Object#hashCode()
	 */
	public int hashCode() {
		// Uses only the low 32 bits of the session ID, so 0x100000005 hashes to 5. This is
		// consistent with equals, because equal contexts share the session ID.
		return (int) this.contractSessionID;
	}

	/**
	 * Returns true if the assigned lifespan indicates this service must be
	 * disposed by the ServiceFactory. Lifespan of 0 is never disposed by the
	 * factory, lifespan of greater than 0 is disposed.
	 * 
	 * @return True if the ServiceFactory should dispose of this object; false
	 *         if not.
	 */
	public boolean isTemporary() {
		// True for lifespans 1 and 2.
		return this.lifespan != 0;
	}

	/**
	 * @param clientVersion
	 *            the clientVersion to set
	 */
	public void setClientDPROVersion(String clientVersion) {
		this.clientVersion = clientVersion;
	}

	/**
	 * Updates the directory associated with this context. Note: setting the
	 * directory via this method means future calls to getDirectory() will
	 * return the new directory.
	 */
	public void setDirectory(final String directory) {
		this.directory = directory;
	}

	/**
	 * Sets the lifespan for this context. A value of 0 means that the
	 * ServiceFactory will never dispose of objects for this stored contact. A
	 * value of greater than 0 means a new object must be created for the
	 * associated contract-session ID on the next request to the session.
	 * 
	 * @param lifespan
	 *            Assigned lifespan.
	 * 
	 * @throws IllegalArgumentException
	 *             If specified value is outside the range of 0 to 2.
	 */
	public void setLifespan(final int lifespan) {
		// Values outside MIN_LIFESPAN..MAX_LIFESPAN throw IllegalArgumentException without a
		// message, and the old value is kept.
		if ((lifespan < ContainerContextImpl.MIN_LIFESPAN)
				|| (lifespan > ContainerContextImpl.MAX_LIFESPAN)) {
			throw new IllegalArgumentException();
		}

		this.lifespan = lifespan;
	}

	/**
	 * @param providerVersion
	 *            the providerVersion to set
	 */
	public void setProviderDPROVersion(String providerVersion) {
		this.providerVersion = providerVersion;
	}
	
	public void setWasNewlyCreated(boolean newly) {
		this.wasNewlyCreated = newly;
	}

	public String toString() {
		// Leaves out the session ID and both version strings.
		return new StringBuffer().append("[ContainerContextImpl: timeCreated=")
				.append(this.timeCreated).append(", contractID=").append(this.contractID)
				.append(", directory=").append(this.directory).append(", providerName=")
				.append(this.providerName).append(", lifespan=").append(this.lifespan).append("]")
				.toString();
	}

}
