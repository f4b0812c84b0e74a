package wt.servlet;

/**
 * Supports querying the RequestMBean data.
 */
public
interface RequestMBeanFilter
{


    /**
     * Tests whether a request MBean is accepted by this filter.
     * @param rmbFilterData request MBean to test
     * @return true if the request MBean is accepted
     */
    boolean accept(RequestMBean rmbFilterData);


} // interface
