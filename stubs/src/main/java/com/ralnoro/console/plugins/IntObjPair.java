// Stand-in for the vendor's management console plug-in host API (not available from any registry):
// a child index and the child, as a plug-in reports a change of its tree.
package com.ralnoro.console.plugins;

/**
 * An index and an object.
 */
public class IntObjPair
{
    private final int index;
    private final Object object;

    public IntObjPair(int index, Object object)
    {
        this.index = index;
        this.object = object;
    }

    public int getIndex()
    {
        return index;
    }

    public Object getObject()
    {
        return object;
    }
}
