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
 * The DPRO <b>Update</b> service informs the targeted Provider that
 * update information is available and asks it to install the updates
 * and/or restart itself.
 *
 * <p>
 * Notes: This implementation makes use of the Zip and Copy standard
 *        services. The update files are zipped up locally into
 *        "DPRO_Updates.zip", which is then moved into a temporary container
 *        on the targeted Provider.
 *
 *
 * This DPRO service defines and supports the following parameters:
 * <dl>
 *  <dt>_updateFiles (FileList parm)</dt>
 *   <dd>The list of files to be used for updating the Provider. These are
 *     only used (and required) when 'doUpdates' is <i>true</i>.</dd>
 *  <dt>clean</dt>
 *   <dd>True, the default, asks the Provider to remove the old install
 *     when updating.</dd>
 *  <dt>doUpdates</dt>
 *   <dd>True means that the '_updateFiles' parameter are to be transmitted to
 *     the server for later updating. False means that we don't have any update
 *     files, and we're just requesting that the server attempt a restart
 *     (if this parm is specified) soon.</dd>
 *  <dt>maxPingAttempts</dt>
 *   <dd>The maximum number of times that we try to detect when the
 *     Provider is restarted (to confirm that an update has been made).
 *   The default value is 3.</dd>
 *  <dt>restart</dt>
 *   <dd>True means that we know we don't need to do anything with the
 *     Provider except shut it down and restart it. The default is false.</dd>
 *  <dt>server *</dt>
 *   <dd>The name of the DPRO Provider.</dd>
 * </dl>
 *
 */
public class Update extends AbstractInternalService {
	
  /**
   * The maximum number of times that we ping the server hoping for
   * it to restart itself after an update procedure is requested.
   * The default value is 3.
   */
  static public final String PARAM_MAX_PING_ATTEMPTS = "maxPingAttempts";

  /**
   * True means that we know we don't need to do anything with the
   * Provider except shut it down and restart it. The default is false.
   */
  static public final String PARAM_RESTART = "restart";

  static public final String SERVICE_NAME = "Update";

  static public final String PARAM_SERVER = "server";

  static public final String PARAM_UPDATE_FILES = "_updateFiles";

  /**
   * Tell the provider to remove the old install whenever an update is
   * performed. The default is true.
   */
  public static final String PARAM_CLEAN_UPDATES = "clean";

  /**
   * Must be set to 'true' for the updating (including downloading) to be
   * done. Otherwise it is assumed that we don't have anything to update
   * with and so we are just asking the server to attempt a restart.
   */
  public static final String PARAM_DO_UPDATES = "doUpdates";

  private static final String PROPERTY_DEBUG =
                             "com.ralnoro.dpro.service.standard.Update.debug";

  private static final String MSG =
                             "com.ralnoro.dpro.service.standard.Update";


  public Update() {
    super(SERVICE_NAME);

  }

  private void debugPrint(String text) {
    if (Boolean.getBoolean(PROPERTY_DEBUG)) {
      System.err.println("[DEBUG Update]: " + text);
    }
  }

  protected ResourceBundle getErrorBundle() {
    return ResourceBundle.getBundle(MSG);
  }

  /**
   * Order matters. First the ping count is validated. With doUpdates, UpdateApplyOrder.txt is
   * written into the local container and zipped with the update files into DPRO_Updates.zip by the
   * local Zip service. The zip is then moved into a new container on the target Provider. Last,
   * installUpdates is sent.
   */
  protected ServiceResults runServiceImpl(ContainerContext container,
    Logger logger) throws ServiceFailedException {
    debugPrint("runServiceImpl: Entering");
    String providerName = (String)getParameter(PARAM_SERVER);
    String pingAttemptsStr = (String)getParameter(PARAM_MAX_PING_ATTEMPTS);
    boolean restart = getBooleanParameter(PARAM_RESTART, false);
    boolean doUpdates = getBooleanParameter(PARAM_DO_UPDATES, false);
    boolean cleanUpdates = getBooleanParameter(PARAM_CLEAN_UPDATES, true);
    FileList updateFiles = (FileList)getParameter(PARAM_UPDATE_FILES);
    // The value must parse as a positive integer. Zero, negative or non-numeric strings all fail
    // with the same message.
    int maxPingAttempts = 3;
    if (pingAttemptsStr != null) {
      try {
        maxPingAttempts = Integer.parseInt(pingAttemptsStr);
        if (maxPingAttempts <= 0) {
          // Routing non-positive values through the NumberFormatException handler gives them the
          // same error as unparsable text.
          throw new NumberFormatException();
        }
      } catch (NumberFormatException nfe) {
        ResourceBundle msg = getErrorBundle();
        String desc = msg.getString("Error.InvalidPingAttempt.fmt.txt");
        desc = MessageFormat.format(desc, getName(), pingAttemptsStr);
        throw new ServiceFailedException(desc, nfe);
      }
    }
    // Only do this little bit of work if we have to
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
    // Marks whether installUpdates has been sent. A RemoteException before that point fails the
    // service, while one after it is taken as the Provider going down.
    boolean installRequested = false;
    try {
      Provider p = ProviderFactory.getProvider(providerName);
      String dproVersion = DProUtil.getLocalDPROVersion();
      ContainerContext updatesCC = null;
      // Without doUpdates, updatesCC stays null and only the restart, clean and ping settings
      // reach the Provider. updateFiles is read only in this branch.
      if (doUpdates) {
        // Lists only UpdateApplyOrder.txt and takes its root, provider and ID from updateFiles. It
        // is zipped with no prefix, so the order file sits at the top of the zip.
        FileListImpl flTemp =
          new FileListImpl(updateFiles.getRoot(), updateFiles.getProvider(),
                           updateFiles.getID());
        flTemp.add("UpdateApplyOrder.txt");
        // This prefix must match the one given to Zip for updateFiles, so each line of the order
        // file names a real path in the zip. For example, "lib/a.jar" is written as
        // "updates/lib/a.jar".
        String updatesPrefix = "updates/";
         // Need to create "UpdateApplyOrder.txt" string list in the blob
        try {
          debugPrint("... Creating UpdateApplyOrder.txt");
          File updateOrderFile = new File(container.getDirectory(),
                                          "UpdateApplyOrder.txt");
          // UTF-8 is set explicitly so the file does not depend on the platform's default
          // encoding. Lines follow updateFiles order, which becomes the apply order.
          PrintWriter w =
            new PrintWriter(
                new BufferedWriter(
                  new OutputStreamWriter(
                    new FileOutputStream(updateOrderFile), "UTF-8")));
          for (int i = 0; i < updateFiles.getSize(); i++) {
            w.println(updatesPrefix + updateFiles.get(i));
          }
          w.close();
        } catch (IOException ioe) {
          ResourceBundle msg = getErrorBundle();
          String desc = msg.getString("Error.WritingUpdateOrderFile.fmt.txt");
          String temp = ioe.getMessage();
          if (temp == null) {
            temp = ioe.toString();
          }
          desc = MessageFormat.format(desc, temp);
          throw new ServiceFailedException(desc, ioe);
        }
        // Create our zip file
        debugPrint("... Creating DPRO_Updates.zip");
        Provider localP = ProviderFactory.getProvider(null);
        ServiceRequestParms parms = new ServiceRequestParmsImpl();
        parms.setClientDPROVersion(dproVersion);
        // Zip runs in the container where the order file was just written, and Copy later reads
        // DPRO_Updates.zip from the same container.
        parms.setContainerContext(container);
        parms.setFailIfFailure(true);
        parms.setFailIfTimeout(true);
        parms.setReturnServiceResults(false);
        parms.setServiceName("Zip");
        SerializableMap sm = new SerializableHashMap();
        sm.put("destFile","DPRO_Updates.zip");
        // Parallel arrays: index 0 is flTemp with no prefix, index 1 is updateFiles under
        // "updates/".
        sm.put("_fileLists", new FileList[] { flTemp, updateFiles});
        sm.put("_fileListPrefixes", new String[] { null, updatesPrefix});
        ServiceParmsImpl sp = new ServiceParmsImpl();
        sp.params = sm;
        parms.setServiceParameters(sp);
        parms.setTimeout(-1L);
        localP.serviceRequest(parms);
        // We have zip file written
        // First create a temp dir on remote server
        debugPrint("... Creating container on remote Provider");
        CreateContainerContextParms cccp = new CreateContainerContextParmsImpl();
        cccp.setClientDPROVersion(dproVersion);
        cccp.setContractID("_updatesTemp");
        cccp.setContractSessionID(0L);
        cccp.setDirectory(null);
        // The container is created on the target Provider p, not locally; it is what Copy moves
        // the zip into and what installUpdates is pointed at.
        updatesCC = p.createContainerContext(cccp);
        // Move zip file into temp dir on remote server
        debugPrint("... Moving DPRO_Updates.zip to container on remote Provider");
        parms = new ServiceRequestParmsImpl();
        parms.setClientDPROVersion(dproVersion);
        parms.setContainerContext(container);
        parms.setFailIfFailure(true);
        parms.setFailIfTimeout(true);
        parms.setReturnServiceResults(false);
        parms.setServiceName("Copy");
        sm = new SerializableHashMap();
        sm.put("fromFile","DPRO_Updates.zip");
        sm.put("toDir",".");
        sm.put("toContainer",updatesCC);
        // Parameter values are passed as strings. With move set, the zip does not stay in the
        // local container.
        sm.put("move","true");
        sm.put("failIfFilesDontExist","true");
        sm.put("ignorePaths","false");
        sp = new ServiceParmsImpl();
        sp.params = sm;
        parms.setServiceParameters(sp);
        parms.setTimeout(-1L);
        localP.serviceRequest(parms);
      }
      // Setup our parms for sending to the Provider
      UpdatesRequestParms urp = new UpdatesRequestParmsImpl(dproVersion);
      urp.setMaxPingAttempts(maxPingAttempts);
      urp.setRemoveOldInstallWhenUpdating(cleanUpdates);
      urp.setRestartServer(restart);
      urp.setUpdateContainerContext(updatesCC);
      debugPrint("... Sending Provider a \"install updates\" request");
      debugPrint("... Data: " + urp.toString());
      // Set just before the call so that a RemoteException raised by installUpdates itself counts
      // as success.
      installRequested = true;
      UpdatesRequestError urr = p.installUpdates(urp);
      // A null result means the request was accepted. Reason 0 and reason 1 have their own
      // messages, and any other reason includes the Provider's own description.
      if (urr != null) {
        debugPrint("... Error occurred installing updates!");
        String desc = null;
        ResourceBundle msg = getErrorBundle();
        String key;
        switch (urr.getUpdatesNotInstalledReason()) {
          case 0:
            key = "Error.AlreadyShuttingDown.fmt.txt";
            desc = DProUtil.formatString(msg,key,getName(),providerName);
            break;
          case 1:
            key = "Error.ShutdownDisabled.fmt.txt";
            desc = DProUtil.formatString(msg,key,getName(),providerName);
            break;
          default:
            key = "Error.Unknown.fmt.txt";
            desc = DProUtil.formatString(msg,key,getName(),providerName,
                                         urr.getUnknownErrorDesc());
        }
        debugPrint("... ... Description: " + desc);
        throw new ServiceFailedException(desc);
      } else {
        debugPrint("... ... (!) p.installUpdates() returned null!");
      }
    }
    catch (InvalidProviderNameException ipne) {
      String desc = getErrorBundle().getString("Error.InvalidProviderName.fmt.txt");
      desc = MessageFormat.format(desc, getName(), providerName);
      throw new ServiceFailedException(desc, ipne);
    } catch (RemoteException re) {
      // Failures while creating the remote container, copying, or reaching the Provider all end up
      // here and fail the service.
      if (!installRequested) {
        String temp = re.getMessage();
        if (temp == null) {
          temp = re.toString();
        }
        String desc = DProUtil.formatString(getErrorBundle(),
                                            "Error.Unknown.fmt.txt",
                                            getName(), providerName, temp);
        throw new ServiceFailedException(desc, re);
      }
      // The Provider may go down while handling the request; this is
      // treated as a success case
      debugPrint("... Remote exception (should be stating server went down)");
      debugPrint("... ... " + re.getMessage());
    }
    debugPrint("runServiceImpl: Exiting");
    ServiceInfo info = createServiceInfo();
    ServiceResultsImpl res = new ServiceResultsImpl(info,container);
    return res;
  }

}
