package com.ralnoro.dpro.contract.parser;

import com.ralnoro.dpro.common.DProUtil;
import com.ralnoro.dpro.common.InvalidContractException;
import com.ralnoro.dpro.common.NodeHandlerException;
import com.ralnoro.dpro.contract.ContractInfo;
import com.ralnoro.dpro.controller.ContractSession;
import com.ralnoro.dpro.provider.Provider;
import com.ralnoro.dpro.provider.ProviderFactory;
import com.ralnoro.dpro.provider.ProviderInfo;
import com.ralnoro.dpro.service.ServiceInfo;

import java.io.File;
import java.io.IOException;
import java.rmi.RemoteException;
import java.text.MessageFormat;
import java.util.Iterator;
import java.util.List;
import java.util.ResourceBundle;

import org.jdom.Element;

/**
 * The {@code getServerInfo} node handler.
 * 
 * <p>This handles the &lt;getServerInfo&gt; node. It gets information about a server.</p>
 * 
 * <p>This node has the following attributes:
 * <br><dl>
 * <dt> server </dt> <dd> Provider name </dd>
 * <dt> failIfServerUnavailable </dt> <dd> Fail and abort the contract if the server is unavailable (default: false) </dd>
 * </dl></br>
 * This node has the following attribute parameter items:
 * <br><dl>
 * <dt> property </dt> <dd> Gets the specified provider property.  See below for a list of properties. </dd>
 * </dl></br></p>
 * 
 * <p>The server properties are as follows:
 * <br>
 * <table border=1>
 * <tr>
 * <td><b>Property</b></td> <td><b>Value</b></td> <td><b>Description</b></td>
 * </tr>
 * <tr>
 * <td>available</td> <td>true|false</td> <td>Provider availability (true if provider available, false otherwise)</td>
 * </tr>
 * <tr>
 * <td>buildVersion</td> <td>string</td> <td>Build version of server  (or ServerUnavailable or UnknownProperty)</td>
 * </tr>
 * <tr>
 * <td>dproVersion</td> <td>string</td> <td>DPRO version of server  (or ServerUnavailable or UnknownProperty)</td>
 * </tr>
 * <tr>
 * <td>externalServices</td> <td>string</td> <td>Semicolon-separated list of external services provided by the server (or ServerUnavailable or UnknownProperty)</td>
 * </tr>
 * <tr>
 * <td>fileEncoding</td> <td>string</td> <td>Default file encoding of server  (or ServerUnavailable or UnknownProperty)</td>
 * </tr>
 * <tr>
 * <td>fileSeparator</td> <td>string</td> <td>File separator path of server  (or ServerUnavailable or UnknownProperty)</td>
 * </tr>
 * <tr>
 * <td>hostIPAddress</td> <td>string</td> <td>Host IP address of server  (or ServerUnavailable or UnknownProperty)</td>
 * </tr>
 * <tr>
 * <td>hostName</td> <td>string</td> <td>Host name of server  (or ServerUnavailable or UnknownProperty)</td>
 * </tr>
 * <tr>
 * <td>internalServices</td> <td>string</td> <td>Semicolon-separated list of internal services provided by the server (or ServerUnavailable or UnknownProperty)</td>
 * </tr>
 * <tr>
 * <td>osArchitecture</td> <td>string</td> <td>Operating system architecture of server  (or ServerUnavailable or UnknownProperty)</td>
 * </tr>
 * <tr>
 * <td>osName</td> <td>string</td> <td>Operating system name of server  (or ServerUnavailable or UnknownProperty)</td>
 * </tr>
 * <tr>
 * <td>osVersion</td> <td>string</td> <td>Operating system version of server  (or ServerUnavailable or UnknownProperty)</td>
 * </tr>
 * <tr>
 * <td>pathSeparator</td> <td>string</td> <td>Path separator of server  (or ServerUnavailable or UnknownProperty)</td>
 * </tr>
 * <tr>
 * <td>port</td> <td>int</td> <td>Port of server  (or ServerUnavailable or UnknownProperty)</td>
 * </tr>
 * <tr>
 * <td><i>property:name</i></td> <td>string</td> <td>Value of the server's <i>name</i> property (or ServerUnavailable or UnknownProperty)</td>
 * </tr>
 * <tr>
 * <td>services</td> <td>string</td> <td>Semicolon-separated list of services (or ServerUnavailable or UnknownProperty) </td>
 * </tr>
 * <tr>
 * <td>storedContracts</td><td>string</td><td>Semicolon-separated list of stored contracts (or ServerUnavailable or UnknownProperty)</td>
 * </tr>
 * <tr>
 * <td>supportsChecksum:<i>type</i></td><td>true|false</td><td>True if server support <i>type</i> checksums, false otherwise</td>
 * </tr>
 * <tr>
 * <td>supportsEncoding:<i>encoding</i></td><td>true|false</td><td>True if server supports file encoding of <i>encoding</i>, false otherwise</td>
 * </tr>
 * <tr>
 * <td>upTime</td><td>long</td><td>How long the server has been up</td>
 * </tr>
 * </table>
 * </p>
 */
public class GetServerInfoNodeHandler implements ContractNodeHandler {

  /**
   * The &lt;getServerInfo&gt; XML element.
   */
  public static final String HANDLED_NODE_TYPE = "getServerInfo";

  /**
   * The error value if the server is unavailable.
   */
  public static final String UNAVAILABLE = "ServerUnavailable";

  /**
   * The error value if the property requested is unknown.
   */
  public static final String UNKNOWN_PROPERTY = "UnknownProperty";

  /**
   * The property <i>available</i>, true if the provider is available, false otherwise.
   */
  public static final String PROPERTY_AVAILABLE = "available";

  /**
   * The property <i>buildVersion</i>, the server's build version.
   */
  public static final String PROPERTY_BUILD_VERSION = "buildVersion";

  /**
   * The property <i>dproVersion</i>, the server's DPRO version.
   */
  public static final String PROPERTY_DPRO_VERSION = "dproVersion";

  /**
   * The property <i>externalServices</i>, the server's external services.
   */
  public static final String PROPERTY_EXTERNAL_SERVICES = "externalServices";

  /**
   * The property <i>fileEncoding</i>, the server's default file encoding.
   */
  public static final String PROPERTY_FILE_ENCODING = "fileEncoding";

  /**
   * The property <i>fileSeparator</i>, the server's file separator.
   */
  public static final String PROPERTY_FILE_SEPARATOR = "fileSeparator";

  /**
   * The property <i>hostIPAddress</i>, the server's host's IP address.
   */
  public static final String PROPERTY_HOST_IP = "hostIPAddress";

  /**
   * The property <i>hostName</i>, the server's host's name.
   */
  public static final String PROPERTY_HOST_NAME = "hostName";

  /**
   * The property <i>internalServices</i>, the server's internal services.
   */
  public static final String PROPERTY_INTERNAL_SERVICES = "internalServices";

  /**
   * The property <i>osArchitecture</i>, the server's OS architecture.
   */
  public static final String PROPERTY_OS_ARCH = "osArchitecture";

  /**
   * The property <i>osName</i>, the server's OS name.
   */
  public static final String PROPERTY_OS_NAME = "osName";

  /**
   * The property <i>osVersion</i>, the server's OS version.
   */
  public static final String PROPERTY_OS_VERSION = "osVersion";

  /**
   * The property <i>pathSeparator</i>, the server's path separator.
   */
  public static final String PROPERTY_PATH_SEPARATOR = "pathSeparator";

  /**
   * The property <i>port</i>, the server's port.
   */
  public static final String PROPERTY_PORT = "port";

  /**
   * The property prefix <i>property</i>. The property name should follow the prefix after a colon.
   */
  public static final String PROPERTY_PROPERTY_PREFIX = "property:";

  /**
   * The property <i>services</i>, the server's services.
   */
  public static final String PROPERTY_SERVICES = "services";

  /**
   * The property <i>storedContracts</i>, the server's stored contracts.
   */
  public static final String PROPERTY_STORED_CONTRACTS = "storedContracts";

  /**
   * The property prefix <i>supportsChecksum</i>. The checksum type should follow the prefix after a colon.
   */
  public static final String PROPERTY_SUPPORTS_CHECKSUM_PREFIX = "supportsChecksum:";

  /**
   * The property prefix <i>supportsEncoding</i>. The encoding should follow the prefix after a colon.
   */
  public static final String PROPERTY_SUPPORTS_ENCODING_PREFIX = "supportsEncoding:";

  /**
   * The property <i>upTime</i>, how long the server has been up.
   */
  public static final String PROPERTY_UPTIME = "upTime";

  /**
   * The &lt;property&gt; XML element.
   */
  private static final String PARAM_PROPERTY = "property";

  /**
   * The <i>failIfServerUnavailable</i> XML attribute.
   */
  private static final String ATTR_FAIL_IF_UNAVAILABLE = "failIfServerUnavailable";

  /**
   * The <i>name</i> XML attribute.
   */
  private static final String ATTR_NAME = "name";

  /**
   * The <i>server</i> XML attribute.
   */
  private static final String ATTR_SERVER = "server";

  /**
   * The <i>variable</i> XML attribute.
   */
  private static final String ATTR_VARIABLE = "variable";

  /**
   * Returns true if any &lt;property&gt; child requests the given property.
   */
  private static final boolean checkForProperty(List children, String prop, ContractSession session) {
    // A null property name never matches, so the scan is skipped and false is returned.
    if (prop == null) {
      return false;
    }
    Iterator i = children.iterator();
    while (i.hasNext()) {
      Element elem = (Element) i.next();
      String elemName = elem.getName();
      if (PARAM_PROPERTY.equals(elemName)) {
        String propName = elem.getAttributeValue(ATTR_NAME);
        // Names are compared after variable substitution, the same way handleNode resolves them,
        // so a property name supplied through a variable still counts.
        propName = session.replaceVariables(propName);
        if (prop.equals(propName)) {
          return true;
        }
      }
    }
    return false;
  }

  /**
   * Creates an instance of the handler.
   *
   */
  public GetServerInfoNodeHandler() {
  }

  /* (non-Javadoc)
   * @see com.ralnoro.dpro.contract.parser.ContractNodeHandler#handleNode(org.jdom.Element, com.ralnoro.dpro.contract.parser.ContractRunner, com.ralnoro.dpro.controller.ContractSession, java.io.File)
   */
  public NodeHandlerResults handleNode(Element node, ContractRunner runner, ContractSession session, File contract) throws IOException, RemoteException,
      InvalidContractException, NodeHandlerException {

    // The children are read once. They are first scanned to decide what the ProviderInfo must
    // fetch, then walked again to set variables.
    List children = node.getChildren();

    // Get the server
    String origServer = node.getAttributeValue(ATTR_SERVER);
    // The substituted server name is used for the ProviderInfo, for the lazy getProvider calls
    // below and in the unavailable error message.
    String server = session.replaceVariables(origServer);

    // Get the fail if server unavailable flag
    boolean failIfUnavailable = false;
    // If the attribute is absent, failing stays false. The original unsubstituted text goes to
    // ensureBoolean alongside the substituted value.
    String orig = node.getAttributeValue(ATTR_FAIL_IF_UNAVAILABLE);
    if (orig != null) {
      String failStr = session.replaceVariables(orig);
      failIfUnavailable = runner.ensureBoolean(failStr, HANDLED_NODE_TYPE, ATTR_FAIL_IF_UNAVAILABLE, orig);
    }

    // Service lists are fetched only when some property child asks for services, externalServices
    // or internalServices. These flags must be known before the ProviderInfo is created. A new
    // property that reads service infos must also be added here, or the list will not have been
    // requested.
    boolean getServiceInfos = checkForProperty(children, PROPERTY_SERVICES, session);
    getServiceInfos |= checkForProperty(children, PROPERTY_EXTERNAL_SERVICES, session);
    getServiceInfos |= checkForProperty(children, PROPERTY_INTERNAL_SERVICES, session);

    // Stored contract infos are requested only when a storedContracts property is present.
    boolean getContractInfos = checkForProperty(children, PROPERTY_STORED_CONTRACTS, session);

    // Create a ProviderInfo and check whether the provider is available
    ProviderInfo providerInfo = ProviderFactory.createProviderInfo(server, getServiceInfos, getContractInfos);
    // Availability is read once. Every property below answers from this single snapshot, even if
    // the server's state changes while the children are processed.
    boolean available = providerInfo.isAvailable();

    // This is created at most once, and only for the property:, supportsChecksum: and
    // supportsEncoding: forms, which need the Provider itself rather than the ProviderInfo.
    Provider p = null;  // Just in case we need a Provider down below

    // Did we get a provider if we needed one?
    if (!available && failIfUnavailable) {
      // An unavailable server aborts the node only when the flag is set. Otherwise processing
      // continues, and every known property except available yields ServerUnavailable.
      ResourceBundle msg = runner.getErrorBundle();
      String desc = msg.getString("Error.ServerNotAvailable.fmt.txt");
      desc = MessageFormat.format(desc, new Object[]{HANDLED_NODE_TYPE, server,});
      throw new InvalidContractException(desc, contract);
    }

    // Process any parameter nodes
    Iterator i = children.iterator();
    // Each property child writes exactly one variable, and other child elements are ignored. Two
    // children naming the same variable leave the later child's value.
    while (i.hasNext()) {
      Element child = (Element) i.next();
      String name = child.getName();
      if (PARAM_PROPERTY.equals(name)) {
        // Property
        String propName = child.getAttributeValue(ATTR_NAME);
        propName = session.replaceVariables(propName);

        // Get the variable name
        String origVar = child.getAttributeValue(ATTR_VARIABLE);
        String var = session.replaceVariables(origVar);
        // The variable name is checked before its property is read. A bad name aborts the node,
        // but variables set by earlier children stay set.
        if (!DProUtil.isValidVariableName(var)) {
          ResourceBundle msg = runner.getErrorBundle();
          String desc = msg.getString("Error.InvalidVarName.fmt.txt");
          desc = MessageFormat.format(desc, new Object[]{HANDLED_NODE_TYPE, origVar, var,});
          throw new InvalidContractException(desc, contract);
        }

        // Set the default variable value
        String propValue = UNKNOWN_PROPERTY;

        // A name matching none of the branches keeps UnknownProperty, even when the server is
        // unavailable.
        if (PROPERTY_AVAILABLE.equals(propName)) {
          // This property is answered whether or not the server is up, as the text true or false.
          propValue = "" + available;
        } else if (PROPERTY_BUILD_VERSION.equals(propName)) {
          propValue = (available ? providerInfo.getProviderBuildVersion() : UNAVAILABLE);
        } else if (PROPERTY_DPRO_VERSION.equals(propName)) {
          propValue = (available ? providerInfo.getProviderDPROVersion() : UNAVAILABLE);
        } else if (PROPERTY_EXTERNAL_SERVICES.equals(propName)) {
          if (available) {
            // A null array is treated as empty, which yields an empty string. Example: internal A,
            // external B and C gives "B;C".
            ServiceInfo[] si = providerInfo.getServiceInfos();
            int count = (si == null ? 0 : si.length);
            StringBuilder sb = new StringBuilder();
            // The separator is keyed on names already appended, not on j, because skipped internal
            // entries would otherwise leave a leading semicolon.
            int pos = 0;
            for (int j = 0; j < count; ++j) {
              if (!si[j].isInternalService()) {
                if (pos > 0) {
                  sb.append(';');
                }
                sb.append(si[j].getName());
                ++pos;
              }
            }
            propValue = sb.toString();
          } else {
            propValue = UNAVAILABLE;
          }
        } else if (PROPERTY_FILE_ENCODING.equals(propName)) {
          // Host details are read only when the server is available. Unavailable servers get the
          // marker text instead.
          propValue = (available ? providerInfo.getHostInfo().getFileEncoding() : UNAVAILABLE);
        } else if (PROPERTY_FILE_SEPARATOR.equals(propName)) {
          propValue = (available ? providerInfo.getHostInfo().getFileSeparator() : UNAVAILABLE);
        } else if (PROPERTY_HOST_IP.equals(propName)) {
          propValue = (available ? providerInfo.getHostInfo().getHostIPAddress() : UNAVAILABLE);
        } else if (PROPERTY_HOST_NAME.equals(propName)) {
          propValue = (available ? providerInfo.getHostInfo().getHostName() : UNAVAILABLE);
        } else if (PROPERTY_INTERNAL_SERVICES.equals(propName)) {
          if (available) {
            // This is the mirror of externalServices: only internal entries are kept. Example:
            // internal A and D, external B gives "A;D".
            ServiceInfo[] si = providerInfo.getServiceInfos();
            int count = (si == null ? 0 : si.length);
            StringBuilder sb = new StringBuilder();
            int pos = 0;
            for (int j = 0; j < count; ++j) {
              if (si[j].isInternalService()) {
                if (pos > 0) {
                  sb.append(';');
                }
                sb.append(si[j].getName());
                ++pos;
              }
            }
            propValue = sb.toString();
          } else {
            propValue = UNAVAILABLE;
          }
        } else if (PROPERTY_OS_ARCH.equals(propName)) {
          propValue = (available ? providerInfo.getHostInfo().getOSArchitecture() : UNAVAILABLE);
        } else if (PROPERTY_OS_NAME.equals(propName)) {
          propValue = (available ? providerInfo.getHostInfo().getOSName() : UNAVAILABLE);
        } else if (PROPERTY_OS_VERSION.equals(propName)) {
          propValue = (available ? providerInfo.getHostInfo().getOSVersion() : UNAVAILABLE);
        } else if (PROPERTY_PATH_SEPARATOR.equals(propName)) {
          propValue = (available ? providerInfo.getHostInfo().getPathSeparator() : UNAVAILABLE);
        } else if (PROPERTY_PORT.equals(propName)) {
          // The port is converted to its decimal text.
          propValue = (available ? "" + providerInfo.getPort() : UNAVAILABLE);
        } else if (propName.startsWith(PROPERTY_PROPERTY_PREFIX)) {
          if (available) {
            // The prefix is stripped before the lookup. Example: property:foo asks the provider
            // for foo.
            propName = propName.substring(PROPERTY_PROPERTY_PREFIX.length());
            // Any earlier prefixed property in this node has already created the Provider, so it
            // is reused.
            if (p == null) {
              p = ProviderFactory.getProvider(server);
            }
            propValue = p.getProperty(propName);
          } else {
            propValue = UNAVAILABLE;
          }
        } else if (PROPERTY_SERVICES.equals(propName)) {
          if (available) {
            ServiceInfo[] si = providerInfo.getServiceInfos();
            int count = (si == null ? 0 : si.length);
            StringBuilder sb = new StringBuilder();
            // All services are listed, internal and external. Nothing is skipped, so j alone
            // decides the separator.
            for (int j = 0; j < count; ++j) {
              if (j > 0) {
                sb.append(';');
              }
              sb.append(si[j].getName());
            }
            propValue = sb.toString();
          } else {
            propValue = UNAVAILABLE;
          }
        } else if (PROPERTY_STORED_CONTRACTS.equals(propName)) {
          if (available) {
            ContractInfo[] ci = providerInfo.getStoredContractInfos();
            int count = (ci == null ? 0 : ci.length);
            StringBuilder sb = new StringBuilder();
            for (int j = 0; j < count; ++j) {
              // The display name is preferred, and the file name is used only when the display
              // name is null.
              String temp = ci[j].getDisplayName();
              if (temp == null) {
                temp = ci[j].getFileName();
              }
              if (j > 0) {
                sb.append(';');
              }
              sb.append(temp);
            }
            propValue = sb.toString();
          } else {
            propValue = UNAVAILABLE;
          }
        } else if (propName.startsWith(PROPERTY_SUPPORTS_CHECKSUM_PREFIX)) {
          if (available) {
            propName = propName.substring(PROPERTY_SUPPORTS_CHECKSUM_PREFIX.length());
            if (p == null) {
              p = ProviderFactory.getProvider(server);
            }
            // The provider's answer is written as text, so it is true or false.
            propValue = "" + p.getSupportsChecksumType(propName);
          } else {
            propValue = UNAVAILABLE;
          }
        } else if (propName.startsWith(PROPERTY_SUPPORTS_ENCODING_PREFIX)) {
          if (available) {
            propName = propName.substring(PROPERTY_SUPPORTS_ENCODING_PREFIX.length());
            if (p == null) {
              p = ProviderFactory.getProvider(server);
            }
            // The substring after supportsEncoding: is the encoding name passed to the provider.
            propValue = "" + p.getSupportsEncoding(propName);
          } else {
            propValue = UNAVAILABLE;
          }
        } else if (PROPERTY_UPTIME.equals(propName)) {
          // Uptime is stored as decimal text, as returned by the ProviderInfo.
          propValue = (available ? "" + providerInfo.getUpTime() : UNAVAILABLE);
        }

        // The variable is always set, including to UnknownProperty or ServerUnavailable, so a
        // contract can test the outcome instead of the variable being left unset.
        session.setVariableValue(var, propValue);
      }
    }

    return new DefaultNodeHandlerResults();
  }
}
