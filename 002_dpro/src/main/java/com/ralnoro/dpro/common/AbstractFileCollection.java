package com.ralnoro.dpro.common;

import java.io.Serializable;
import java.util.List;

/**
 * Abstract superclass for the file collections in a DPRO contract. It
 * provides the bulk of the shared methods that these collections are require to
 * conform to.
 * 
 */
abstract class AbstractFileCollection implements FileCollection,
		Cloneable, Serializable
{
	/**
	 * Every constructor path calls setRoot, so root is never null. The files array is never
	 * changed in place: add and clear always swap in a new array.
	 */
	private   String root;
	private	  String provider;
	private	  String id;
	private	  String[] files;

	public AbstractFileCollection(String rootDir, String provider, String id) {
		setRoot(rootDir);
		setProvider(provider);
		setID(id);
		files = new String[0];
	}

	/**
	 * Each add copies the whole array, so adding n files one at a time costs O(n²). Duplicates are
	 * kept.
	 */
	public void add(String file) {
		String[] temp = new String[files.length+1];
		System.arraycopy(files, 0, temp, 0, files.length);
		temp[temp.length-1] = fixSlashes(file);
		files = temp;
	}

	/**
	 * A null list is ignored. Each element must be a String, or the cast throws
	 * ClassCastException.
	 */
	public void add(List fileNames) {
		if(fileNames!=null) {
			for(int i=0; i<fileNames.size(); i++) {
				add(fixSlashes((String)fileNames.get(i)));
			}
		}
	}

	/**
	 * Removes all the contents of this file collection which makes it
	 * completely empty.
	 * 
	 */
	public void clear() {
		files = new String[0];
	}

	public Object clone() throws CloneNotSupportedException {
		AbstractFileCollection clone = (AbstractFileCollection)super.clone();

		// Strings cannot be modified, so their references can be shared;
		//  only the file array needs its own copy.
		clone.root = this.root;
		clone.provider = this.provider;
		clone.id = this.id;
		// The copy gets its own array, so add or clear on either object leaves the other
		// unchanged.
		clone.files = (String[])this.files.clone();

		return clone;
	}

	/**
	 * The copy's ID is the prefixed ID. Returns null if cloning fails.
	 */
	final public FileCollection createCopy(String idPrefix) {
		AbstractFileCollection copy = null;
		try {
			copy = (AbstractFileCollection)clone();
			copy.setID(createPrefixedID(idPrefix));
		}
		catch(CloneNotSupportedException cnse) {
			cnse.printStackTrace();
		}
		return copy;
	}

	/**
	 * With prefix "copy-" and ID "42" this gives "copy-42". A null prefix keeps the ID as is, and
	 * a null ID yields the prefix alone.
	 */
	private String createPrefixedID(String prefix) {
		String id = getID();
		if(prefix!=null) {
			if(id!=null) {
				id = prefix+id;
			}
			else {
				id = prefix;
			}
		}
		return id;
	}

	/**
	 * Ensures output slash usage is transparent to clients.
	 */
	protected String fixSlashes(String path) {
		// path must not be null; toCharArray would throw NullPointerException.
		char[] ch = path.toCharArray();
		int count = ch.length;
		for(int i=0; i<count; i++) {
			if(ch[i]=='\\') {
				ch[i] = '/';
			}
		}
		return new String(ch, 0, count);
	}

	public String getAbsolute(int index) {
		// With root "data" and file "plots/centroids.plt" this gives "data/plots/centroids.plt".
		return getRoot() + '/' + get(index);
	}

	public String get(int index) {
		return files[index];
	}

	/**
	 * Returns the alphanumeric identifier for this file collection.
	 * 
	 * @return The internal ID assigned to this file collection.
	 */
	public String getID() {
		return id;
	}

	public int getSize() {
		return files.length;
	}

	/**
	 * Returns only the name portion of the specified file. For example,
	 * for a file stored as <tt>plots/centroids.plt</tt> this returns only
	 * the string <tt>centroids.plt</tt>. This method can handle either forward
	 * slashes or backslashes in the file names.
	 * 
	 * @param index The index of the file from which to get the name.
	 * @return The name portion of the file in the specified index.
	 */
	public String getName(int index) {
		String dir = get(index);
		int i = Math.max(dir.lastIndexOf('/'), dir.lastIndexOf('\\'));
		return i==-1 ? dir : dir.substring(i+1);
	}

	public String getProvider() {
		return provider;
	}

	public String getRoot() {
		return root;
	}

	public boolean isEmpty() {
		return getSize() == 0;
	}

	/**
	 * Sets the alphanumeric identifier for this file collection.
	 * 
	 * @param id
	 *            The ID to assign to this file collection.
	 */
	public void setID(String id) {
		this.id = id;
	}

	public void setProvider(String provider) {
		this.provider = provider;
	}

	/**
	 * Changes the root directory that is prepended to the relative file
	 * locations by <tt>getAbsolute(int)</tt>.
	 * 
	 * @param root
	 *            The name of the root directory to associate with this collection.
	 * @throws NullPointerException
	 *             If the passed in parameter is <i>null</i>.
	 */
	public void setRoot(String root) {
		if(root==null) {
			throw new NullPointerException("File collection roots cannot be null");
		}
		this.root = root;
	}
}
