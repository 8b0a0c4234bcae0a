/*
 * Gathers Mapper objects from every "mappers" child element of the Unzip service node and hands
 * them to the service parameters as one array under the key "mappers". Each mappers element is
 * passed to parseMappersNode along with one shared list to fill. Children with any other name are
 * ignored.
 */
package com.ralnoro.dpro.contract.parser;

import com.ralnoro.dpro.common.InvalidContractException;
import com.ralnoro.dpro.common.Mapper;
import com.ralnoro.dpro.common.SerializableMap;
import com.ralnoro.dpro.controller.ContractSession;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.jdom.Element;

/**
 * A node handler for the Unzip internal service.
 */
public class UnzipNodeHandler extends DefaultInternalServiceNodeHandler {
    
    public UnzipNodeHandler() {
        super("Unzip");
    }
    
    protected void handleChildNodes(List childNodeList, ContractRunner runner, 
            ContractSession session, File contract, SerializableMap params) 
            throws IOException, InvalidContractException {
        List mapperList = null;
        
        for ( Iterator i=childNodeList.iterator(); i.hasNext(); ) {
            Element elem = (Element)i.next();
            String elemName = elem.getName();
            if ( "mappers".equals(elemName) ) {
                // The list is created only on the first mappers element, so null afterwards means
                // none appeared.
                if ( mapperList == null ) {
                    mapperList = new ArrayList(1);
                }
                parseMappersNode(elem, runner, session, contract, mapperList);
            } 
        }
        
        // The size check keeps mappers elements that yield nothing from putting an empty array
        // into the parameters.
        if ( mapperList != null && mapperList.size() > 0 ) {
            Mapper[] array = new Mapper[mapperList.size()];
            // Passing a typed array makes toArray return a Mapper[], so this cast holds.
            array = (Mapper[])mapperList.toArray(array);
            params.put("mappers", array);
        }
    }
}
