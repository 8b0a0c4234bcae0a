/*
 * Keeps an identifier plus two ordered lists of include and exclude patterns. Each list is an
 * array that is copied into a new one a slot longer on every add, and null or empty patterns are
 * dropped silently. Copies come from clone, which gives the copy its own arrays, or from
 * createCopy, which clones and then prefixes the ID.
 */
package com.ralnoro.dpro.common;

import java.io.Serializable;

/**
 * Abstract superclass for the pattern set <tt>PatternSet</tt> interface. It
 * provides an implementation of the shared methods required constructing and
 * manipulating pattern sets. Null or empty patterns are ignored.
 * 
 */
abstract class AbstractPatternSet implements PatternSet, Cloneable,
		Serializable
{
	private   String id;
	/**
	 * Both arrays start empty rather than null, so the counts, getters and clone work before any
	 * pattern is added.
	 */
	protected String[] includePatterns;
	protected String[] excludePatterns;

	public AbstractPatternSet(String id) {
		setID(id);
		includePatterns = new String[0];
		excludePatterns = new String[0];
	}

	/**
	 * Appends in call order and keeps duplicates; e.g. with two patterns held, a third is copied
	 * into a new array of length 3 at index 2.
	 */
	public void addExcludePattern(String pattern) {
		if(pattern!=null && pattern.length()>0) {
			String[] temp = new String[excludePatterns.length+1];
			System.arraycopy(excludePatterns, 0, temp, 0, excludePatterns.length);
			temp[temp.length-1] = pattern;
			excludePatterns = temp;
		}
	}

	public void addIncludePattern(String pattern) {
		if(pattern!=null && pattern.length()>0) {
			String[] temp = new String[includePatterns.length+1];
			System.arraycopy(includePatterns, 0, temp, 0, includePatterns.length);
			temp[temp.length-1] = pattern;
			includePatterns = temp;
		}
	}

	/**
	 * super.clone copies field references only, so without the fresh arrays the clone and the
	 * original would share the same pattern arrays.
	 */
	public Object clone() throws CloneNotSupportedException {
		AbstractPatternSet clone = (AbstractPatternSet)super.clone();

		// Strings cannot be modified, so their references can be shared;
		//  only the pattern arrays need their own copies.
		clone.id = this.id;
		clone.excludePatterns = (String[])this.excludePatterns.clone();
		clone.includePatterns = (String[])this.includePatterns.clone();

		return clone;
	}

	/**
	 * If cloning fails, the stack trace is printed and null is returned, so callers must handle
	 * null; the original's ID is left as it was.
	 */
	final public PatternSet createCopy(String idPrefix) {
		AbstractPatternSet copy = null;
		try {
			copy = (AbstractPatternSet)clone();
			copy.setID(createPrefixedID(idPrefix));
		}
		catch(CloneNotSupportedException cnse) {
			cnse.printStackTrace();
		}
		return copy;
	}

	/**
	 * Example: prefix "copy-" with ID "A1" gives "copy-A1"; a null ID gives just "copy-"; a null
	 * prefix returns the ID as is, even if it is null.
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
	 * An index outside 0 to count-1 throws ArrayIndexOutOfBoundsException.
	 */
	public String getExcludePattern(int index) {
		return excludePatterns[index];
	}

	public int getExcludePatternCount() {
		return excludePatterns.length;
	}

	public String getID() {
		return id;
	}

	public String getIncludePattern(int index) {
		return includePatterns[index];
	}

	public int getIncludePatternCount() {
		return includePatterns.length;
	}

	/**
	 * The ID is kept; only the two lists are reset to empty arrays.
	 */
	public void removeAllPatterns() {
		includePatterns = new String[0];
		excludePatterns = new String[0];
	}

	public void setID(String id) {
		this.id = id;
	}
}
