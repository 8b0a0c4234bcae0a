package com.ralnoro.dpro.contract.parser;

import java.io.IOException;
import java.io.InputStream;

import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Entity resolver that maps the contract schema to a local resource.
 */
class ContractEntityResolver implements EntityResolver {
    /** URL of the contract schema, version 1.5. */
    static private final String SYSTEM_ID_1_5 =
        "http://www.ralnoro.com/xml/schema/dpro/contract-1.5.xsd";
    /** Name of the resource holding the local 1.5 schema. */
    static private final String SCHEMA_NAME_1_5 =
        "com/ralnoro/schema/contract-1.5.xsd";

    /**
     * Only the 1.5 schema system id is mapped to the bundled copy. Returning null for any other id
     * leaves resolution to the parser's default behaviour.
     */
    public InputSource resolveEntity(String publicId, String systemId)
        throws SAXException, IOException {

        InputSource retval = null;
        if (SYSTEM_ID_1_5.equals(systemId)) {
            ClassLoader cl = Thread.currentThread().getContextClassLoader();
            // The context class loader is used; if the resource is absent, the stream is null.
            InputStream stream = cl.getResourceAsStream(SCHEMA_NAME_1_5);
            retval = new InputSource(stream);
        }
        return retval;
    }
}
