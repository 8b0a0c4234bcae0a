/*
 * Translates a Copy contract node into the parameter map that the inherited handleNode template
 * passes to the service. The template copies attributes first, then handleChildNodes copies child
 * text into params under the child's own name, checks the container choices and gathers filter
 * sets and mappers into arrays. After that, handleExtra replaces a results, file list or file set
 * identifier with the object it names. At most one side of the copy may name a container. When the
 * node's own container attribute points to a non-local provider, a source or target container that
 * is local is rejected.
 */
package com.ralnoro.dpro.contract.parser;

import com.ralnoro.dpro.common.ContainerContext;
import com.ralnoro.dpro.common.FileList;
import com.ralnoro.dpro.common.FileSet;
import com.ralnoro.dpro.common.FilterSet;
import com.ralnoro.dpro.common.InvalidContractException;
import com.ralnoro.dpro.common.Mapper;
import com.ralnoro.dpro.common.SerializableMap;
import com.ralnoro.dpro.controller.ContractSession;
import com.ralnoro.dpro.provider.ProviderFactory;
import com.ralnoro.dpro.service.ServiceResults;

import java.io.File;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.ResourceBundle;

import org.jdom.Element;

/**
 * Handle a copy node.
 * 
 */
public class CopyNodeHandler extends DefaultInternalServiceNodeHandler
{
   private static final String PARAM_FILTER_SET_REF = "filterSetRef";
   /**
    * Bundle base name for this handler's own messages; the unknown-container error instead uses
    * the inherited getErrorBundle.
    */
   private static final String MSG = "com.ralnoro.dpro.contract.parser.CopyNodeHandler";

   /**
    * Constructor
    */
   public CopyNodeHandler()
   {
      // "Copy" is the node type that getHandledNodeType reports in every error message built here.
      super("Copy");
   }

   /**
    * Resolves a source or target container id and rejects one combination. If the node's
    * "container" param names a container whose provider is not local, the service runs remotely,
    * and a local container here then fails with the errorMsg key. Example: container="remoteC"
    * (non-local) with a toDir container="localC" (local) throws Error.LocalToContainerNotAllowed;
    * with both containers local, or both non-local, the check passes.
    */
   private ContainerContext checkContainerValidity(ContractSession session, String id,
         SerializableMap params, String errorMsg)
         throws InvalidContractException
   {
      ContainerContext container = session.getContainerContext(id);

      if (container == null)
      {
         ResourceBundle msg = getErrorBundle();
         String desc = msg.getString("Error.NoSuchContainer.fmt.txt");
         desc = MessageFormat.format(desc, getHandledNodeType(), id);
         throw new InvalidContractException(desc);
      }

      boolean willRunRemotely = false;

      // The node's container attribute, already variable-substituted by handleAttributes, decides
      // where the service runs.
      String temp = (String)params.get("container");

      if (temp != null)
      {
         ContainerContext runInCont = session.getContainerContext(temp);
         String runInProvider = runInCont.getProviderName();
         willRunRemotely = !ProviderFactory.isLocalProvider(runInProvider);
      }

      // Only the pair remote run plus local container is refused; a local run accepts any
      // container.
      if ((willRunRemotely) && (ProviderFactory.isLocalProvider(container.getProviderName())))
      {
         ResourceBundle msg = ResourceBundle.getBundle(MSG);
         String desc = msg.getString(errorMsg);
         desc = MessageFormat.format(
                     desc, getHandledNodeType(), container.getContractID());
         throw new InvalidContractException(desc);
      }

      return (container);
   }

   /**
    * @see
    *      com.ralnoro.dpro.contract.parser.DefaultInternalServiceNodeHandler#handleChildNodes(java.util.List,
    *      com.ralnoro.dpro.contract.parser.ContractRunner,
    *      com.ralnoro.dpro.controller.ContractSession, java.io.File,
    *      com.ralnoro.dpro.common.SerializableMap)
    */
   protected void handleChildNodes(List childNodeList, ContractRunner runner,
         ContractSession session, File contract, SerializableMap params)
         throws IOException, InvalidContractException
   {
      // The container ids stay null unless fromFile, toDir or toFile carries a container
      // attribute, and they drive the checks after the loop.
      String fromContainerID = null, toContainerID = null;
      List filterSetList = new ArrayList(0);
      List mapperList = null;
      boolean isToFile = false;

      // Each child is tested against four separate groups of names (source, destination, filter
      // set, mappers); one element matches at most one group. A repeated source or destination
      // element overwrites the earlier param and container id, while filter sets and mappers
      // accumulate.
      for (Iterator iterator = childNodeList.iterator(); iterator.hasNext();)
      {
         Element elem = (Element)iterator.next();
         String elemName = elem.getName();
         String value = session.replaceVariables(elem.getText());

         // The source ids stored here stay strings until handleExtra resolves them.
         if (elemName.equals("fromFile"))
         {
            params.put(elemName, value);

            fromContainerID = elem.getAttributeValue("container");
            fromContainerID = session.replaceVariables(fromContainerID);
         }
         else if (elemName.equals("fromFileSet"))
         {
            params.put(elemName, value);
         }
         else if (elemName.equals("fromFileList"))
         {
            params.put(elemName, value);

         }
         else if (elemName.equals("fromResults"))
         {
            params.put(elemName, value);
         }

         if (elemName.equals("toDir"))
         {
            params.put(elemName, value);

            toContainerID = elem.getAttributeValue("container");
            toContainerID = session.replaceVariables(toContainerID);
         }
         else if (elemName.equals("toFile"))
         {
            // Remembered so that a mappers element can be rejected once all children are read.
            isToFile = true;

            params.put(elemName, value);

            toContainerID = elem.getAttributeValue("container");
            toContainerID = session.replaceVariables(toContainerID);
         }

         if (elemName.equals("filterSet"))
         {
            // An inline filter set is built on the spot and kept in document order alongside
            // referenced ones.
            FilterSet fs = FilterSetNodeHandler.getFilterSet(elem, getHandledNodeType(), runner,
                  session, contract);
            filterSetList.add(fs);
         }
         else if (elemName.equals(PARAM_FILTER_SET_REF))
         {
            String refid = elem.getAttributeValue("refId");
            String refid2 = session.replaceVariables(refid);
            // A reference is resolved by its substituted refId; the error message shows both the
            // substituted and the raw id.
            FilterSet fs = session.getFilterSet(refid2);

            if (fs == null)
            {
               ResourceBundle msg = runner.getErrorBundle();
               String desc = msg.getString("Error.NoSuchFilterSet.fmt.txt");
               desc = MessageFormat.format(desc, "Copy", refid2, refid);
               throw new InvalidContractException(desc, contract);
            }

            filterSetList.add(fs);
         }

         if (elemName.equals("mappers"))
         {
            // Created lazily, so null means no mappers element appeared, which the toFile check
            // below depends on.
            if (mapperList == null)
               mapperList = new ArrayList(1);

            parseMappersNode(elem, runner, session, contract, mapperList);
         }
      }

      // Naming a container on both the source and the destination is a contract error.
      if ((fromContainerID != null) && (toContainerID != null))
      {
         ResourceBundle msg = ResourceBundle.getBundle(MSG);
         String desc = msg.getString("Error.FromAndToContainersNotAllowed.fmt.txt");
         desc = MessageFormat.format(desc, getHandledNodeType());
         throw new InvalidContractException(desc, contract);
      }

      if (fromContainerID != null)
      {
         ContainerContext ses = checkContainerValidity(session, fromContainerID, params,
               "Error.LocalFromContainerNotAllowed.fmt.txt");
         // The resolved ContainerContext is stored, not the id string.
         params.put("fromContainer", ses);
      }

      if (toContainerID != null)
      {
         ContainerContext ses = checkContainerValidity(session, toContainerID, params,
               "Error.LocalToContainerNotAllowed.fmt.txt");
         params.put("toContainer", ses);
      }

      if (filterSetList.size() > 0)
      {
         FilterSet[] fsArray = new FilterSet[filterSetList.size()];
         fsArray = (FilterSet[])filterSetList.toArray(fsArray);
         // The filter sets are passed as an array in document order; the key is omitted when there
         // are none.
         params.put("filterSet", fsArray);
      }

      if (mapperList != null)
      {
         // A mappers element combined with toFile fails even if it produced no mappers.
         if (isToFile)
         {
            ResourceBundle msg = ResourceBundle.getBundle(MSG);
            String desc = msg.getString("Error.MappersAndToFile.fmt.txt");
            desc = MessageFormat.format(desc, getHandledNodeType());
            throw new InvalidContractException(desc);
         }

         // An empty mappers element adds no "mappers" key.
         if (mapperList.size() > 0)
         {
            Mapper[] array = new Mapper[mapperList.size()];
            array = (Mapper[])mapperList.toArray(array);
            params.put("mappers", array);
         }
      }
   }

   /**
    * @see
    *      com.ralnoro.dpro.contract.parser.DefaultInternalServiceNodeHandler#handleExtra(org.jdom.Element,
    *      com.ralnoro.dpro.contract.parser.ContractRunner,
    *      com.ralnoro.dpro.controller.ContractSession, java.io.File,
    *      com.ralnoro.dpro.common.SerializableMap)
    */
   protected void handleExtra(Element node, ContractRunner runner, ContractSession session,
         File contract, SerializableMap params) throws IOException, InvalidContractException
   {
      // Runs after handleChildNodes. The order fromResults, then fromFileList, then fromFileSet
      // decides which source is resolved; any others stay as id strings.
      String resultsID = (String)params.get("fromResults");
      String fileListID = (String)params.get("fromFileList");
      String fileSetID = (String)params.get("fromFileSet");

      if (resultsID != null)
      {
         ServiceResults results = session.getServiceResultsByID(resultsID);
         FileList fileList = results.getOutputFiles();
         // The results' output files replace the results id under the fromFileList key, so the
         // service sees a file list either way.
         params.put("fromFileList", fileList);
      }
      else
         if (fileListID != null)
         {
            FileList fl = this.getFileListChecked(fileListID, session, runner, contract, false);
            params.put("fromFileList", fl);
         }
         else
            if (fileSetID != null)
            {
               FileSet fs = this.getFileSetChecked(fileSetID, session, runner, contract, false);
               params.put("fromFileSet", fs);
            }
   }
}
