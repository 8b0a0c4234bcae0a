// Stand-in for the vendor's management console workspace API (not available from any registry):
// a tab of a node's properties; its title is the panel's name.
package com.ralnoro.workspace;

import javax.swing.JPanel;

/**
 * A property tab, titled with getName().
 */
public class WAPropertyTab extends JPanel
{
    private static final long serialVersionUID = 1L;

    private String helpProduct;
    private String helpTopic;

    public void setHelpProduct(String helpProduct)
    {
        this.helpProduct = helpProduct;
    }

    public void setHelpTopic(String helpTopic)
    {
        this.helpTopic = helpTopic;
    }
}
