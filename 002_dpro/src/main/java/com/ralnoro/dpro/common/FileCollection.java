package com.ralnoro.dpro.common;

import java.io.Serializable;

/**
 * Base interface to include name/index, string length and retrieval
 * methods.  The method names do not need to access a Collection object.
 */
public interface FileCollection extends Cloneable, Serializable
{
   /**
    * This is redeclared public because Object.clone is protected. Callers holding only this
    * interface can then clone, and every implementation must provide a public override.
    */
   public Object clone()
      throws CloneNotSupportedException;

   /** Create a copy of this file collection having the same base name.
    * The created file collection will be a new object instance and not
    * just a reference assignment.
    * 
    * @param partName
    * String object that matches a file pattern. Must be parseable as
    * a regular expression. No conversion into a regular expression is
    * performed. A value of null means to match all names.
    * 
    * @return the copied file collection.  Changes made to the original
    * file collection should not affect the returned file collection,
    * similarly, changes made to the created collection should not affect
    * the original collection.  However, the elements (Strings)
    * should still reference the same objects.
    */
   public FileCollection createCopy(String partName);

   /** Get a collection specific element. If this collection is reporting
    * an index with an offset, this offset must not be applied in 
    * accessing the internal collection. This method will behave as if
    * no offset is being applied, starting the index offset from 0.
    * Suppose this file collection is reporting an index base of 1,
    * the call to <code>getName(0)</code> would retrieve the same
    * information if an index base of 0 were set.  In the case of an
    * non-indexed collection, the return value must be collection order
    * dependent.  The ordering within the collection must not change,
    * successive calls should return the same String result. The returned
    * String object must not be null.
    * 
    * @param index
    * The 0-based (integer) index contained within this collection. Some
    * collection providers may implement this method the same way that the
    * {@link java.util.List} implementation is expected to behave. No element may
    * ever be null. A null return value indicates no element at that
    * index.
    * @return The name/label at the specified <code>index</code>
    */
   public String getName(int index);

   /** Return the absolute value of the name/label at the
    * specified <code>index</code>. The returned String object must
    * not be null.
    * 
    * @param index
    * The 0-based (integer) index contained within this collection. Some
    * collection providers may implement this method the same way that the
    * {@link java.util.List} implementation is expected to behave. No element may
    * ever be null. A null return value indicates no element at that
    * index.
    * @return The absolute name/label at the specified <code>index</code>
    */
   public String getAbsolute(int index);

   /** Accessor to return this collection's identifier.
    * The collection id serves to primarily identify the collection
    * in the context of a described source (for example, in the
    * representation as an abstract syntax element).  A provider of
    * the source may not require that this value be unique within the
    * scope of the source. 
    * 
    * @return the collection identification
    */
   public String getID();

   /** Return this file collection's provider id.
    * There is an implied relationship between the provider id and the
    * list contents.  This relationship is maintain at the implementation
    * level.
    * <p>
    * This provider id may also serve as the locator for overall
    * resolution.
    * 
    * @return the string containing the provider id that backs this
    * collection
    */
   public String getProvider();

   /** Return the root of the collection.
    * The root can be defined as the greatest common prefix of the files
    * contained within the file collection.  A root exists for this
    * collection if there is any file identified by the collection.
    * <p>
    * Suppose two files are named <code>/foo/bar1/lots/of/stuff.xyz</code>
    * and <code>/foo/bar2/lots/of/stuff.xyz</code>.  In this case the root
    * becomes <code>/foo</code>.
    * 
    * @return The (type String) path to the root directory.  Any path separator
    * is going to be UNIX style, i.e. '/'.
    */
   public String getRoot();

   /**
    * Determines whether or not this {@link FileCollection} is empty.
    * @return <code>true</code> if this {@link FileCollection} does
    * not reference or contain any elements.
    */
   public boolean isEmpty();

   /**
    * Gets the number of elements in this {@link FileCollection}
    * @return The number of elements in this {@link FileCollection}
    */
   public int getSize();

   /**
    * Get a collection specific element. If this collection is reporting
    * an index with an offset, this offset must not be applied in
    * accessing the internal collection. This method will behave as if
    * no offset is being applied, starting the index offset from 0.
    * Suppose this file collection is reporting an index base of 1,
    * the call to <code>get(0)</code> would retrieve the same
    * information if an index base of 0 were set.  In the case of an
    * non-indexed collection, the return value must be collection order
    * dependent.  The ordering within the collection must not change,
    * successive calls should return the same String result. The returned
    * String object must not be null.
    * @param index -- the 0-based (integer) index contained within this
    * collection. Some collection providers may implement this method
    * the same way that the {@link java.util.List} implementation is expected to
    * behave. No element may ever be null. A null return value indicates
    * no element at that index.
    * @return The name/label at the specified <code>index</code>
    */
   public String get(int index);

}
