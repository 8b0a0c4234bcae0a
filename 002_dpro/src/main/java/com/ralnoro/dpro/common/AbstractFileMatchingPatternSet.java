package com.ralnoro.dpro.common;

import java.io.Serializable;

/**
 * An abstract implementation of the functionality common to the file matching
 * pattern set classes in DPRO contracts. The default provider for new instances
 * of this class is the server-local provider.
 * 
 */
abstract class AbstractFileMatchingPatternSet extends PatternSetImpl implements
		FileMatchingPatternSet, Cloneable, Serializable
{
	/**
	 * provider is never null after construction, because setProvider replaces null with
	 * "server-local". root may be null here.
	 */
	private   String provider;
	private   String root;

	public AbstractFileMatchingPatternSet(String root, String provider) {
		this(root, provider, null);
	}

	public AbstractFileMatchingPatternSet(String root, String provider, String id) {
		super(id);
		setRoot(root);
		setProvider(provider);
	}

	public Object clone() throws CloneNotSupportedException {
		AbstractFileMatchingPatternSet clone = (AbstractFileMatchingPatternSet)super.clone();

		// Since all these fields are String objects, we don't need to explicitly
		//  clone them (strings cannot be modified, so we can copy the reference).
		clone.provider = this.provider;
		clone.root = this.root;

		return clone;
	}

	public String getProvider() {
		return provider;
	}

	public String getRoot() {
		return root;
	}

	public void setProvider(String provider) {
		if(provider==null) {
			// A null provider falls back to the server-local provider named in the class comment.
			provider = "server-local";
		}
		this.provider = provider;
	}

	public void setRoot(String root) {
		this.root = root;
	}
}
