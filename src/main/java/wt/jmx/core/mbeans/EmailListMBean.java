package wt.jmx.core.mbeans;

import javax.management.MBeanOperationInfo;

import wt.jmx.annotations.MBeanOperationImpact;

/**
 * Management interface of EmailList. Its method names and parameter types also form the keys in
 * EmailListMBeanResource.
 */
public interface EmailListMBean extends SelfEmailingMBean {

  /**
   * Also used as the listName key of the list's ObjectName.
   */
  String getName();

  /*
   * Methods to Handle Email Addresses
   */

  /**
   * Get the email addresses in this list as an array.
   *
   * @return The list of email addresses in effect for this EmailListMBean.
   *
   * @see #getAddressList
   * @see #setAddressList
   * @see #addAddresses
   * @see #removeAddresses
   */
  String[] getAddresses();

  /**
   * Get the email addresses in this list as a single comma-delimited string.
   *
   * @return the comma-delimited list of email addresses, or null if the list is empty.
   *
   * @see #getAddresses
   * @see #setAddressList(String)
   * @see #addAddresses(String)
   * @see #removeAddresses(String)
   */
  String getAddressList();

  /**
   * Set the list of email addresses.
   *
   * @param addressList A comma-separated list of personal names and email addresses in RFC 822 format.
   *
   * @see #getAddresses
   * @see #getAddressList
   * @see #addAddresses(String)
   * @see #removeAddresses(String)
   */
  void setAddressList(String addressList) throws IllegalArgumentException;

  /**
   * Changes the list; null or empty input adds nothing.
   */
  @MBeanOperationImpact(MBeanOperationInfo.ACTION)
  void addAddresses(String addressesToAdd) throws IllegalArgumentException;

  /**
   * Addresses not in the list are ignored.
   */
  @MBeanOperationImpact(MBeanOperationInfo.ACTION)
  void removeAddresses(String addressesToRemove) throws IllegalArgumentException;

  /*
   * Custom Methods
   */

  @MBeanOperationImpact(MBeanOperationInfo.ACTION)
  void remove();

} // EmailListMBean
