package wt.servlet;

public
interface RequestInterrupterConstants
{

    String PARENT_REQUEST_ID_PARAM_NAME = "wt.parReqId";
    /**
     * Corresponds to the param name.
     */
    String PARENT_REQUEST_ID_HEADER_NAME = "X-" + PARENT_REQUEST_ID_PARAM_NAME.replace('.', '-');

    String REQUEST_GROUP_PARAM_NAME = "wt.reqGrp";
    /**
     * Corresponds to the param name.
     */
    String REQUEST_GROUP_HEADER_NAME = "X-" + REQUEST_GROUP_PARAM_NAME.replace('.', '-');

} // class
