package com.ralnoro.dpro.common;

import java.io.Serializable;

/**
 * The list representation contract, a name for an unordered set
 * of source information.  This structure may optionally define
 * an indexed collection of elements.  Each derived interface (and
 * underlying implementation) may not implement an index collection,
 * although the methods should be defined here (or at least in this
 * interface hierarchy). 
 */
public interface FileList extends FileCollection, Cloneable, Serializable
{
}
