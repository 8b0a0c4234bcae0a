// Stand-in for the vendor's management console workspace API (not available from any registry):
// the console's password field.
package com.ralnoro.workspace;

import javax.swing.JPasswordField;

/**
 * A password field.
 */
public class WAPasswordField extends JPasswordField
{
    private static final long serialVersionUID = 1L;
}
