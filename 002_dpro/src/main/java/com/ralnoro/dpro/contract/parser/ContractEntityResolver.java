/*
 * Resolves the two known contract schema system ids to schema files loaded from the context class
 * loader. This spares the parser a network fetch for those ids.
 */
package com.ralnoro.dpro.contract.parser;

import java.io.IOException;
import java.io.InputStream;

import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

class ContractEntityResolver implements EntityResolver {

	private static final String SCHEMA_NAME_1_5 = "com/ralnoro/schema/contract-1.5.xsd";
	private static final String SYSTEM_ID_1_5	= "http://www.ralnoro.com/xml/schema/dpro/contract-1.5.xsd";

	private static final String SCHEMA_NAME_1_6 = "com/ralnoro/schema/contract-1.6.xsd";
	private static final String SYSTEM_ID_1_6	= "http://www.ralnoro.com/xml/schema/dpro/contract-1.6.xsd";


	public InputSource resolveEntity(String publicId, String systemId)
			throws SAXException, IOException {
		
		// Returning null for any other system id tells the SAX parser to use its default
		// resolution.
		InputSource retval = null;
		if (SYSTEM_ID_1_6.equals(systemId)) {
			// The thread's context class loader is used, so the schema must be on the classpath
			// visible to the calling thread.
			ClassLoader cl = Thread.currentThread().getContextClassLoader();
			InputStream stream = cl.getResourceAsStream(SCHEMA_NAME_1_6);
			retval = new InputSource(stream);
		} else if (SYSTEM_ID_1_5.equals(systemId)) {
			ClassLoader cl = Thread.currentThread().getContextClassLoader();
			InputStream stream = cl.getResourceAsStream(SCHEMA_NAME_1_5);
			retval = new InputSource(stream);
		}
		return retval;
	}

}
