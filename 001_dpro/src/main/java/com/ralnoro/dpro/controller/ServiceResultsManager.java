package com.ralnoro.dpro.controller;

import com.ralnoro.dpro.service.ServiceResults;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * This class manages all service results objects created during a contract session.
 */
class ServiceResultsManager {

	private List serviceResults;

	/**
	 * Constructs a ServiceResultsManager object.
	 */
	public ServiceResultsManager() {
	  serviceResults = new ArrayList();
	}
	
	/**
	 * Add a new service results object to the list.
	 * @param sr the service results object to add
	 */
	public void addServiceResults(ServiceResults sr) {
	  serviceResults.add(sr);
	}
	
	/**
	 * Get a service results object by index.
	 * @param index the position in the list
	 * @return the service results object at that position
	 */
	public ServiceResults getServiceResults(int index) {
		// An index outside 0 to getServiceResultsCount()-1 throws IndexOutOfBoundsException.
		return (ServiceResults) serviceResults.get(index);
	}
	
	/**
	 * Gets a service results object by resultsID.
	 * 
	 * @param id the results identifier
	 * @return the ServiceResults corresponding to the specified
	 * identifier, or null if none could be found
	 */
	public ServiceResults getServiceResultsByID(String id) {
		ServiceResults sr = null;
		for (Iterator i = serviceResults.iterator(); i.hasNext();) {
			ServiceResults x = (ServiceResults) i.next();
			String id2 = x.getResultsID();
			// The id must not be null; entries whose results ID is null never match. If several
			// share the id, the first one added is returned.
			if (id.equals(id2)) {
				sr = x;
				break;
			}
		}
		return sr;
	}
	
	/** Returns the number of service results objects.
	 * @return the number of service results objects
	 */
	public int getServiceResultsCount() {
	  return serviceResults.size();
	}
	
	/**
	 * Determines the string representation of this object.
	 * 
	 * @return a String containing this object's data
	 */
	public String toString() {
	  StringBuffer buf = new StringBuffer();
	  // Gives, for three entries, "[ServiceResultsManager: serviceResultsCount=3]".
	  buf.append("[ServiceResultsManager: ");
	  buf.append("serviceResultsCount=");
	  buf.append(getServiceResultsCount());
	  buf.append("]");
	  return buf.toString();
	}
}
