package com.ralnoro.dpro.contract.messages;

import com.ralnoro.dpro.common.FileContents;
import com.ralnoro.dpro.controller.HonorContractContext;

import java.io.Serializable;

/**
 *  Standard Results Event.
 *
 */
    
public class ResultsMessageImpl extends AbstractMessage implements ResultsMessage {
        
    private String resultID;
    private String resultsType;
    private String resultXML;
    /**
     * Null until set. The stored array is the caller's own, not a copy, so changes on either side
     * are shared.
     */
    private OutputFile[] outputFiles;
    /**
     * Always a valid code from 0 to 3, because every assignment goes through setType.
     */
    private int type;

    
    
    private static final long serialVersionUID = 1L;
    
    
    
    
    

    /**
     *   Creates a new instance of ResultsMessageImpl class provided the HonorContractContext
     *
     * @param  hcc   HonorContractContext associated with this Results object.
     * @param  type  Results type code.
     */
    public ResultsMessageImpl(HonorContractContext hcc, int type) {
        super(hcc);
        // Validates the code, so a value outside 0 to 3 makes construction fail with
        // IllegalArgumentException.
        setType(type);
    }
     
    /**
     * A factory only. The new file is not attached to this message until setOutputFile or
     * setOutputFiles is called.
     */
    public OutputFile createOutputFile(String name, FileContents fc) {
        return new OutputFileImpl(name, fc);
    }
    
    
    /**
     * Returns the stored array itself, which may be null.
     */
    public OutputFile[] getOutputFiles() { return outputFiles; }
    
    
    /**
     *  Returns the result identifier.
     *
     *  @return  the result identifier.
     */
    public String getResultID() { return resultID; }
    
    
    /**
     *  Returns the XML results.
     *
     *  @return  the XML results (a <code>String</code>).
     */
    public String getResultXML() { return resultXML; }
    
    
    /**
     *  Returns the results type.
     *
     *  @return  the results type.
     */
    public String getResultsType() { return resultsType; }
    
    
    /**
     *  Returns the event type.
     *
     *  @return  the event type.
     *
     *  @see ResultsMessage
     */
    public int getType() { return type; }
    
    
    /**
     *  Returns whether the event represents an update to existing results
     *  (type code 1 or 2).
     *
     *  @return  <code>true</code>  if the event represents an update to  existing
     *           results otherwise <code>false</code>.
     */
    public boolean isUpdate() { 
        // Codes 1 and 2 count as updates; codes 0 and 3 do not.
        return ((type == 1) || (type == 2));
    }
        
    
    /**
     *  Value validation method; valid type codes are 0 to 3.
     *
     *  @param  type  value to be validated.
     *
     * @return boolean
     */
    private static final boolean isValidType(int type) {
        // The same test as 0 <= type <= 3.
        return (type == 3) ||
            (type == 0) ||
            (type == 1) ||
            (type == 2);
    }    
    
    
    /**
     * Replaces any earlier files with a one-element array. A null argument gives an array holding
     * one null, not an unset field.
     */
    public void setOutputFile(OutputFile file) {
        setOutputFiles(new OutputFile[] {file});
    }
    
    
    public void setOutputFiles(OutputFile[] files) {
        this.outputFiles = files;
    }
    
    
    /**
     *  Sets the result identifier.
     *
     *  @param  resultID  new result identifier.
     */
    public void setResultID(String resultID) { this.resultID = resultID; }
    
    
    /**
     *  Sets the XML results.
     *
     *  @param  resultXML  the XML results.
     */
    public void setResultXML(String resultXML) { this.resultXML = resultXML; }
    
    
    /**
     *  Sets the results type.
     *
     *  @param  resultsType  the results type.
     */
    public void setResultsType(String resultsType) {
        this.resultsType = resultsType;
    }
    
    
    
    
    /**
     *  Sets the event type.
     *
     *  @param  type  event type.
     *
     * @throws IllegalArgumentException When <code>type</code> is not a
     *        valid type code.
     *
     *  @see ResultsMessage
     */
    public void setType(int type) {
        
        // Checked before assigning, so a rejected code leaves the previous type in place.
        if (isValidType(type)) {
            this.type = type;
        } else {
            throw new IllegalArgumentException("Invalid type: " + type);
        }
    }
    
    
    /**
     *  Returns a string representation of the object.
     *
     *  @return  string representation.
     */
    public String toString() {
        return new StringBuffer().
            append("[ResultsMessageImpl: ").
            append("hcc=").append(getHonorContractContext()).
            append("; resultsType=").append(getResultsType()).
            append("; type=").append(getType()).
            append("; resultID=").append(getResultID()).
            append("]").
            toString();
    }
    
    
    /**
     * Pairs a file name with its contents. The fields are public, so they can be changed outside
     * the getters.
     */
    public static class OutputFileImpl
        implements OutputFile, Serializable {
        
        
        private static final long serialVersionUID = 1L;
        
        
        
        public FileContents contents;
        public String name;
        
        
        public OutputFileImpl(String name, FileContents contents) {
            this.name = name;
            this.contents = contents;
        }
        
        
        public FileContents getContents() {
            return contents;
        }
        
        public String getName() {
            return name;
        }
    }    
}
