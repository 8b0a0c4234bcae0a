package com.ralnoro.dpro.service.standard;

import com.ralnoro.dpro.common.ContainerContext;
import com.ralnoro.dpro.common.FileList;
import com.ralnoro.dpro.common.FileSet;
import com.ralnoro.dpro.common.InvalidProviderNameException;
import com.ralnoro.dpro.common.ServiceFailedException;
import com.ralnoro.dpro.provider.Provider;
import com.ralnoro.dpro.provider.ProviderFactory;
import com.ralnoro.dpro.service.AbstractInternalService;
import com.ralnoro.dpro.service.ServiceResults;
import com.ralnoro.dpro.service.ServiceResultsImpl;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.logging.Logger;

import javax.activation.DataHandler;
import javax.activation.DataSource;
import javax.activation.FileDataSource;
import javax.mail.BodyPart;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

/**
 Service that sends e-mail.
*/
public class Mail extends AbstractInternalService {

	public static final String SERVICE_NAME = "Mail";
	
        /* Other Constants.*/
	public static final String MIME_TYPE_TEXT_PLAIN = "text/plain";
	public static final String MIME_TYPE_TEXT_HTML = "text/html";
	
	/*================================Parameters=========================================*/
	/** Parameter specifying the SMTP server name.*/
	public static final String PARAM_SMTP_SERVER = "smtpServer";
	
	/** Parameter specifying the to user(s). Can be a single name or a list of names.*/
	public static final String PARAM_TO = "to";
		
	/** Parameter specifying the from user.*/
	public static final String PARAM_FROM = "from";
	
	/** Parameter specifying the cc user.*/
	public static final String PARAM_CC = "cc";
	
	/** Parameter specifying the bcc user.*/
	public static final String PARAM_BCC = "bcc";
	
	/** Parameter specifying the subject of the e-mail.*/
	public static final String PARAM_SUBJECT = "subject";
	
	/** Parameter specifying the body of the e-mail.*/
	public static final String PARAM_BODY = "body";
	
	/** Parameter specifying the HTML body of the e-mail. */
	public static final String PARAM_BODY_HTML = "bodyHtml";
	
	/** Parameter specifying the attachments to the e-mail. Without a container
	 	they are resolved against the running container.*/
	public static final String PARAM_ATTACHMENTS = "attachments";
        
        /** Parameter specifying the containers of the attachments to the e-mail.*/
        public static final String PARAM_ATTACHMENTS_CONTAINERS = "_attachmentsContainers";
        
        public static final String PARAM_FILE_LIST_ATTACHMENTS = "_fileListAttachments";
        
        public static final String PARAM_FILE_SET_ATTACHMENTS = "_fileSetAttachments";
	
	/*===================================Constants========================================*/
	private static final String JAVAMAIL_SMTP_HOST_PROP = "mail.smtp.host";
	
	/*==================================Constructors=====================================*/
	/**
	 Constructs this Mail instance with the name
	 of {@link Mail#SERVICE_NAME}.
	*/
	public Mail() {
            super(SERVICE_NAME);
        }
	
        /**
         * Each file gets a null container so its absolute path is used as is. This keeps
         * attachList and attachCCList the same length and index-aligned. Returns the number of
         * files added.
         */
        private int attachFileList(FileList fl, List attachList, List attachCCList)
            throws Exception {
            for(int j = 0; j < fl.getSize(); j++) {
                attachList.add(fl.getAbsolute(j));
                attachCCList.add((ContainerContext)null);
            }
            
            return fl.getSize();
        }
        
	/**
	 * Keeps the text after the last '/' or '\\', so both separator styles work. "a/b\\c.txt" gives
	 * "c.txt", and a trailing separator gives "". A null name becomes "Unknown".
	 */
	private static final String getFileName(String file) {
		if(file == null) {
			return "Unknown";
		}
		
		int pos = Math.max(file.lastIndexOf('/'), file.lastIndexOf('\\'));
		
		if(pos > -1) {
			file = file.substring(pos+1);
		}
		
		return file;
	}

        /**
         Adds the file attachment to the message.  If necessary will copy the file from
         the remote container.  The temporary file to delete is returned
         as a non-null value.  The caller collects the returned files and is responsible for
         deleting them.
         @param index The index of the file and the container context in the arrays
         @param fileName The name of the file to include as an attachment
         @param attachCCs The arrays of ContainerContexts that belong to each file name
         @param attachPart The MimeBodyPart that receives the file to add to email
         */
        private static File handleAddFileAttachmentPart(int index, String fileName,
                                                        ContainerContext[] attachCCs,
                                                        MimeBodyPart attachPart) 
            throws MessagingException, IOException, InvalidProviderNameException {
            
            File tempFile = null;
            
            String origName = fileName;
            
            // A copy is made only when a container exists at this index. Shorter or null container
            // arrays mean the path is used locally as given.
            if(attachCCs != null && attachCCs.length > index && attachCCs[index] != null) {
                // Copy file locally
                tempFile = File.createTempFile("dproMailTemp_", null);
                ContainerContext cont = attachCCs[index];
                Provider p = ProviderFactory.getProvider(cont.getProviderName());
                // The name is resolved by the container's provider before copying, because it may
                // be relative to that container.
                fileName = p.getAbsoluteFilePath(cont, fileName);
                
                Copy.copyFromRemote(tempFile, p, fileName, false);
                fileName = tempFile.getAbsolutePath();
            }
            
            DataSource source = new FileDataSource(fileName);
            attachPart.setDataHandler(new DataHandler(source));
            // The recipient sees the original base name, not the temporary file's name.
            attachPart.setFileName(getFileName(origName));
            
            return tempFile;
        }
        
	/**
	 Executes the Mail service.

	 @param container The Container this service runs in
     @param logger The Logger to log information
     @return {@link ServiceResults Results} corresponding to the execution of this service.
     @exception ServiceFailedException Thrown if the service fails.
	*/
	protected ServiceResults runServiceImpl(ContainerContext container, Logger logger)
		throws ServiceFailedException {
	    
	    String smtpServer = (String)getParameter(PARAM_SMTP_SERVER);
		String to = (String)getParameter(PARAM_TO);
		String cc = (String)getParameter(PARAM_CC);
		String bcc = (String)getParameter(PARAM_BCC);
		String from = (String)getParameter(PARAM_FROM);
	    String subject = (String)getParameter(PARAM_SUBJECT);
	    String body = (String)getParameter(PARAM_BODY);
	    String htmlBody = (String)getParameter(PARAM_BODY_HTML);
	    String[] attachments = (String[])getParameter(PARAM_ATTACHMENTS);
        ContainerContext[] attachCCs = (ContainerContext[])getParameter(PARAM_ATTACHMENTS_CONTAINERS);
        FileList[] flas = (FileList[])getParameter(PARAM_FILE_LIST_ATTACHMENTS);
        FileSet[] fsas = (FileSet[])getParameter(PARAM_FILE_SET_ATTACHMENTS);
	      
        // Parallel lists: entry i of attachCCList is the container for entry i of attachList. Null
        // means the path is already absolute on this machine.
        List attachList = new ArrayList(1);
        List attachCCList = new ArrayList(1);
        
        if(attachments != null) {
            try {
                for(int i = 0; i < attachments.length; i++) {
                    // If a container context is available then just use that and its relative path.
                    // Otherwise assume absolute.
                    if(attachCCs != null && attachCCs.length > i && attachCCs[i] != null) {
                        attachList.add(attachments[i]);
                        attachCCList.add(attachCCs[i]);
                    } else {
                        // Convert to absolute file name based on service container
                        String abs = container.getAbsoluteFilePath(attachments[i]);
                        attachList.add(abs);
                        attachCCList.add((ContainerContext)null);
                    }
                }
            } catch(Exception e) {
                String text = e.getMessage();
                if(text == null) {
                    text = e.toString();
                }
                throw new ServiceFailedException(text, e);
            }
        }
        
        // Attachment order follows build order: explicit attachments, then file lists, then file
        // sets.
        if(flas != null && flas.length > 0) {
            for(int i = 0; i < flas.length; i++) {
                try {
                    this.attachFileList(flas[i], attachList, attachCCList);
                } catch(Exception e) {
                    throw new ServiceFailedException(e);
                }
            }
        }
        
        if(fsas != null && fsas.length > 0) {
            for(int i = 0; i < fsas.length; i++) {
                FileSet fs = fsas[i];
                
                try {
                    // The set is expanded to its matching files at this point, so the files mailed
                    // are those that exist now.
                    FileList fl = fs.getMatchingFiles();
                    this.attachFileList(fl, attachList, attachCCList);
                }catch(Exception e) {
                    throw new ServiceFailedException(e);
                }
            }
        }
        
        // With no attachments at all, null is passed so send skips the attachment loop.
        if(attachList.size() > 0) {
            attachments = new String[attachList.size()];
            attachments = (String[])attachList.toArray(attachments);
            attachCCs = new ContainerContext[attachCCList.size()];
            attachCCs = (ContainerContext[])attachCCList.toArray(attachCCs);
        } else {
            attachments = null;
            attachCCs = null;
        }
                        
		try {
			Mail.send(smtpServer, to, from, cc, bcc, subject, body, htmlBody, attachments, attachCCs);
		} catch(Exception e) {
			String text = e.getMessage();
			if(text == null) {
				text = e.toString();
			}
			throw new ServiceFailedException(text, e);
		}
		
	    ServiceResultsImpl sri = new ServiceResultsImpl(createServiceInfo(), container, 0);
		return sri;
	}
	
	/**
	 Sends an e-mail message.
	 
	 @param smtpServer The SMTP server name. May be null in which case the mail.smtp.host
						property of the local provider will be used.
	 @param to The to e-mail address. 
	 @param from The from e-mail address.
	 @param subject The subject for the e-mail message.
         @param body The body to send through e-mail.
         @param htmlBody The HTML body to send through e-mail.
     @exception IOException Thrown if an I/O error occurs.
     @exception InvalidProviderNameException Thrown if the specified Provider name is null or empty.
     @exception MessagingException Thrown if a error occurs sending the e-mail (passed to caller).
	*/
	public static void send(String smtpServer, String to, String from, String subject, String body, 
					String htmlBody) throws MessagingException, IOException, InvalidProviderNameException {
	    // Shorthand for the cc/bcc overload with neither cc nor bcc.
	    Mail.send(smtpServer, to, from, null, null, subject, body, htmlBody);
	}
		
	/**
	 Sends an e-mail message.
	 
	 @param smtpServer The SMTP server name. May be null in which case the mail.smtp.host
						property of the local provider will be used.
	 @param to The to e-mail address.  Pass in more one two/cc/bcc address separated with a comma.
	 @param from The from e-mail address.
	 @param cc The cc e-mail address. May be null.
	 @param bcc The bcc e-mail address. May be null.
	 @param subject The subject for the e-mail message. May be null.
         @param body The body to send through e-mail. May be null.
         @param htmlBody The HTML body to send through e-mail. May be null.
     @exception IOException Thrown if an I/O error occurs.
     @exception InvalidProviderNameException Thrown if the specified Provider name is null or empty.
     @exception MessagingException Thrown if a error occurs sending the e-mail (passed to caller).
	*/
	public static void send(String smtpServer, String to, String from, String cc, String bcc, 
						String subject, String body, 
					String htmlBody) throws MessagingException, IOException, InvalidProviderNameException {
	    Mail.send(smtpServer, to, from, cc, bcc, subject, body, htmlBody, null);
	}
            
	/**
	 Sends an e-mail message.
	 
	 @param smtpServer The SMTP server name. May be null in which case the mail.smtp.host
						property of the local provider will be used.
	 @param to The to e-mail address.  Pass in more one two/CC/BCC address separated with a comma.
	 @param from The from e-mail address.
	 @param cc The cc e-mail address. May be null.
	 @param bcc The bcc e-mail address. May be null.
	 @param subject The subject for the e-mail message. May be null.
         @param body The body to send through e-mail. May be null.
         @param htmlBody The HTML body to send through e-mail. May be null.
         @param attachments The array of files to send as attachments. May be null.
     @exception IOException Thrown if an I/O error occurs.
     @exception InvalidProviderNameException Thrown if the specified Provider name is null or empty.
     @exception MessagingException Thrown if a error occurs sending the e-mail (passed to caller).
	*/
	public static void send(String smtpServer, String to, String from, String cc, String bcc, 
						String subject, String body, 
					String htmlBody, String[] attachments) throws MessagingException, IOException, InvalidProviderNameException {
	    Mail.send(smtpServer, to, from, cc, bcc, subject, body, htmlBody, attachments, null);
	}
            
	/**
	 Sends an e-mail message.
	 
	 @param smtpServer The SMTP server name. May be null in which case the mail.smtp.host
						property of the local provider will be used.
	 @param to The to e-mail address.  Pass in more one two/CC/BCC address separated with a comma.
	 @param from The from e-mail address.
	 @param cc The cc e-mail address. May be null.
	 @param bcc The bcc e-mail address. May be null.
	 @param subject The subject for the e-mail message. May be null.
         @param body The body to send through e-mail. May be null.
         @param htmlBody The HTML body to send through e-mail. May be null.
         @param attachments The array of file names to send as attachments. May be null.
         @param attachmentCCs The array of ContainerContexts associated with attachments. The entries
                                may be null if running in context.
     @exception IOException Thrown if an I/O error occurs or no SMTP server is configured.
     @exception InvalidProviderNameException Thrown if the specified Provider name is null or empty.
     @exception MessagingException Thrown if a error occurs sending the e-mail (passed to caller).
	*/
	public static void send(String smtpServer, String to, String from, String cc, String bcc, 
						String subject, String body, 
					String htmlBody, String[] attachments, ContainerContext[] attachmentCCs) throws MessagingException, IOException, InvalidProviderNameException {

    	    // System properties serve only as defaults. Putting the SMTP host into props does not
    	    // change the system properties.
    	    Properties props = new Properties(System.getProperties());
    	    
    	    //If smtpServer is null then use value of local provider for smtpServer
    	    if(smtpServer == null) {
        		// A null server falls back to the "mail.smtp.host" property of the "server-local"
        		// provider. If that is also null, the IOException below is thrown.
        		Provider p = ProviderFactory.getProvider("server-local");
        		smtpServer = p.getProperty(JAVAMAIL_SMTP_HOST_PROP);
    	    }
    	    
    	    if(smtpServer != null) {
				props.put(JAVAMAIL_SMTP_HOST_PROP, smtpServer);
		    
				// Session.getInstance creates a new session each call, so a host set here is not
				// shared with other sends.
				Session session = Session.getInstance(props, null);
		    
				// Construct the message
				Message msg = new MimeMessage(session);

				msg.setFrom(new InternetAddress(from));
				// Non-strict parsing accepts a comma-separated address list.
				msg.setRecipients(Message.RecipientType.TO, InternetAddress.parse(to, false));
				if(cc != null) {
					msg.setRecipients(Message.RecipientType.CC, InternetAddress.parse(cc, false));
				}
				if(bcc != null) {
					msg.setRecipients(Message.RecipientType.BCC, InternetAddress.parse(bcc, false));
				}
				if(subject != null) {
					msg.setSubject(subject);
				}
					
				Multipart multipart = new MimeMultipart();
				
				//Add body (plain and HTML)
				Multipart bodyPart = new MimeMultipart("alternative");
				
				BodyPart temp = new MimeBodyPart();
				
				temp.setContent(bodyPart);
				// The wrapper part is added only when some body exists, so a message may consist
				// of attachments alone.
				if(body != null || htmlBody != null) {
					multipart.addBodyPart(temp);
				}
				
				if(body != null) {
					MimeBodyPart messageBody = new MimeBodyPart();
					messageBody.setText(body);    		
	    			bodyPart.addBodyPart(messageBody);
				}
				
				if(htmlBody != null) {
					MimeBodyPart messageBody = new MimeBodyPart();
					messageBody.setContent(htmlBody, Mail.MIME_TYPE_TEXT_HTML);    		
	    			bodyPart.addBodyPart(messageBody);
				}
				
				//Add attachments
                List filesToDelete = null;
				if(attachments != null) {
                                   for(int i = 0; i < attachments.length; i++) {
    	    			String fileName = attachments[i];
    	    			MimeBodyPart attachPart = new MimeBodyPart();
    	    			
                                        //We may need to copy the file
                                        File toDelete = handleAddFileAttachmentPart(i, fileName, attachmentCCs, attachPart);
                                        
                                        if(toDelete != null) {
                                            if(filesToDelete == null) {
                                                filesToDelete = new ArrayList(1);
                                            }
                                            
                                            filesToDelete.add(toDelete);
                                        }
                                        
    	    			multipart.addBodyPart(attachPart);
					}    			
				}		
		    
				// Temporary copies are deleted in finally whether or not sending succeeds. The
				// result of File.delete is not checked.
				try {
					msg.setSentDate(new Date());
					msg.setContent(multipart);
					Transport.send(msg);
				} finally {
                                   if(filesToDelete != null) {
                                       Iterator i = filesToDelete.iterator();
                                       
                                       while(i.hasNext()) {
                                           File file = (File)i.next();
                                           file.delete();
                                       }
                                   }
				}
    	    } else {
                    // Reached when neither the parameter nor the local provider supplies an SMTP
                    // host.
                    throw new IOException("Mail service not configured");
    	    }
	}
}
