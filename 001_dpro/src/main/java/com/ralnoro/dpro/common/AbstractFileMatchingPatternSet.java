/*
 * Adds a root directory and a provider name to the pattern set it extends, and copies both into
 * clones produced by the parent's clone.
 */
package com.ralnoro.dpro.common;

import java.io.Serializable;

/**
 * Simple base for FileMatchingPatternSet implementations.
 */
@SuppressWarnings("serial")
abstract class AbstractFileMatchingPatternSet extends PatternSetImpl implements FileMatchingPatternSet, Cloneable, Serializable {

   private String provider;
   private String root;
   
   public AbstractFileMatchingPatternSet(String root, String provider) {
      this(root, provider, null);
   }

   public AbstractFileMatchingPatternSet(String root, String provider, String id) {
      super(id);
      this.setRoot(root);
      this.setProvider(provider);
   }
   
   public Object clone() throws CloneNotSupportedException {
      final AbstractFileMatchingPatternSet result = (AbstractFileMatchingPatternSet)super.clone();

      result.provider = this.provider;
      result.root = this.root;

      return result;
   }

   public String getProvider() {
      return provider;
   }

   public String getRoot() {
      return root;
   }

   public void setProvider(String provider) {
      if(provider == null){
         // A null provider becomes "server-local", so getProvider never returns null, whereas
         // setRoot stores a null root as given.
         provider = "server-local"; //$NON-NLS-1$
      }
      this.provider = provider;
   }

   public void setRoot(String root) {
      this.root = root;
   }

}
