package com.ralnoro.dpro.service.standard;

import com.ralnoro.dpro.common.ContainerContext;
import com.ralnoro.dpro.common.DProUtil;
import com.ralnoro.dpro.common.FileList;
import com.ralnoro.dpro.common.FileListImpl;
import com.ralnoro.dpro.common.InvalidProviderNameException;
import com.ralnoro.dpro.common.SerializableHashMap;
import com.ralnoro.dpro.common.SerializableMap;
import com.ralnoro.dpro.common.ServiceFailedException;
import com.ralnoro.dpro.provider.CreateContainerContextParms;
import com.ralnoro.dpro.provider.CreateContainerContextParmsImpl;
import com.ralnoro.dpro.provider.Provider;
import com.ralnoro.dpro.provider.ProviderFactory;
import com.ralnoro.dpro.provider.ServiceRequestParms;
import com.ralnoro.dpro.provider.ServiceRequestParmsImpl;
import com.ralnoro.dpro.provider.UpdatesRequestError;
import com.ralnoro.dpro.provider.UpdatesRequestParms;
import com.ralnoro.dpro.provider.UpdatesRequestParmsImpl;
import com.ralnoro.dpro.service.AbstractInternalService;
import com.ralnoro.dpro.service.ServiceInfo;
import com.ralnoro.dpro.service.ServiceParmsImpl;
import com.ralnoro.dpro.service.ServiceResults;
import com.ralnoro.dpro.service.ServiceResultsImpl;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.rmi.RemoteException;
import java.text.MessageFormat;
import java.util.ResourceBundle;
import java.util.logging.Logger;

/**
 * The internal "Update" service, which tells an instance to install updates.<p>
 *
 * This service contains 6 parameters; server, restart, doUpdates, clean, _updateFiles, and
 * maxPingAttempts. The <tt>server</tt>, <tt>restart</tt>, <tt>clean</tt>
 * and <tt>maxPingAttempts</tt>
 * parameters are basically 1-to-1 mappings to parameters in {@link
 * com.ralnoro.dpro.provider.UpdatesRequestParms}.<p>
 *
 * The <tt>server</tt> parameter specifies the server to update.<p>
 *
 * The <tt>_updateFiles</tt> parameter is a FileList of the local update
 * files.  When <tt>doUpdates</tt> is true, these files are zipped up
 * (under an <tt>updates/</tt> prefix, together with an
 * <tt>UpdateApplyOrder.txt</tt> listing them), the zip is moved into a
 * container context created on the remote instance, and that container
 * context is passed to {@link
 * com.ralnoro.dpro.provider.UpdatesRequestParms#setUpdateContainerContext(ContainerContext)}.<p>
 *
 * An optional parameter to this service is <tt>doUpdates</tt>. If set to true,
 * the _updateFiles will be exported to the remote instance and the request
 * to install updates will be sent to the remote instance.  If not set to true,
 * the client will just send the request to install the updates.<p>
 *
 * An optional parameter to this service is <tt>clean</tt>.  If set to
 * true, the Provider is asked to remove the old install when updating.<p>
 */
public class Update extends AbstractInternalService {
  /** The name of this internal service, "Update". */
  public static final String SERVICE_NAME = "Update";
  
  /**
   * Parameter to this service: <tt>clean</tt>, a boolean of whether or
   * not to delete the server's install before updating it. Default is
   * true.
   */
  public static final String PARAM_CLEAN_UPDATES = "clean";
  
  /**
   * Parameter to this service: <tt>doUpdates</tt>, a boolean of whether or
   * not to send the update files.  If false, this service will just notify
   * the remote instance to apply the updates.  Default is false.
   */
  public static final String PARAM_DO_UPDATES = "doUpdates";
  
  /**
   * Parameter to this service: <tt>maxPingAttempts</tt>, the maximum number of times
   * to ping the remote server after the installation in order to verify
   * that it has come back up.  Must be a positive integer.  Default is 3.
   */
  public static final String PARAM_MAX_PING_ATTEMPTS = "maxPingAttempts";
  
  /**
   * Parameter to this service: <tt>restart</tt>, a boolean of whether
   * or not to restart the server after the update has been
   * applied.  Default is false.
   */
  public static final String PARAM_RESTART = "restart";
  
  /**
   * Parameter to this service: <tt>server</tt>, who to tell to update,
   * specified as a String provider name.
   */
  public static final String PARAM_SERVER = "server";
  
  /**
   * Parameter to this service: <tt>_updateFiles</tt>, a FileList of where the updates reside.
   */
  public static final String PARAM_UPDATE_FILES = "_updateFiles";
  
  /*
   *  Note: The update files are passed as a 'FileList' instead of Container/containerPath because raw
   *  string paths/names do not work properly across OS's (File.separatorChar).
   *  The FileList can specify all the different update files with their local paths,
   *  and they are placed in a corresponding 'updates' directory within DPRO_Updates.zip.
   */

  /** Debug flag to turn on/off debugging output (default is false). */
  private static final String PROPERTY_DEBUG = "com.ralnoro.dpro.service.standard.Update.debug";

  /** The message catalog name for this class. */
  private static final String MSG = "com.ralnoro.dpro.service.standard.Update";

  /** Default constructor. */
  public Update() {
    super(SERVICE_NAME);
  }
  
  
  /**
   * Prints out a debug string if the <tt>com.ralnoro.dpro.service.standard.Update.debug</tt>
   * system property is set to true.
   *
   * @param text Debug text to print.
   */
  private void debugPrint(String text) {
    if (Boolean.getBoolean(PROPERTY_DEBUG)) {
      System.err.println("[DEBUG Update]: " + text);
    }
  }
  
  
  protected ResourceBundle getErrorBundle() {
    return ResourceBundle.getBundle(MSG);
  }
  
  
  /**
   * Actually runs the service.
   *
   * @param container The container context assigned to this service.
   * @param logger The logger, for printing the log for this service.
   *
   * @return The ServiceResults for this run of the service.
   */
  protected ServiceResults runServiceImpl(ContainerContext container, Logger logger)
          throws ServiceFailedException {
    debugPrint("runServiceImpl: Entering");
    String providerName = (String)getParameter(PARAM_SERVER);
    // default to '3' ping attempts
    String pingAttemptsStr = (String)getParameter(PARAM_MAX_PING_ATTEMPTS);
    boolean restart = getBooleanParameter(PARAM_RESTART, false);
    boolean doUpdates = getBooleanParameter(PARAM_DO_UPDATES, false);
    // clean defaults to true, while restart and doUpdates default to false.
    boolean cleanUpdates = getBooleanParameter(PARAM_CLEAN_UPDATES, true);
    FileList updateFiles = (FileList)getParameter(PARAM_UPDATE_FILES);
    
    // Stays 3 when the parameter is absent. A value that is present but invalid fails the service
    // and is never replaced by the default.
    int maxPingAttempts = 3; // start at the default
    if (pingAttemptsStr != null) {
      try {
        maxPingAttempts = Integer.parseInt(pingAttemptsStr);
        // Zero and negative counts go through the same catch as unparsable text, so every bad
        // value reports the same InvalidPingAttempt message with the raw string.
        if (maxPingAttempts <= 0) {
          throw new NumberFormatException();
        }
      } catch (NumberFormatException nfe) {
        ResourceBundle msg = getErrorBundle();
        String desc = msg.getString("Error.InvalidPingAttempt.fmt.txt");
        desc = MessageFormat.format(desc, getName(), pingAttemptsStr);
        throw new ServiceFailedException(desc, nfe);
      }
    }

    // The guard skips the file-listing loop entirely when debugging is off.
    if (Boolean.getBoolean(PROPERTY_DEBUG)) {
      debugPrint("... server: " + providerName);
      debugPrint("... ping attempts: " + pingAttemptsStr);
      debugPrint("... restart: " + restart);
      debugPrint("... doUpdates: " + doUpdates);
      debugPrint("... clean: " + cleanUpdates);
      debugPrint("... files:");
      if (updateFiles == null) {
        debugPrint("... ... null");
      } else {
        for (int i = 0; i < updateFiles.getSize(); i++) {
          debugPrint("... ... " + (i+1) + ". " + updateFiles.get(i));
        }
      }
    }

    boolean installRequested = false;
    try {
      Provider p = ProviderFactory.getProvider(providerName);
      
      // Always send our exact version when talking to this instance
      String dproVersion = DProUtil.getLocalDPROVersion();
      
      // First, create 'DPRO_Updates.zip' locally using the Zip Service,
      //  then move it into a container on the remote Provider.
      ContainerContext updatesCC = null;
      if (doUpdates) {        
        // A FileList with the same root, provider and ID as updateFiles that holds only
        // UpdateApplyOrder.txt, so the order file can be zipped without the "updates/" prefix.
        FileListImpl flTemp = new FileListImpl(updateFiles.getRoot(), updateFiles.getProvider(), updateFiles.getID());
        flTemp.add("UpdateApplyOrder.txt");
        
        String updatesPrefix = "updates/";
        try {
          debugPrint("... Creating UpdateApplyOrder.txt");
          // Written into this service's container directory, next to where the Zip request writes
          // DPRO_Updates.zip.
          File updateOrderFile = new File(container.getDirectory(), "UpdateApplyOrder.txt");
          PrintWriter w = null;
          w = new PrintWriter(new BufferedWriter(new OutputStreamWriter(new FileOutputStream(updateOrderFile), "UTF-8")));
          
          for (int i = 0; i < updateFiles.getSize(); i++) {
            // Each line is the "updates/" prefix plus the FileList entry, so the names match the
            // zip entries made with the same prefix. For example, the entry "lib/a.jar" is listed
            // as "updates/lib/a.jar", and the lines keep the FileList order.
            w.println(updatesPrefix + updateFiles.get(i));
          }
          w.close();
        } catch (IOException ioe) {
          ResourceBundle msg = getErrorBundle();
          String desc = msg.getString("Error.WritingUpdateOrderFile.fmt.txt");
          String temp = ioe.getMessage();
          // Some IOExceptions have no message, so toString() keeps the report from showing "null".
          if (temp == null) {
            temp = ioe.toString();
          }
          desc = MessageFormat.format(desc, temp);
          throw new ServiceFailedException(desc, ioe);
        }

        debugPrint("... Creating DPRO_Updates.zip");
        Provider localP = ProviderFactory.getProvider(null);
        ServiceRequestParms parms = new ServiceRequestParmsImpl();
        parms.setClientDPROVersion(dproVersion);
        parms.setContainerContext(container);
        parms.setFailIfFailure(true);
        parms.setFailIfTimeout(true);
        parms.setReturnServiceResults(false);
        parms.setServiceName("Zip");
        
        SerializableMap sm = new SerializableHashMap();
        sm.put("destFile", "DPRO_Updates.zip");
        // The two arrays are parallel. Index 0 (the order file) has a null prefix and goes at the
        // top of the zip. Index 1 (the update files) goes under "updates/".
        sm.put("_fileLists", new FileList[] { flTemp, updateFiles });
        sm.put("_fileListPrefixes", new String[] { null, updatesPrefix });
        ServiceParmsImpl sp = new ServiceParmsImpl();
        sp.params = sm;
        parms.setServiceParameters(sp);
        
        parms.setTimeout(-1L);
        localP.serviceRequest(parms);
        
        // Now, create a temporary container on the remote system to move the zip into.
        debugPrint("... Creating container on remote Provider");
        CreateContainerContextParms cccp = new CreateContainerContextParmsImpl();
        cccp.setClientDPROVersion(dproVersion);
        cccp.setContractID("_updatesTemp");
        cccp.setContractSessionID(0L);
        cccp.setDirectory(null);
        updatesCC = p.createContainerContext(cccp);

        // Move the zip to the remote container.
        debugPrint("... Moving DPRO_Updates.zip to container on remote Provider");
        parms = new ServiceRequestParmsImpl();
        parms.setClientDPROVersion(dproVersion);
        // The source is this service's own container, where the Zip request above wrote
        // DPRO_Updates.zip.
        parms.setContainerContext(container);
        parms.setFailIfFailure(true);
        parms.setFailIfTimeout(true);
        parms.setReturnServiceResults(false);
        parms.setServiceName("Copy");
        sm = new SerializableHashMap();
        sm.put("fromFile", "DPRO_Updates.zip");
        sm.put("toDir", ".");
        sm.put("toContainer", updatesCC);
        // Move, not copy, so DPRO_Updates.zip leaves the local container once it is in the remote
        // one. Parameter values are passed as strings.
        sm.put("move", "true");
        sm.put("failIfFilesDontExist", "true");
        sm.put("ignorePaths", "false");
        sp = new ServiceParmsImpl();
        sp.params = sm;
        parms.setServiceParameters(sp);
        parms.setTimeout(-1L);
        localP.serviceRequest(parms);
      }
      
      // Now do the "p.installUpdates()" to restart the instance and update.
      UpdatesRequestParms urp = new UpdatesRequestParmsImpl(dproVersion);
      urp.setMaxPingAttempts(maxPingAttempts);
      urp.setRemoveOldInstallWhenUpdating(cleanUpdates);
      urp.setRestartServer(restart);
      // Null when doUpdates is false, so the remote instance is asked to apply updates without
      // being sent a container.
      urp.setUpdateContainerContext(updatesCC);

      debugPrint("... Sending Provider a \"install updates\" request");
      debugPrint("... Data: " + urp.toString());
      // Set just before the call so the RemoteException handler can tell the two cases apart. An
      // exception before this point means the request was never sent and the service fails. An
      // exception after it means the instance went down during the install, which is treated as
      // success.
      installRequested = true;
      UpdatesRequestError urr = p.installUpdates(urp);
      
      if (urr != null) {
        debugPrint("... Error occurred installing updates!");
        String desc = null;
        ResourceBundle msg = getErrorBundle();
        String key;
        
        // Reasons 0 and 1 have their own messages. Any other value is reported with the Provider's
        // unknown-error description.
        switch (urr.getUpdatesNotInstalledReason()) {
          // already shutting down
          case 0:
            key = "Error.AlreadyShuttingDown.fmt.txt";
            desc = DProUtil.formatString(msg, key, getName(), providerName);
            break;

          // shutdown disabled
          case 1:
            key = "Error.ShutdownDisabled.fmt.txt";
            desc = DProUtil.formatString(msg, key, getName(), providerName);
            break;
        
          // (else) unknown error
          default:
          {
            key = "Error.Unknown.fmt.txt";
            desc = DProUtil.formatString(msg,  key, getName(), providerName, urr.getUnknownErrorDesc());
            break;
          }
        }

        debugPrint("... ... Description: " + desc);
        throw new ServiceFailedException(desc);
      } else {
        // A null result means the install request was accepted. The service then returns normal
        // results.
        debugPrint("... ... (!) p.installUpdates() returned null!");
      }
    } catch (InvalidProviderNameException ipne) {
      // Raised by getProvider for the remote server name. The message includes that name.
      String desc = getErrorBundle().getString("Error.InvalidProviderName.fmt.txt");
      desc = MessageFormat.format(desc, getName(), providerName);
      throw new ServiceFailedException(desc, ipne);
    } catch (RemoteException re) {
      // If the remote machine went down in the middle of this installUpdates, we will end up here.
      // That would state that the machine was brought down.
      debugPrint("... Remote exception (should be stating server went down)");
      debugPrint("... ... " + re.getMessage());
      // Only reached when installUpdates was never called. Once it has been called, the exception
      // is swallowed and the method falls through to return normal results.
      if (!installRequested) {
        String desc = DProUtil.formatString(getErrorBundle(), "Error.Unknown.fmt.txt", getName(), providerName, re.toString());
        throw new ServiceFailedException(desc, re);
      }
    }

    debugPrint("runServiceImpl: Exiting");
    // The results carry no output files or text.
    ServiceInfo info = createServiceInfo();
    ServiceResultsImpl res = new ServiceResultsImpl(info, container);
    return res;
  }
}
