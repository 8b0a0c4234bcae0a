// Stand-in for the vendor's management console workspace API (not available from any registry):
// the console's login dialog. The project uses only its resource bundle
// (com/ralnoro/workspace/WALoginDialog.properties), for the labels and the error
// message of its own credentials dialog.
package com.ralnoro.workspace;

/**
 * Names the login dialog's resource bundle.
 */
public final class WALoginDialog
{
    private WALoginDialog()
    {
    }
}
