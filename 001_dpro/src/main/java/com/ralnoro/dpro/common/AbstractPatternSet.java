package com.ralnoro.dpro.common;

import java.io.Serializable;

/**
 * Simple base for PatternSet implementations.
 */
@SuppressWarnings("serial")
abstract class AbstractPatternSet implements PatternSet, Cloneable, Serializable {

    private String id;
    protected String[] includePatterns;
    protected String[] excludePatterns;

    /**
     * Constructor: Simply set initial ID and initialize lists of patterns.
     * 
     * @param id
     *           ID to assign to this pattern set instance.
     */
    public AbstractPatternSet(String id) {
        this.setID(id);
        this.includePatterns = new String[0];
        this.excludePatterns = new String[0];
    }

    /**
     * Null or empty patterns are dropped without notice. Duplicates are kept, and each add copies
     * the whole array.
     */
    public void addExcludePattern(final String pattern) {
        if ((null != pattern) && (pattern.length() > 0)) {
            final String[] temp = new String[this.excludePatterns.length + 1];
            System.arraycopy(this.excludePatterns, 0, temp, 0, this.excludePatterns.length);
            temp[temp.length - 1] = pattern;

            this.excludePatterns = temp;
        }
    }

    public void addIncludePattern(String pattern) {
        if ((null != pattern) && (pattern.length() > 0)) {
            final String[] temp = new String[this.includePatterns.length + 1];
            System.arraycopy(this.includePatterns, 0, temp, 0, this.includePatterns.length);
            temp[temp.length - 1] = pattern;

            this.includePatterns = temp;
        }
    }

    /**
     * Creates a copy of this pattern set instance with its own pattern arrays.
     * 
     * @return Clone of this pattern set instance.
     */
    public Object clone() throws CloneNotSupportedException {
        PatternSet result = null;

        // Object.clone is shallow, so both pattern arrays are replaced with copies. Otherwise
        // adding a pattern to a copy would change the original.
        result = (PatternSet) super.clone();
        ((AbstractPatternSet) result).id = this.id;
        ((AbstractPatternSet) result).excludePatterns = (String[]) this.excludePatterns.clone();
        ((AbstractPatternSet) result).includePatterns = (String[]) this.includePatterns.clone();

        return result;
    }

    /**
     * Generates an exact copy of this PatternSet, then assigns it a new ID. New
     * ID is constructed by prepending the ID of this PatternSet with the
     * specified prefix. If the prefix is null, the ID of the original will also
     * be used as the ID of the returned copy. If the ID of this pattern set is
     * null, the prefix will be used as the ID of the copy (even if null).
     * 
     * @param prefix
     *           Prefix to assign to the copy. May be null.
     * @return Copy of this PatternSet assigned a new ID.
     */
    public final PatternSet createCopy(final String prefix) {
        // Returns null if clone throws; the exception is only printed and not rethrown.
        AbstractPatternSet result = null;

        try {
            result = (AbstractPatternSet) this.clone();
            result.setID(this.createPrefixedID(prefix));
        } catch (final CloneNotSupportedException cnse) {
            cnse.printStackTrace();
        }

        return result;
    }

    /**
     * Helper method for building IDs with prefixes.
     * 
     * @param prefix
     *           Prefix to assign to the copy. May be null.
     * @return ID with the specified prefix prepended.
     */
    private String createPrefixedID(final String prefix) {
        // ID "set1" with prefix "copy_" gives "copy_set1". A null prefix keeps the ID, and a null
        // ID yields the prefix.
        String id = this.getID();

        if (null != prefix) {
            if (null != id) {
                id = new StringBuffer().append(prefix).append(id).toString();
            } else {
                id = prefix;
            }
        }

        return id;
    }

    public String getExcludePattern(int index) {
        // The index must be from 0 to getExcludePatternCount() - 1, or
        // ArrayIndexOutOfBoundsException is thrown.
        return this.excludePatterns[index];
    }

    public int getExcludePatternCount() {
        return this.excludePatterns.length;
    }

    public String getID() {
        return this.id;
    }

    public String getIncludePattern(int index) {
        return this.includePatterns[index];
    }

    public int getIncludePatternCount() {
        return this.includePatterns.length;
    }
    
    /**
     * Installs fresh empty arrays. Indexes and counts read before this call no longer apply.
     */
    public void removeAllPatterns() {
        this.includePatterns = new String[0];
        this.excludePatterns = new String[0];
    }

    public void setID(String id) {
        this.id = id;
    }

}
