// Stand-in for the vendor's management console workspace API (not available from any registry):
// the base of a dialog's main panel.
package com.ralnoro.workspace;

import javax.swing.JPanel;

/**
 * A panel with a help topic.
 */
public abstract class WAPanel extends JPanel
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
