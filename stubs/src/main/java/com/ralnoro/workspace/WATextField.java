// Stand-in for the vendor's management console workspace API (not available from any registry):
// the console's text field.
package com.ralnoro.workspace;

import javax.swing.JTextField;

/**
 * A text field.
 */
public class WATextField extends JTextField
{
    private static final long serialVersionUID = 1L;
}
