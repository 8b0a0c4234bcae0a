/*
 * Keeps a growable list of file paths relative to a root directory, along with a provider name and
 * an ID, and rewrites each added path to use forward slashes. Every add replaces the path array
 * with a copy one element longer, so insertion order and duplicates are kept. createCopy clones
 * the collection, giving the copy its own array, and then sets the copy's ID to a prefixed one.
 */
package com.ralnoro.dpro.common;

import java.io.Serializable;
import java.util.List;

/**
 * Simple base for FileCollection implementations.
 */
@SuppressWarnings({ "serial" })
abstract class AbstractFileCollection implements FileCollection, Cloneable, Serializable {

   private String root;
   private String provider;
   private String id;
   // Never null: it starts empty and is replaced as a whole on every add or clear.
   private String[] files;

   public AbstractFileCollection(String root, String provider, String id) {
      this.setRoot(root);
      this.setProvider(provider);
      this.setID(id);
      this.files = new String[0];
   }

   // Each call allocates an array one longer and copies the old entries into it, so n adds copy
   // O(n^2) elements in total.
   public void add(String file) {
      final String[] temp = new String[this.files.length + 1];
      System.arraycopy(this.files, 0, temp, 0, this.files.length);
      temp[temp.length - 1] = this.fixSlashes(file);

      this.files = temp;
   }

   /**
    * Bulk add method.
    * 
    * @param files
    *           List of strings to add to this collection of files.
    */
   public void add(List files) {
      if (null != files) {
         for (int i = 0, cnt = files.size(); i < cnt; i++) {
            // The path is rewritten here and again inside add(String); the second pass changes
            // nothing because no backslashes remain.
            this.add(fixSlashes((String) files.get(i)));
         }
      }
   }

   public void clear() {
      this.files = new String[0];
   }
   
   public Object clone() throws CloneNotSupportedException {
      AbstractFileCollection result = null;
      
      result = (AbstractFileCollection)super.clone();
      result.root = this.root;
      result.provider = this.provider;
      result.id = this.id;
      result.files = (String[]) this.files.clone();

      return result;
   }

   public final FileCollection createCopy(String prefix) {
      AbstractFileCollection result = null;

      try {
         result = (AbstractFileCollection) this.clone();
         result.setID(this.createPrefixedID(prefix));
         
      } catch (final CloneNotSupportedException cnse) {
         // If clone throws, the trace is printed and null is returned.
         cnse.printStackTrace();
      }

      return result;
   }

   // With prefix "tmp_" and ID "A" the result is "tmp_A"; a null prefix keeps the ID, and a null
   // ID yields the prefix alone.
   private String createPrefixedID(final String prefix) {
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
   
   // Turns dir\sub\a.txt into dir/sub/a.txt; a null path throws NullPointerException from
   // toCharArray.
   protected String fixSlashes(String file) {
      char[] ch = file.toCharArray();
      final int count = ch.length;
      for (int i = 0; i < count; i++) {
         if (ch[i] == '\\') {
            ch[i] = '/';
         }
      }
      
      return new String(ch,0,count);
   }

   // With root "/data" and entry "x/a.txt" this returns "/data/x/a.txt".
   public String getAbsolute(int index) {
      return new StringBuffer().append(this.getRoot()).append('/').append(this.get(index))
            .toString();
   }

   public String get(int index) {
      return this.files[index];
   }

   public String getID() {
      return this.id;
   }

   public int getSize() {
      return this.files.length;
   }

   public String getName(int index) {
      final String dir = this.get(index);
      // Takes the text after the last slash of either kind, so "x/a.txt" gives "a.txt", and a path
      // with no slash is returned whole.
      final int i = Math.max(dir.lastIndexOf('/'), dir.lastIndexOf('\\'));

      return i == -1 ? dir : dir.substring(i + 1);
   }

   public String getProvider() {
      return this.provider;
   }

   public String getRoot() {
      return this.root;
   }

   public boolean isEmpty() {
      return (getSize() == 0);
   }

   public void setID(String id) {
      this.id = id;
   }

   public void setProvider(String provider) {
      this.provider = provider;
   }

   public void setRoot(String root) {
      if (null == root) {
         throw new NullPointerException("File collection roots cannot be null"); //$NON-NLS-1$
      }

      this.root = root;
   }

}
