package com.ralnoro.dpro.service.standard;

import com.ralnoro.dpro.common.ContainerContext;
import com.ralnoro.dpro.common.DProUtil;
import com.ralnoro.dpro.common.ServiceFailedException;
import com.ralnoro.dpro.service.AbstractInternalService;
import com.ralnoro.dpro.service.ServiceInfo;
import com.ralnoro.dpro.service.ServiceResults;
import com.ralnoro.dpro.service.ServiceResultsImpl;
import com.ralnoro.util.SasPasswordEncodingException;
import com.ralnoro.util.SasPasswordString;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ResourceBundle;
import java.util.logging.Logger;

import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;
import org.apache.commons.net.ftp.FTPReply;

/**
 * An internal service that connects to an FTP server, logs in and runs a list
 * of FTP commands (cd, pwd, ls, binary, ascii, ebcdic, get, put, mkdir, dele).
 */
public class Ftp extends AbstractInternalService
{
   /** The short name for this service */
   public static final String SERVICE_NAME = "Ftp";

   // Symbolic names for standard service parameters
   public static final String PARAM_HOST                       = "host"; //$NON-NLS-1$
   public static final String PARAM_PORT                       = "port"; //$NON-NLS-1$
   public static final String PARAM_USERID                     = "userid"; //$NON-NLS-1$
   public static final String PARAM_PASSWORD                   = "password"; //$NON-NLS-1$
   public static final String PARAM_PROTOCOL                   = "protocol"; //$NON-NLS-1$
   public static final String PARAM_COMMANDS                   = "commands"; //$NON-NLS-1$

   public static final int DEFAULT_FTP_PORT                    = 21;
   public static final String PROTOCOL_FTP                     = "ftp"; //$NON-NLS-1$
   public static final String PROTOCOL_FTPS                    = "ftps"; //$NON-NLS-1$
   
   private static final String PROPERTY_DEBUG     = "com.ralnoro.dpro.service.standard.Ftp.debug"; //$NON-NLS-1$

   /** Prefix for messages files for the Ftp service */
   private static final String MSG                = "com.ralnoro.dpro.service.standard.Ftp"; //$NON-NLS-1$
   private static final ResourceBundle msg = ResourceBundle.getBundle(MSG);

   
   /**
    * Creates a new Ftp instance.
    */
   public Ftp()
   {
      super(SERVICE_NAME);
   }

      
   /**
    * Outputs the specified text if debugging is turned on.
    * 
    * @param  text  the text to be printed
    */
   private static final void debugPrint(String text)
   {
      if (Boolean.getBoolean(PROPERTY_DEBUG))
      {
         System.out.println("[DEBUG Ftp]: " + text); //$NON-NLS-1$
      }
   }
   
   
   /**
    * Parses a filename from the specified path. File separator characters
    * in either 'slash' or 'backslash' form are supported.
    * 
    * @param  path  the fully-qualified path to the file whose name is to be
    *           parsed from the string
    * @return the filename
    */
   private static final String getFileName(String path)
   {
      int slash = path.lastIndexOf('/');
      int slash2 = path.lastIndexOf('\\');
      slash = Math.max(slash, slash2);
      return path.substring(slash+1);
   }
   
   
   /**
    * Returns the port to be used for the FTP protocol. If the PORT
    * parameter is present with an Integer value, it overrides the default
    * of 21.
    * 
    * @return the port for the FTP protocol
    */
   public int getPortParameter()
   {
      int port = DEFAULT_FTP_PORT;
      
      Object portParam = getParameter(PARAM_PORT);
      if (portParam instanceof Integer)
      {
         port = ((Integer)portParam).intValue();
      }
      
      return port;
   }
   
   
   /**
    * Decodes the specified string if it is encoded, and returns the resulting
    * string; otherwise the string is returned unchanged.
    * 
    * @param  text  the possibly encoded text
    * @return the decrypted version of the specified text
    * @throws ServiceFailedException if any issues arise while decoding the 
    *            specified text
    */
   private String possiblyDecrypt(String text)
   throws ServiceFailedException
   {
      String decrypted = text;

      if (decrypted != null && SasPasswordString.isEncoded(decrypted))
      {
         try
         {
            decrypted = SasPasswordString.decode(decrypted);
         }
         catch (SasPasswordEncodingException spee)
         {
            String key = "Error.DecodingPassword.fmt.txt"; //$NON-NLS-1$
            String desc = spee.getMessage();
            if (desc == null)
            {
               desc = spee.toString();
            }
            
            desc = DProUtil.formatString(msg, key, desc);
            throw new ServiceFailedException(desc);
         }
      }
      
      return decrypted;
   }
   
   
   @Override
   protected ServiceResults runServiceImpl(ContainerContext container, Logger logger)
   throws ServiceFailedException
   {
      // Get the service parameters
      String hostName = (String)getParameter(PARAM_HOST);
      int port = getPortParameter();
      String userid = (String)getParameter(PARAM_USERID);
      String password = (String)getParameter(PARAM_PASSWORD);
      String[] commands = (String[])getParameter(PARAM_COMMANDS);
      String protocol = (String)getParameter(PARAM_PROTOCOL);

      // If no specific protocol is given, assume FTP
      if (protocol == null)
      {
         protocol = PROTOCOL_FTP;
      }
      
      debugPrint("Protocol: " + protocol);
      debugPrint("Userid (pre-decryption):    " + userid);
      debugPrint("Password (pre-decryption):  XXXXX");

      // Possibly decrypt the userid and password
      userid = possiblyDecrypt(userid);
      password = possiblyDecrypt(password);
      
      debugPrint("Userid (post-decryption):   " + userid);
      debugPrint("Password (post-decryption): XXXXX");
      
      // Create a new FTPClient instance, if the protocol is supported
      FTPClient client = null;
      if (PROTOCOL_FTP.equalsIgnoreCase(protocol))
      {
         client = new FTPClient();
      }
      else
      {
         String key = "Error.UnsupportedProtocol.fmt.txt"; //$NON-NLS-1$
         String desc = DProUtil.formatString(msg, key, key, protocol);
         throw new ServiceFailedException(desc);
      }

      // Accumulate the results of each "ftp command" in this buffer
      StringBuilder stdout = new StringBuilder();
      String reply;

      // Connect
      try
      {
         debugPrint("Connecting to " + hostName + ":" + port);
         client.connect(hostName, port);
         reply = client.getReplyString();
         debugPrint(reply);
         stdout.append("ftp " + hostName + ":" + port).append('\n');
         stdout.append(reply);
      }
      catch (IOException ioe)
      {
         String key = "Error.Connecting.fmt.txt"; //$NON-NLS-1$
         String desc = DProUtil.formatString(msg, key, hostName + ":" + port);
         throw new ServiceFailedException(desc, ioe);
      }
      
      // Login with specified credentials
      try
      {
         debugPrint("Logging in as " + userid);
         client.login(userid, password);
         reply = client.getReplyString();
         debugPrint(reply);
         stdout.append("user " + userid).append('\n');
         stdout.append(reply);
         
         // Make sure we were able to log in. If not, disconnect from the server
         int rc = client.getReplyCode();
         if (!FTPReply.isPositiveCompletion(rc))
         {
            client.disconnect();
            throw new IOException("Credentials not accepted: " + reply); //$NON-NLS-1$
         }
      }
      catch (IOException ioe)
      {
         String key = "Error.LoggingIn.fmt.txt"; //$NON-NLS-1$
         String desc = DProUtil.formatString(msg, key, hostName, userid);
         throw new ServiceFailedException(desc, ioe);
      }
      
      // Run each of the specified FTP commands
      try
      {
         int count = commands == null ? 0 : commands.length;
         for (int i=0; i<count; i++)
         {
            String cmd = commands[i];
            debugPrint("Running command: " + cmd);
            stdout.append(cmd).append('\n');
            
            // Command to change the remote working directory
            if (cmd.startsWith("cd ")) //$NON-NLS-1$
            {
               int firstQuote = cmd.indexOf('"');
               int secondQuote = cmd.indexOf('"', firstQuote + 1);
               String path = cmd.substring(firstQuote + 1, secondQuote);
               boolean success = client.changeWorkingDirectory(path);
               reply = client.getReplyString();
               debugPrint(reply);
               stdout.append(reply);
               
               // Bomb out of the whole service run if the working directory
               // could not be successfully changed
               if (!success)
               {
                  String key = "Error.ChangingDirectory.fmt.txt"; //$NON-NLS-1$
                  String desc = DProUtil.formatString(msg, key, reply);
                  throw new ServiceFailedException(desc);
               }
            }
            
            // Command to print the name of the current remote working directory
            else if ("pwd".equals(cmd)) //$NON-NLS-1$
            {
               client.printWorkingDirectory();
               reply = client.getReplyString();
               debugPrint(reply);
               stdout.append(reply);
            }
            
            // Command for a directory listing
            else if ("ls".equals(cmd)) //$NON-NLS-1$
            {
               FTPFile[] files = client.listFiles();
               for (int j=0; j<files.length; j++)
               {
                  if (files[j] != null)
                  {
                     debugPrint(files[j].toString());
                     stdout.append(files[j].toString()).append('\n');
                  }
               }
               reply = client.getReplyString();
               debugPrint(reply);
               stdout.append(reply);
            }
            
            // Command to set the transfer type to binary
            else if ("binary".equals(cmd)) //$NON-NLS-1$
            {
               setFileType(client, stdout, org.apache.commons.net.ftp.FTP.BINARY_FILE_TYPE);
            }
            
            // Command to set the transfer type to ASCII
            else if ("ascii".equals(cmd)) //$NON-NLS-1$
            {
               setFileType(client, stdout, org.apache.commons.net.ftp.FTP.ASCII_FILE_TYPE);
            }

            // Command to set the transfer type to EBCDIC
            else if ("ebcdic".equals(cmd)) //$NON-NLS-1$
            {
               setFileType(client, stdout, org.apache.commons.net.ftp.FTP.EBCDIC_FILE_TYPE);
            }
            
            // Command to get a file
            else if (cmd.startsWith("get ")) //$NON-NLS-1$
            {
               int firstQuote = cmd.indexOf('"');
               int secondQuote = cmd.indexOf('"', firstQuote + 1);
               String path = cmd.substring(firstQuote + 1, secondQuote);
               String localName = null;
               firstQuote = cmd.indexOf('"', secondQuote + 1);
               if (firstQuote > -1)
               {
                  secondQuote = cmd.indexOf('"', firstQuote + 1);
                  localName = cmd.substring(firstQuote + 1, secondQuote);
               }
               else
               {
                  // Parse out the filename from the path
                  localName = getFileName(path);
               }

               // Store the file locally in the container directory
               File file = new File(container.getDirectory(), localName);
               BufferedOutputStream out = new BufferedOutputStream(new FileOutputStream(file));
               
               boolean success;
               try
               {
                  success = client.retrieveFile(path, out);
               }
               catch (IOException ioe)
               {
                  throw ioe;
               }
               finally
               {
                  out.close();
               }

               reply = client.getReplyString();
               debugPrint(reply);
               stdout.append(reply);

               // Bomb out of the whole service run if the file could not
               // be retrieved
               if (!success)
               {
                  String key = "Error.GettingFile.fmt.txt"; //$NON-NLS-1$
                  String desc = DProUtil.formatString(msg, key, reply);
                  throw new ServiceFailedException(desc);
               }
            }
            
            // Command to put a file
            else if (cmd.startsWith("put ")) //$NON-NLS-1$
            {
               int firstQuote = cmd.indexOf('"');
               int secondQuote = cmd.indexOf('"', firstQuote + 1);
               String path = cmd.substring(firstQuote + 1, secondQuote);
               String remoteName = null;
               firstQuote = cmd.indexOf('"', secondQuote + 1);
               if (firstQuote > -1)
               {
                  secondQuote = cmd.indexOf('"', firstQuote + 1);
                  remoteName = cmd.substring(firstQuote + 1, secondQuote);
               }
               else
               {
                  // Parse out the filename from the path
                  remoteName = getFileName(path);
               }

               // Determine which file to store remotely
               File file = new File(path);
               if (!file.isAbsolute()) {
                  file = new File(container.getDirectory(), path);
               }

               if (!file.isFile())
               {
                  String key = "Error.FileNotFound.fmt.txt"; //$NON-NLS-1$
                  String desc = DProUtil.formatString(msg, key, path);
                  throw new ServiceFailedException(desc);
               }
               
               // Try sending the file to the server
               BufferedInputStream in = new BufferedInputStream(new FileInputStream(file));
               
               boolean success;
               try
               {
                  success = client.storeFile(remoteName, in);
               }
               catch (IOException ioe)
               {
                  throw ioe;
               }
               finally
               {
                  in.close();
               }
               
               reply = client.getReplyString();
               debugPrint(reply);
               stdout.append(reply);

               // Bomb out of the whole service run if the file could not
               // be stored
               if (!success)
               {
                  String key = "Error.PuttingFile.fmt.txt"; //$NON-NLS-1$
                  String desc = DProUtil.formatString(msg, key, reply);
                  throw new ServiceFailedException(desc);
               }
            }
            
            // Command to create a new remote directory
            else if (cmd.startsWith("mkdir ")) //$NON-NLS-1$
            {
               int firstQuote = cmd.indexOf('"');
               int secondQuote = cmd.indexOf('"', firstQuote + 1);
               String path = cmd.substring(firstQuote + 1, secondQuote);
               boolean success = client.makeDirectory(path);
               reply = client.getReplyString();
               debugPrint(reply);
               stdout.append(reply);
               
               // Bomb out of the whole service run if the directory could not
               // be created
               if (!success)
               {
                  String key = "Error.MakingDirectory.fmt.txt"; //$NON-NLS-1$
                  String desc = DProUtil.formatString(msg, key, reply);
                  throw new ServiceFailedException(desc);
               }
            }
            
            // Command for deleting a remote file
            else if (cmd.startsWith("dele ")) //$NON-NLS-1$
            {
               int firstQuote = cmd.indexOf('"');
               int secondQuote = cmd.indexOf('"', firstQuote + 1);
               String path = cmd.substring(firstQuote + 1, secondQuote);
               boolean success = client.deleteFile(path);
               reply = client.getReplyString();
               debugPrint(reply);
               stdout.append(reply);
               
               // Bomb out of the whole service run if the file could not
               // be deleted
               if (!success) 
               {
                  String key = "Error.DeletingFile.fmt.txt"; //$NON-NLS-1$
                  String desc = DProUtil.formatString(msg, key, reply);
                  throw new ServiceFailedException(desc);
               }
            }         
         }
      }
      
      // An error occurred in the I/O
      catch (IOException ioe)
      {
         String key = "Error.IOError.fmt.txt"; //$NON-NLS-1$
         String desc = ioe.getMessage();
         if (desc == null)
         {
            desc = ioe.toString();
         }
         
         desc = DProUtil.formatString(msg, key, desc);
         throw new ServiceFailedException(desc, ioe);
      }
      finally
      {
         // Logout; make sure we at least disconnect
         try
         {
            client.logout();
            reply = client.getReplyString();
            debugPrint(reply);
            stdout.append(reply);
            
            client.disconnect();
         }
         catch (IOException ioe)
         {
            ioe.printStackTrace();
            throw new ServiceFailedException(ioe);
         }
      }
      
      // If the whole thing worked, we're good to go
      ServiceInfo info = createServiceInfo();
      ServiceResultsImpl res = new ServiceResultsImpl(info, container, 0); 
         
      // Set the stdout buffer to the service's results object
      res.setStdout(stdout.toString());
      
      return res;
   }
   
   
   /**
    * Sets the file transfer type and records the server reply.
    */
   private void setFileType(FTPClient client, StringBuilder stdout, int type)
   throws IOException, ServiceFailedException
   {
      boolean success = client.setFileType(type);
      String reply = client.getReplyString();
      debugPrint(reply);
      stdout.append(reply);
      
      if (!success)
      {
         String key = "Error.SettingFileType.fmt.txt"; //$NON-NLS-1$
         String desc = DProUtil.formatString(msg, key, reply);
         throw new ServiceFailedException(desc);
      }
   }

}
