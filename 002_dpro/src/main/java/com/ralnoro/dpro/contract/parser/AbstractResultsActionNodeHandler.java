package com.ralnoro.dpro.contract.parser;

/**
 * This abstract class is the base class for action node handlers that work
 * with results; it holds the shared element and attribute names.
 */
abstract class AbstractResultsActionNodeHandler extends AbstractActionNodeHandler {

    protected static final String ATTR_ID = "id";
    protected static final String ATTR_PARAM_NAME = "name";
    protected static final String ELEM_PARAM = "param";
    protected static final String ELEM_PARAMS = "params";

    /**
     * '<' joins with a String operand, so this is string concatenation giving "<params>" and
     * "</params>", not char arithmetic.
     */
    protected static final String PARAMS_START_TAG = '<' + ELEM_PARAMS + '>';
    protected static final String PARAMS_END_TAG = "</" + ELEM_PARAMS + '>';
    

    protected AbstractResultsActionNodeHandler(String handledNodeType) {
	super(handledNodeType);
    }

}
