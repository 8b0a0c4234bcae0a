package com.ralnoro.dpro.service.standard;

/**
 * List of Recognized Internal Services
 */
public interface StandardServiceNames
{
	/** Internal name for the service that updates the text encoding of text files */
	String CHANGE_ENCODING = "ChangeEncoding";

	/** Internal name for the checksum service */
	String CHECKSUM = "Checksum";

	/** Internal name for the service that chmods files on the server */
	String CHMOD = "Chmod";

	/** Internal name for the service that copies files from one location to another */
	String COPY = "Copy";

	/** Internal name for the service that deletes a file */
	String DELETE = "Delete";

	/** Internal name for the service that echos text */
	String ECHO = "Echo";

	/** Internal name for the service that formats a string value */
	String FORMAT = "Format";

	/** Internal name for the service that does FTP uploads */
	String FTP = "Ftp";

	/** Internal name for the service that runs a Groovy script */
	String GROOVY = "Groovy";

    /** Internal name for the service that handles SMTP */
    String MAIL = "Mail";

	/** Internal name for the service that creates one or more directories */
	String MAKE_DIR = "MakeDir";

	/** Internal name for the service that pings a DProServer instance */
	String PING_DPRO_SERVER = "PingDProServer";

	/** Internal name for the service that sleeps */
	String SLEEP = "Sleep";

	/** Internal name for the service that creates temporary files */
	String TEMP_FILE = "TempFile";

	/** Internal name for the service that unzips archive files */
	String UNZIP = "Unzip";

	/** Internal name for the service that updates text files */
	String UPDATE = "Update";

	/** Internal name for the service that runs an SCL program in a SAS/AF workspace */
	String WORKSPACE_JOB = "WorkspaceJob";

	/** Internal name for the service that runs an XSLT processor */
	String XSLT = "Xslt";

	/** Internal name for the service that zips up files */
	String ZIP = "Zip";
}
