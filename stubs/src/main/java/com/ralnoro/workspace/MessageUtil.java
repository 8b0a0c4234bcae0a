// Stand-in for the vendor's management console workspace API (not available from any registry):
// a message box over the console's window.
package com.ralnoro.workspace;

import javax.swing.JOptionPane;
import javax.swing.UIManager;

/**
 * Message boxes.
 */
public final class MessageUtil
{
    private MessageUtil()
    {
    }

    /**
     * @param message The message.
     * @param messageType A JOptionPane message type, e.g. JOptionPane.ERROR_MESSAGE.
     */
    public static void displayMessage(String message, int messageType)
    {
        JOptionPane.showMessageDialog(Workspace.getWorkspace(), message,
                UIManager.getString("OptionPane.messageDialogTitle"), messageType);
    }
}
