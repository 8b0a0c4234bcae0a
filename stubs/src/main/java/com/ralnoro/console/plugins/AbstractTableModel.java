// Stand-in for the vendor's management console plug-in host API (not available from any registry):
// the base of the plug-in's list views.
package com.ralnoro.console.plugins;

/**
 * A list view built on Swing's AbstractTableModel.
 */
public abstract class AbstractTableModel extends javax.swing.table.AbstractTableModel
    implements TableModelInterface
{
    private static final long serialVersionUID = 1L;
}
