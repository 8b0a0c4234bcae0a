package com.ralnoro.dpro.smcclient;

import com.ralnoro.dpro.contract.messages.CreateReportMessage;
import com.ralnoro.dpro.dummyclient.DummyClient;
import com.ralnoro.dpro.reporting.ReportInfo;

import java.io.IOException;
import java.util.logging.Logger;

/*
 * DummyClient used by the SMC plugin; after a report is created it also
 * writes the extra display information the plugin needs.
 */

class SMCPluginDummyClient extends DummyClient
{

    public SMCPluginDummyClient(
        MainResultsNode delegate,
        Logger logger,
        String appDataSubdir,
        String dproClientInstallDir)      
    {
        super(
             delegate, 
             logger,
             appDataSubdir,
             dproClientInstallDir);

    }
    
    /**
     * The base handling runs first. The extra display file is written only after it returns a
     * ReportInfo, so an IOException from super means no extra file is written.
     */
    protected ReportInfo handleMessageCreateReport(
        CreateReportMessage crm)
        throws IOException
    {

        ReportInfo info = super.handleMessageCreateReport(crm);

        // The cast relies on the delegate being the MainResultsNode passed to the constructor.
        MainResultsNode delegate = (MainResultsNode) this.getDelegate();

        delegate.createSASMCPluginExtraDisplayInfoFile(crm, info);

        return info;
    }
}
