package com.ralnoro.dpro.controller;

import com.ralnoro.dpro.service.ServiceResults;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Class to maintain the list of results from the invoked services.
 */
class ServiceResultsManager{
	private List serviceResults;   // <ServiceResults>

	public ServiceResultsManager() {
		serviceResults = new ArrayList();		
	}

	/**
	 * Results with a null ID are dropped. A result whose ID matches a stored one replaces it at
	 * the same index; otherwise it is appended, so stored IDs stay unique.
	 */
	public void addServiceResults(ServiceResults results) {
		if (results == null || results.getResultsID() == null) {
			return;
		}
		String id = results.getResultsID();
		for (int i=0; i<serviceResults.size(); i++) {
			ServiceResults sr = getServiceResults(i);
			if (sr.getResultsID().equals(id)) {
				serviceResults.set(i, results);
				return;
			}
		}
		serviceResults.add(results);
	}

	public ServiceResults getServiceResults(int index) {
		// Throws IndexOutOfBoundsException for an index outside 0 to count-1.
		return (ServiceResults) serviceResults.get(index);
	}

	/**
	 * Return a specific service results, specified in terms of the service results id.
	 * 
	 * @param id Results id of the desired ServiceResults object.
	 * @return Returns null if not found
	 */
	public ServiceResults getServiceResultsByID(String id) {
		ServiceResults results = null;
		
		for (Iterator i = serviceResults.iterator(); i.hasNext();) {
			ServiceResults sr = (ServiceResults) i.next();
			// id must not be null, since equals is called on it.
			if (id.equals(sr.getResultsID())) {
				results = sr;
				break;
			}
		}
		return results;
	}

	public int getServiceResultsCount() {
		return serviceResults.size();
	}

	public String toString() {
		return "[ServiceResultsManager: serviceResultsCount=" + getServiceResultsCount() + "]";
	}	
}
