// Stand-in for the vendor's management console workspace API (not available from any registry):
// what a plug-in tells the console's About box.
package com.ralnoro.workspace.plugins;

import java.util.Vector;

import javax.swing.ImageIcon;

/**
 * The information of a plug-in's About box.
 */
public interface AboutInterface
{
    /**
     * @return more lines of information, or null.
     */
    Vector getAdditionalInfo();

    String getCopyright();

    String getDescription();

    String getFormalName();

    ImageIcon getImage();

    String getVersion();
}
