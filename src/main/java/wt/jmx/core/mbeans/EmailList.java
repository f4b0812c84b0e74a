/*
 * Keeps a named, sorted set of e-mail addresses that belongs to an Emailer and exposes it as an
 * MBean whose attributes and operations take and return comma-separated address strings. Every
 * incoming string goes through parseAddressesString first, which turns it into an InternetAddress
 * array or an IllegalArgumentException before the set is touched. Reads go through
 * getEmailAddresses, which copies the set to an array. Every access synchronizes on the set
 * itself, and removing the whole list is handed to the owning Emailer.
 */
package wt.jmx.core.mbeans;

import java.util.Arrays;
import java.util.Comparator;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.TreeSet;

import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import javax.management.NotCompliantMBeanException;

import wt.jmx.core.MBeanUtilities;
import wt.jmx.core.SelfAwareMBean;

public final class EmailList extends SelfAwareMBean implements EmailListMBean {

  /*
   * Private Constants
   */

  private static final ResourceBundle RESOURCE = ResourceBundle.getBundle(mbeansResource.class.getName());

  /*
   * Accessible Constants
   */

  static Comparator<InternetAddress> emailAddressComparator = (emailAddress1, emailAddress2) -> {
    return emailAddress1.toUnicodeString().compareTo(emailAddress2.toUnicodeString());
  };

  /*
   * Attributes
   */

  private final Emailer emailer;
  private final String name;      // name of this email list

  // set of email addresses in this list:
  private final Set<InternetAddress> emailAddresses;

  /*
   * Factory Methods
   */

  public static EmailList newEmailList(final Emailer emailer, final String name) {
    try {
      return new EmailList(emailer, name);
    }
    catch (NotCompliantMBeanException impossibleException) {
      // Wraps the checked exception so that callers of the factory need no throws clause.
      throw new IllegalArgumentException(impossibleException);
    }
  } // newEmailList(Emailer,String)

  /*
   * Constructors
   */

  public EmailList(final Emailer emailer, final String name) throws NotCompliantMBeanException {
    super(EmailListMBean.class);
    setOwnerMBean(emailer);
    this.emailer = emailer;
    this.name = name;
    emailAddresses = new TreeSet<InternetAddress>(emailAddressComparator);
  } // constructor(Emailer,String)

  /*
   * Override Methods
   */

  @Override
  public String[][] getObjectNameSuffix() {
    // Row 0 holds the grouping key-value pair and row 1 the pair that tells lists apart, which is
    // taken from the list name.
    return new String[][] {
      // 0: grouping attribute(s)
      { "emailerGrouping", "EmailLists" },

      // 1: singularizing attribute(s)
      { "listName", getName() },
    };
  } // getObjectNameSuffix()

  /*
   * General Methods
   */

  public Emailer getEmailer() {
    return emailer;
  } // getEmailer()

  /*
   * EmailListMBean Interface - General Attributes
   */

  @Override
  public String getName() {
    return name;
  } // getName()

  @Override
  public String[] getAddresses() {
    InternetAddress[] emailAddresses = getEmailAddresses();
    String[] result = new String[emailAddresses.length];
    for (int i = 0; i < emailAddresses.length; i++)
      result[i] = emailAddresses[i].toUnicodeString();
    return result;
  } // getAddresses()

  @Override
  public String getAddressList() {
    InternetAddress[] emailAddresses = getEmailAddresses();
    // An empty list yields null rather than an empty string; otherwise InternetAddress.toString
    // joins the addresses with ", ".
    return (emailAddresses == null || emailAddresses.length == 0)
      ? null // return null when empty
      : InternetAddress.toString(emailAddresses);
  } // getAddressList()

  @Override
  public void setAddressList(final String addressList) throws IllegalArgumentException {
    // Parsing runs before the lock and the clear, so malformed input throws and leaves the current
    // contents intact.
    InternetAddress[] addresses = parseAddressesString(addressList);
    // A null argument leaves the list unchanged; any other value replaces the whole contents.
    if (addressList != null) {
      synchronized (emailAddresses) {
        emailAddresses.clear();
        emailAddresses.addAll(Arrays.asList(addresses));
      }
    }
  } // setAddressList(String)

  InternetAddress[] getEmailAddresses() {
    // Copies under the lock so callers can loop over the array while other threads change the set.
    synchronized (emailAddresses) {
      // return copy of internal list:
      return emailAddresses.toArray(new InternetAddress[emailAddresses.size()]);
    }
  } // getEmailAddresses()

  /*
   * EmailListMBean Interface - General Operations
   */

  @Override
  public void addAddresses(final String addressList) throws IllegalArgumentException {
    InternetAddress[] addresses = parseAddressesString(addressList);
    synchronized (emailAddresses) {
      // Adding an address whose string form is already present has no effect.
      emailAddresses.addAll(Arrays.asList(addresses));
    }
  } // addAddresses(String)

  private InternetAddress[] parseAddressesString(final String addressList) throws IllegalArgumentException {
    String cleanedAddressList = MBeanUtilities.cleanupString(addressList, null);
    // handle null:
    if (cleanedAddressList == null) {
      // When cleanup gives null, add and remove change nothing, and setAddressList with a non-null
      // argument clears the list.
      return new InternetAddress[0]; // return empty array
    }
    // handle non-null:
    try {
      return InternetAddress.parse(cleanedAddressList);
    }
    catch (AddressException addressException) {
      // getPos is negative when no position is known; otherwise the input is split there, so for
      // input "abcdef" and position 2 the message gets "ab" and "cdef".
      int pos = addressException.getPos();
      if (pos >= 0)
        throw new IllegalArgumentException(
          MBeanUtilities.formatMessage(
            RESOURCE.getString("3"),
            cleanedAddressList.substring(0, pos),
            cleanedAddressList.substring(pos)));
      throw new IllegalArgumentException(
        MBeanUtilities.formatMessage(
          RESOURCE.getString("4"),
          cleanedAddressList));
    }
  } // parseAddressesString(String)

  @Override
  public void removeAddresses(final String addressList) throws IllegalArgumentException {
        InternetAddress[] addresses = parseAddressesString(addressList);
    synchronized (emailAddresses) {
      // Matching goes through the comparator, so an entry is removed only when its Unicode form
      // equals the parsed one, personal name included.
      for (InternetAddress address : addresses)
        emailAddresses.remove(address);
    }
  } // removeAddresses(String)

  @Override
  public void remove() {
    getEmailer().remove(this);
  } // remove()

} // EmailList
