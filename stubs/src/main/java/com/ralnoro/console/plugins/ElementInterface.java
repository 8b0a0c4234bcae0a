// Stand-in for the vendor's management console plug-in host API (not available from any registry):
// an element shown as a row of a node's list view.
package com.ralnoro.console.plugins;

import com.ralnoro.metadata.remote.Root;

import java.util.List;

import javax.swing.Icon;

/**
 * A row of a list view.
 */
public interface ElementInterface
{
    /**
     * @return the element's property tabs (WAPropertyTabs), or null.
     */
    List getPropertyTabs();

    Icon getIcon(int size);

    /**
     * @return the node whose list view shows the element.
     */
    NodeInterface getNode();

    String getName();

    void setName(String name);

    void delete();

    void persist();

    /**
     * @return the metadata object the element shows, or null.
     */
    Root getMetadataObject();
}
