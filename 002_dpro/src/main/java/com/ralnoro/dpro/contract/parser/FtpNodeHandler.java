/*
 * Collects FTP connection settings and an ordered list of command strings from the child elements,
 * then writes them into params. Port defaults to 21 and protocol to "ftp", while host, userid and
 * password stay null if their elements are absent. An unknown top-level element throws, whereas
 * unknown names inside commands are skipped.
 */
package com.ralnoro.dpro.contract.parser;

import com.ralnoro.dpro.common.InvalidContractException;
import com.ralnoro.dpro.common.SerializableMap;
import com.ralnoro.dpro.controller.ContractSession;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.jdom.Element;

/**
 * Handles the internal FTP service node.
 * 
 */
class FtpNodeHandler extends DefaultInternalServiceNodeHandler {

  private static final String LOCAL_NAME = "localName";

  private static final String REMOTE_NAME = "remoteName";

  public FtpNodeHandler() {
    super("Ftp");
  }

  @Override
  protected void handleChildNodes(List childNodeList, ContractRunner runner,
      ContractSession session, File contract, SerializableMap params)
      throws IOException, InvalidContractException {
    String host = null;
    // Default used when no port element is given.
    int port = 21;
    String userid = null;
    String password = null;
    String protocol = "ftp";
    List commands = new ArrayList();

    Iterator i = childNodeList.iterator();
    while (i.hasNext()) {
      Element elem = (Element) i.next();
      String name = elem.getName();

      if ("host".equals(name)) {
        // Host and port use trimmed text, while userid, password and protocol use the raw text.
        host = session.replaceVariables(elem.getTextTrim());

      } else if ("port".equals(name)) {
        String temp = session.replaceVariables(elem.getTextTrim());

        try {
          // Non-numeric port text fails the contract, with the NumberFormatException wrapped.
          port = Integer.parseInt(temp);
        } catch (NumberFormatException nfe) {
          throw new InvalidContractException(contract, nfe);
        }

      } else if ("userid".equals(name)) {
        userid = session.replaceVariables(elem.getText());
        // The value stored is whatever possiblyEncrypt returns for this field name.
        userid = possiblyEncrypt(runner, "userid", userid);

      } else if ("password".equals(name)) {
        password = session.replaceVariables(elem.getText());
        password = possiblyEncrypt(runner, "password", password);

      } else if ("protocol".equals(name)) {
        protocol = session.replaceVariables(elem.getText());

      } else if ("commands".equals(name)) {
        // Now handle each command in the commands element

        Iterator j = elem.getChildren().iterator();

        while (j.hasNext()) {
          // Reuses the outer elem and name variables. This is harmless because the outer loop
          // reassigns both at its next iteration.
          elem = (Element) j.next();
          name = elem.getName();

          if ("cd".equals(name)) {
            String dir = elem.getText();
            dir = session.replaceVariables(dir);
            // Paths are wrapped in double quotes so a name with spaces stays one argument. For
            // example, "my dir" becomes cd "my dir".
            commands.add("cd \"" + dir + "\"");

          } else if ("pwd".equals(name)) {
            commands.add("pwd");

          } else if ("ls".equals(name)) {
            commands.add("ls");

          } else if ("binary".equals(name)) {
            commands.add("binary");

          } else if ("ascii".equals(name)) {
            commands.add("ascii");

          } else if ("ebcdic".equals(name)) {
            commands.add("ebcdic");

          } else if ("get".equals(name)) {
            String file = elem.getText();
            file = session.replaceVariables(file);
            String command = "get \"" + file + "\"";

            // localName
            String localName = elem.getAttributeValue(LOCAL_NAME);

            if (localName != null) {
              localName = session.replaceVariables(localName);
              // With localName, for example get "a.txt" "b.txt"; without it, only the remote file
              // is named.
              command += " \"" + localName + "\"";
            }

            commands.add(command);

          } else if ("put".equals(name)) {
            String file = elem.getText();
            file = session.replaceVariables(file);
            String command = "put \"" + file + "\"";

            // remoteName
            String remoteName = elem.getAttributeValue(REMOTE_NAME);

            if (remoteName != null) {
              remoteName = session.replaceVariables(remoteName);
              // Optional target name is appended in quotes, as for get.
              command += " \"" + remoteName + "\"";
            }

            commands.add(command);

          } else if ("mkdir".equals(name)) {
            String dir = elem.getText();
            dir = session.replaceVariables(dir);
            commands.add("mkdir \"" + dir + "\"");

          } else if ("dele".equals(name)) {
            String file = elem.getText();
            file = session.replaceVariables(file);
            commands.add("dele \"" + file + "\"");

          }

        }

      } else {
        // Any unrecognised child directly under the node aborts the contract.
        throw new InvalidContractException("FTP: Unknown element: " + name);
      }

    }

    params.put("host", host);
    // The port is stored boxed, because params holds objects.
    params.put("port", new Integer(port));
    params.put("userid", userid);
    params.put("password", password);
    params.put("protocol", protocol);
    
    // Commands keep their document order in the array passed on under "commands".
    String[] cmdArray = new String[commands.size()];
    cmdArray = (String[]) (String[]) commands.toArray(cmdArray);
    
    params.put("commands", cmdArray);
  }

}
