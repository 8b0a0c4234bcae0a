// Stand-in for the vendor's management console workspace API (not available from any registry):
// the base of the console's OK/Cancel dialogs. A subclass makes its widgets in
// initialize() and puts them in a main panel in layoutWidgets(); both run when the
// dialog is first shown, so that the subclass's constructor has set its fields by then.
package com.ralnoro.workspace;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.UIManager;
import javax.swing.WindowConstants;

/**
 * A dialog with a main panel and OK and Cancel buttons.
 * getReturnValue() is 1 after OK, 2 after Cancel.
 */
public abstract class WAStandardDialog extends JDialog
{
    private static final long serialVersionUID = 1L;

    private static final int RETURN_OK = 1;
    private static final int RETURN_CANCEL = 2;

    private String helpProduct;
    private String helpTopic;
    private WAPanel mainPanel;
    private JButton okButton;
    private JButton cancelButton;
    private boolean initialized;
    private int returnValue = RETURN_CANCEL;

    public WAStandardDialog(JFrame parent, String title)
    {
        super(parent, title);
        setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
        addWindowListener(new WindowAdapter()
        {
            public void windowClosing(WindowEvent e)
            {
                cancel();
            }
        });
    }

    public void setHelpProduct(String helpProduct)
    {
        this.helpProduct = helpProduct;
    }

    public void setHelpTopic(String helpTopic)
    {
        this.helpTopic = helpTopic;
    }

    public void setMainPanel(WAPanel mainPanel)
    {
        this.mainPanel = mainPanel;
    }

    /**
     * @return 1 if the dialog was closed with OK, 2 otherwise.
     */
    public int getReturnValue()
    {
        return returnValue;
    }

    /**
     * Move the data between the model and the widgets.
     * @param bSaveToModel true to save the widgets' data, false to load it into them.
     * @return false if the data could not be moved.
     */
    protected abstract boolean doDataExchange(boolean bSaveToModel);

    /**
     * Make the dialog's widgets. A subclass calls super.initialize() first.
     */
    protected void initialize()
    {
        okButton = new JButton(new AbstractAction(UIManager.getString("OptionPane.okButtonText"))
        {
            private static final long serialVersionUID = 1L;

            public void actionPerformed(ActionEvent e)
            {
                ok();
            }
        });
        cancelButton = new JButton(new AbstractAction(UIManager.getString("OptionPane.cancelButtonText"))
        {
            private static final long serialVersionUID = 1L;

            public void actionPerformed(ActionEvent e)
            {
                cancel();
            }
        });
    }

    /**
     * Lay out the main panel above the OK and Cancel buttons. A subclass sets the
     * main panel and then calls super.layoutWidgets().
     */
    protected void layoutWidgets()
    {
        getContentPane().setLayout(new BorderLayout());
        if (mainPanel != null)
        {
            getContentPane().add(mainPanel, BorderLayout.CENTER);
        }
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        buttons.add(okButton);
        buttons.add(cancelButton);
        getContentPane().add(buttons, BorderLayout.SOUTH);
        getRootPane().setDefaultButton(okButton);
        pack();
        setLocationRelativeTo(getOwner());
    }

    /**
     * @return true if the widgets' data may be saved; called on OK.
     */
    public boolean validateData()
    {
        return true;
    }

    /**
     * Show the dialog, making its widgets the first time.
     */
    @SuppressWarnings("deprecation")
    public void show()
    {
        if (!initialized)
        {
            initialized = true;
            initialize();
            layoutWidgets();
            doDataExchange(false);
        }
        super.show();
    }

    private void ok()
    {
        if (validateData() && doDataExchange(true))
        {
            returnValue = RETURN_OK;
            dispose();
        }
    }

    private void cancel()
    {
        returnValue = RETURN_CANCEL;
        dispose();
    }
}
