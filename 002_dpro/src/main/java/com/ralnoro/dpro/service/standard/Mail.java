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
 * Internal service for an E-mail transport
 */
public class Mail extends AbstractInternalService
{
	/** Internal name */
	public static final String SERVICE_NAME = "Mail";

	/** MIME type */
	public static final String MIME_TYPE_TEXT_PLAIN = "text/plain";
	/** MIME type */
	public static final String MIME_TYPE_TEXT_HTML = "text/html";

	/** Parameter name */
	public static final String PARAM_ATTACHMENTS = "attachments";

	/** Parameter name, hidden from end user */
	public static final String PARAM_ATTACHMENTS_CONTAINERS = "_attachmentsContainers";

	/** Parameter name */
	public static final String PARAM_BCC = "bcc";

	/** Parameter name */
	public static final String PARAM_BODY = "body";

	/** Parameter name */
	public static final String PARAM_BODY_HTML = "bodyHtml";

	/** Parameter name */
	public static final String PARAM_CC = "cc";

	/** Parameter name, hidden from end user */
	public static final String PARAM_FILE_LIST_ATTACHMENTS = "_fileListAttachments";

	/** Parameter name, hidden from end user */
	public static final String PARAM_FILE_SET_ATTACHMENTS = "_fileSetAttachments";

	/** Parameter name */
	public static final String PARAM_FROM = "from";

	/** Parameter name */
	public static final String PARAM_SMTP_SERVER = "smtpServer";

	/** Parameter name */
	public static final String PARAM_SUBJECT = "subject";

	/** Parameter name */
	public static final String PARAM_TO = "to";

	/** JavaMail database key */
	private static final String JAVAMAIL_SMTP_HOST_PROP = "mail.smtp.host";

	//-------------------------------------------------------------------------

	/**
	 * Ctor
	 */
	public Mail()
	{
		super(SERVICE_NAME);
	}

	/**
	 * Add a FileList to the global set of attachments
	 * @return The number of added files
	 */
	private int attachFileList(FileList fl, List attachList, List attachCCList) throws Exception
	{
		// Each FileList entry gets a null context, so attachList and attachCCList stay the same
		// length and every FileList file is attached as a local file. The returned count is not
		// used by the callers shown here.
		for (int j = 0; j < fl.getSize(); j++)
		{
			attachList.add(fl.getAbsolute(j));
			attachCCList.add(null);
		}//for
		return fl.getSize();
	}

	/**
	 * Get the file name portion of the specified file path
	 * @param file The path
	 * @return The file name
	 */
	private static final String getFileName(String file)
	{
		// A null path still gives the attachment a name.
		if (file == null)
			return "Unknown";
		//For JVM on *nix, find last slash. Otherwise, find backwards slash to support Windows paths
		final int pos = Math.max(file.lastIndexOf('/'), file.lastIndexOf('\\'));
		// If the path has no separator, pos is -1 and the whole string is the name. For example,
		// "C:\out\a.txt" gives "a.txt" and "b/c.log" gives "c.log".
		if (pos > -1)
			file = file.substring(pos + 1); //skip the slash
		return file;
	}

	/**
	 * Helper function to add file as attachment
	 * @param index Zero-based index of file's position in list of attached files
	 * @param file Path to the file/directory to attach. File must exist. May be relative or absolute
	 * @param attachCCs (OPTIONAL) Context/connection information used to download remote files. May be null if no
	 * files will be download or if file exists on local file system
	 * @param attachPart Mime body part to set
	 * @return Path to temporary file to delete, if any
	 */
	private static File handleAddFileAttachmentPart(int index, String file, ContainerContext[] attachCCs,
			MimeBodyPart attachPart) throws MessagingException, IOException, InvalidProviderNameException
	{
		File tempFile = null;
		// The original path is kept so the attachment is named after the source file, not the
		// generated temp file.
		final String origName = file;
		// Only an entry with a context at the same index is downloaded. Every other path is read
		// directly, relative or absolute as given.
		if (attachCCs != null && attachCCs.length > index && attachCCs[index] != null)
		{
			// Download file
			tempFile = File.createTempFile("dproMailTemp_", null);
			final ContainerContext cont = attachCCs[index];
			final Provider p = ProviderFactory.getProvider(cont.getProviderName());
			file = p.getAbsoluteFilePath(cont, file);
			Copy.copyFromRemote(tempFile, p, file, false);
			file = tempFile.getAbsolutePath();
		}//if
		final DataSource source = new FileDataSource(file);
		attachPart.setDataHandler(new DataHandler(source));
		attachPart.setFileName(getFileName(origName));
		// The returned temp file belongs to the caller, who must delete it. It is null for local
		// files.
		return tempFile;
	}

	//-------------------------------------------------------------------------
	// Abstract IService Methods
	//-------------------------------------------------------------------------

	@Override
	@SuppressWarnings({ "unchecked", "null" })
	protected ServiceResults runServiceImpl(ContainerContext container, Logger logger) throws ServiceFailedException
	{
		final String smtpServer = (String) getParameter(PARAM_SMTP_SERVER);
		final String to = (String) getParameter(PARAM_TO);
		final String cc = (String) getParameter(PARAM_CC);
		final String bcc = (String) getParameter(PARAM_BCC);
		final String from = (String) getParameter(PARAM_FROM);
		final String subject = (String) getParameter(PARAM_SUBJECT);
		final String body = (String) getParameter(PARAM_BODY);
		final String htmlBody = (String) getParameter(PARAM_BODY_HTML);
		// Individual files
		String[] attachments = (String[]) getParameter(PARAM_ATTACHMENTS);
		ContainerContext[] attachCCs = (ContainerContext[]) getParameter(PARAM_ATTACHMENTS_CONTAINERS);
		// File lists need to be expanded
		final FileList[] flas = (FileList[]) getParameter(PARAM_FILE_LIST_ATTACHMENTS);
		final FileSet[] fsas = (FileSet[]) getParameter(PARAM_FILE_SET_ATTACHMENTS);
		// Need a separate list to handle expanding all file information
		final List attachList = new ArrayList(1);
		final List attachCCList = new ArrayList(1);

		// Scan the fixed file path (and optional CC) list
		if (attachments != null)
		{
			try
			{
				for (int i = 0; i < attachments.length; i++)
				{
					// skip context information for local files
					if (attachCCs != null && attachCCs.length > i && attachCCs[i] != null)
					{
						attachList.add(attachments[i]);
						attachCCList.add(attachCCs[i]);
					}//if
					else
					{
						String abs = container.getAbsoluteFilePath(attachments[i]);
						attachList.add(abs);
						attachCCList.add(null);
					}//else
				}//for
			}//try
			catch (Exception e)
			{
				// getMessage() may be null, so fall back to toString() and the failure always
				// carries text.
				String text = e.getMessage();
				if (text == null)
					text = e.toString();
				throw new ServiceFailedException(text, e);
			}//catch
		}//if

		// Scan the FileList file path list
		if (flas != null && flas.length > 0)
		{
			for (int i = 0; i < flas.length; i++)
			{
				try
				{
					attachFileList(flas[i], attachList, attachCCList);
				}//try
				catch (Exception e)
				{
					throw new ServiceFailedException(e);
				}//catch
			}//for
		}//if

		// Scan the FileSet file path list
		if (fsas != null && fsas.length > 0)
		{
			for (int i = 0; i < fsas.length; i++)
			{
				final FileSet fs = fsas[i];
				try
				{
					final FileList fl = fs.getMatchingFiles();
					attachFileList(fl, attachList, attachCCList);
				}//try
				catch (Exception e)
				{
					throw new ServiceFailedException(e);
				}//catch
			}//for
		}//if

		// Finished scanning input lists; copy expanded info back into arrays
		if (attachList.size() > 0)
		{
			// Fixed paths, then FileLists, then FileSets, in that order, become the attachment
			// order in the message.
			attachments = new String[attachList.size()];
			attachments = (String[]) attachList.toArray(attachments);
			attachCCs = new ContainerContext[attachCCList.size()];
			attachCCs = (ContainerContext[]) attachCCList.toArray(attachCCs);
		}//if
		else
		{
			// No attachments at all becomes null, so send adds no attachment parts.
			attachments = null;
			attachCCs = null;
		}//else

		// Send the e-mail
		try
		{
			send(smtpServer, to, from, cc, bcc, subject, body, htmlBody, attachments, attachCCs);
		}//try
		catch (Exception e)
		{
			String text = e.getMessage();
			if (text == null)
				text = e.toString();
			throw new ServiceFailedException(text, e);
		}//catch
		// Success always reports return code 0; every failure is thrown instead.
		return new ServiceResultsImpl(createServiceInfo(), container, 0);
	}//runServiceImpl

	//-------------------------------------------------------------------------

	/**
	 * Simple send method, no CC/BCC, and relies on default SMTP server configuration
	 */
	public static void send(String smtpServer, String to, String from, String subject, String body, String htmlBody)
			throws MessagingException, IOException, InvalidProviderNameException
	{
		send(smtpServer, to, from, null, null, subject, body, htmlBody);
	}//send

	/**
	 * Semi-Simple send method, with CC/BCC, and relies on default SMTP server configuration
	 */
	public static void send(String smtpServer, String to, String from, String cc, String bcc, String subject,
			String body, String htmlBody) throws MessagingException, IOException, InvalidProviderNameException
	{
		send(smtpServer, to, from, cc, bcc, subject, body, htmlBody, null);
	}//send

	/**
	 * Full send method, with CC/BCC and attachments. Relies on default SMTP server configuration
	 */
	public static void send(String smtpServer, String to, String from, String cc, String bcc, String subject,
			String body, String htmlBody, String[] attachments) throws MessagingException, IOException,
			InvalidProviderNameException
	{
		send(smtpServer, to, from, cc, bcc, subject, body, htmlBody, attachments, null);
	}//send

	/**
	 * Full send method, with CC/BCC and attachments. Relies on default SMTP server configuration
	 * @param from an email address
	 * @param to a comma-delimited list of email addresses
	 * @param cc (OPTIONAL) a comma-delimited list of email addresses
	 * @param bcc (OPTIONAL) a comma-delimited list of email addresses
	 * @param subject (OPTIONAL) text subject
	 * @param body (OPTIONAL) text e-mail body. If {@link #MIME_TYPE_TEXT_PLAIN} is not an accepted MIME type, then this
	 * parameter must be null
	 * @param htmlBody (OPTIONAL) HTML e-mail body. If {@link #MIME_TYPE_TEXT_HTML} is not an accepted MIME type, then
	 * this parameter must be null
	 * @param attachments (OPTIONAL) list of attached files. Each element may be a relative or absolute path. May be
	 * null if no attachments required
	 * @param attachmentCCs (OPTIONAL) list of attached files context/connection information. If only local files are
	 * attached, this parameter may be null. The array must be parallel to the attachments parameter
	 */
	public static void send(String smtpServer, String to, String from, String cc, String bcc, String subject,
			String body, String htmlBody, String[] attachments, ContainerContext[] attachmentCCs)
			throws MessagingException, IOException, InvalidProviderNameException
	{
		// Get Java mail properties
		final Properties props = new Properties(System.getProperties());
		// Without an explicit server, the host comes from the "server-local" provider. If that is
		// also null, sending fails below with "Mail service not configured".
		if (smtpServer == null)
		{
			final Provider p = ProviderFactory.getProvider("server-local");
			smtpServer = p.getProperty(JAVAMAIL_SMTP_HOST_PROP);
		}//if

		// we send via the smtp server in our config
		if (smtpServer != null)
		{
			props.put(JAVAMAIL_SMTP_HOST_PROP, smtpServer);
			// A new Session per call, rather than the shared default one, so each send uses its
			// own host.
			final Session session = Session.getInstance(props, null);

			final Message msg = new MimeMessage(session);
			msg.setFrom(new InternetAddress(from));
			msg.setRecipients(Message.RecipientType.TO, InternetAddress.parse(to, false));
			if (cc != null)
				msg.setRecipients(Message.RecipientType.CC, InternetAddress.parse(cc, false));
			if (bcc != null)
				msg.setRecipients(Message.RecipientType.BCC, InternetAddress.parse(bcc, false));
			if (subject != null)
				msg.setSubject(subject);

			// multipart/mixed
			// -> text/plain or text/html alternative (text/plain first, per the spec)
			// -> file attachments
			final Multipart multipart = new MimeMultipart();
			// The alternative part is added only when some body exists. A message with neither
			// body holds just its attachments.
			final Multipart bodyPart = new MimeMultipart("alternative");
			BodyPart temp = new MimeBodyPart();
			temp.setContent(bodyPart);
			if (body != null || htmlBody != null)
				multipart.addBodyPart(temp);

			// Plain text is added before HTML. In multipart/alternative, readers show the last
			// part they can render, so HTML wins where supported.
			if (body != null)
			{
				final MimeBodyPart messageBody = new MimeBodyPart();
				messageBody.setText(body); // note this uses the default charset
				bodyPart.addBodyPart(messageBody);
			}//if
			if (htmlBody != null)
			{
				final MimeBodyPart messageBody = new MimeBodyPart();
				messageBody.setContent(htmlBody, MIME_TYPE_TEXT_HTML);
				bodyPart.addBodyPart(messageBody);
			}//if

			List filesToDelete = null;
			if (attachments != null)
			{
				for (int i = 0; i < attachments.length; i++)
				{
					final String fileName = attachments[i];
					final MimeBodyPart attachPart = new MimeBodyPart();
					// Index i must match the same position in attachmentCCs for remote files to be
					// downloaded.
					File toDelete = handleAddFileAttachmentPart(i, fileName, attachmentCCs, attachPart);
					if (toDelete != null)
					{
						if (filesToDelete == null)
							filesToDelete = new ArrayList(1);
						filesToDelete.add(toDelete);
					}//if
					multipart.addBodyPart(attachPart);
				}//for
			}//if

			// The finally block removes downloaded temp files whether or not the send succeeds.
			// Failed deletions are ignored.
			try
			{
				msg.setSentDate(new Date());
				msg.setContent(multipart);
				Transport.send(msg);
			}//try
			finally
			{
				if (filesToDelete != null)
				{
					final Iterator i = filesToDelete.iterator();
					while (i.hasNext())
					{
						final File file = (File) i.next();
						file.delete();
					}//while
				}//if
			}//finally
		}//if
		else
		{
			throw new IOException("Mail service not configured");
		}//else
	}//send
}//class
