package com.ralnoro.dpro.smcclient;

import javax.swing.table.DefaultTableModel;

//Table model whose cells can never be edited.
class SMCClientTableModel extends DefaultTableModel

    {
    private static final long serialVersionUID = 1;

    public SMCClientTableModel()
    {
    }
    
    /**
     * Every cell is read-only, so property tables cannot be edited in place.
     */
    public boolean isCellEditable(int row, int col)
    {
        //always return false
        return false;
    }

}
