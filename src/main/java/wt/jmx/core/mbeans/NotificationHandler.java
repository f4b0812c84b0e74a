/*
 * Listens for JMX notifications from one MBean, or from every MBean matching an ObjectName
 * pattern, filters them by type and attribute, and turns each accepted notification into a log4j
 * record and/or an e-mail. The e-mail body is XML, optionally transformed with an XSLT stylesheet.
 * onStart subscribes to MBean server delegate notifications and then attaches to the MBeans that
 * already match, tracking their names in a set guarded by the instance lock. Each subscription
 * passes the MBean's ObjectName as handback, which handleNotification treats as the source name.
 * Filter setters rebuild the filter and re-register it on every tracked MBean. Custom delegates
 * get pre/post calls around each notification, and a counter enforces an optional e-mail send
 * limit.
 */
package wt.jmx.core.mbeans;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.net.URL;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.concurrent.atomic.AtomicInteger;

import javax.mail.internet.InternetAddress;
import javax.management.Attribute;
import javax.management.AttributeChangeNotification;
import javax.management.AttributeChangeNotificationFilter;
import javax.management.MBeanServer;
import javax.management.MBeanServerNotification;
import javax.management.NotCompliantMBeanException;
import javax.management.Notification;
import javax.management.NotificationBroadcaster;
import javax.management.NotificationEmitter;
import javax.management.NotificationFilter;
import javax.management.NotificationFilterSupport;
import javax.management.NotificationListener;
import javax.management.ObjectName;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.xml.sax.ContentHandler;
import org.xml.sax.helpers.AttributesImpl;

import wt.jmx.core.AttributeListWrapper;
import wt.jmx.core.MBeanRegistry;
import wt.jmx.core.MBeanUtilities;
import wt.jmx.core.XMLDumper;
import wt.log4j.Log4jUtilities;
import wt.log4j.LogR;

/**
 * Implementation of the {@link NotificationHandlerMBean} interface; see the
 * documentation of that interface first.
 */
public final class NotificationHandler
        extends Info<NotificationHandlerDelegate>
        implements NotificationHandlerMBean, NotificationListener {

    /**
     * For callers that cannot handle the checked NotCompliantMBeanException; it is rethrown
     * wrapped in an IllegalArgumentException.
     */
    static NotificationHandler newNotificationHandler(
            NotificationHandlerManager manager,
            String name,
            ObjectName targetObjectName) {
        try {
            return new NotificationHandler(manager, name, targetObjectName);
        } catch (NotCompliantMBeanException e) {
            // Should not happen; class NotificationHandler
            // implements NotificationHandlerMBean ...
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * Whether the target is a pattern is captured once, because targetObjectName is final. A
     * pattern gets a 16-slot tracking set and its own delegate listener; a plain name gets a
     * 1-slot set and no delegate listener, and relies on the manager calling
     * handleMatchingMBeanDelegateNotif instead. updateNotifFilter runs while all filter settings
     * are still null, so getFilter returns null and notificationFilter starts as null, meaning
     * unfiltered registrations.
     */
    public NotificationHandler(
            NotificationHandlerManager manager,
            String name,
            ObjectName targetObjectName)
            throws NotCompliantMBeanException {
        super(NotificationHandlerMBean.class,
                NotificationHandlerDelegateFactory.class);
        setOwnerMBean(manager);
        this.manager = manager;
        this.name = name;
        this.targetObjectName = targetObjectName;
        this.targetIsPattern = targetObjectName.isPattern();
        this.mbeansListeningTo = new HashSet<ObjectName>(
                this.targetIsPattern ? 16 : 1);
        this.mbeanServerDelegatePatternListener =
                this.targetIsPattern ? new MBeanServerDelegateListener() : null;
        updateNotifFilter();
    }

    @Override
    public String[][] getObjectNameSuffix() {
        // Returns a single key/value pair: handlerName set to this handler's name, e.g.
        // {{"handlerName", "heapAlert"}}.
        return new String[][]{{"handlerName", this.name}};
    }

    public NotificationHandlerManager getManager() {
        return this.manager;
    }
    
    @Override
    public void addTargetInfoItem(
            String mbeanAttributeName, String displayName) {
        // A null ObjectName marks the item as read from whichever MBean sent the notification;
        // produceBodyXmlEvents substitutes the source name when an item's ObjectName is null.
        addInfoItem(null, mbeanAttributeName, displayName, true);
    }
    
    @Override
    public void insertTargetInfoItem(int index,
            String mbeanAttributeName, String displayName) {
        insertInfoItem(index, null, mbeanAttributeName, displayName, true);
    }
    
    @Override
    public String[] getInfoItemsPreview() {
        ObjectName targetObjectName;
        // A plain target is previewed directly. For a pattern, the first name returned by the
        // set's iterator is used, so repeated calls may preview different matching MBeans; with no
        // match, null is passed on.
        if (!this.targetObjectName.isPattern()) {
            targetObjectName = this.targetObjectName;
        } else {
            // Any MBean matching the pattern will do; it must be null
            // if nothing matches.
            Set<ObjectName> matches =
                    this.mbeanServer.queryNames(this.targetObjectName, null);
            if (matches == null || matches.isEmpty()) {
                targetObjectName = null;
            } else {
                targetObjectName = matches.iterator().next();
            }
        }
        return getInfoItemsPreview(targetObjectName);
    }
    
    @Override
    protected String[] getInfoItemsPreview(ObjectName targetObjectName) {
        // Delegates get the same pre/post bracket as in handleNotification, but with a null
        // notification and handle fixed at true, and their return values are ignored. The finally
        // block runs the post calls in reverse delegate order, so they unwind even when the base
        // preview throws.
        List<NotificationHandlerDelegate> customDelegates =
                getCustomDelegates();
        customDelegates.forEach(customDelegate -> {
            customDelegate.preHandleNotification(
                    this, targetObjectName, null, true);
        });
        try {
            return super.getInfoItemsPreview(targetObjectName);
        } finally {
            for (int i = customDelegates.size() - 1; i >= 0; i--) {
                customDelegates.get(i).postHandleNotification();
            }
        }
    }

    /**
     * Filter returned by getFilter when neither null nor a standard JMX filter expresses the
     * settings. In each of its collections, null means "not configured", and the fields never
     * change after construction.
     */
    public final static class NotifFilter implements NotificationFilter {

        private static final long serialVersionUID = -7258553930427834641L;

        // Bear in mind that these fields are all assigned before
        // the object is published, so they don't need to be
        // volatile.
        private Collection<String> targetTypes;
        private Collection<String> targetTypePrefixes;
        private Collection<String> ignoredTypes;
        private Collection<String> ignoredTypePrefixes;
        private AttributeChangeNotificationFilter attrFilter;

        /**
         * Gets a filter for the given notification types. Exact types and
         * type prefixes (tokens suffixed with '*') may be mixed. Ignored types
         * are always excluded; an <tt>AttributeChangeNotification</tt> is
         * judged only by <tt>attributeChangeTargets</tt> when those are given.
         *
         * <p>
         * NOTE that, if no filter is really needed (e.g., no
         * notifications are ignored, nothing is explicitly targeted), this
         * method returns <tt>null</tt>.
         *
         * @param targetNotificationTypes separated by
         * commas, tabs and/or line breaks; a <tt>'*'</tt> suffixed token (e.g.,
         * <code>jmx.mbeanserver*</code>) covers all notification types that
         * start with the indicated value (without <tt>'*'</tt>); otherwise
         * you have to specify the exact full notification type (for example,
         * <code>jmx.attribute.change,jmx.mbean.registered</code>). Can be
         * <tt>null</tt>.
         * @param ignoredNotificationTypes as per <tt>targetNotificationTypes</tt>,
         * except explicitly for ignoring.
         * @param attributeChangeTargets separated by
         * commas, tabs and/or line breaks; simple tokens only, and only targeting
         * <tt>AttributeChangeNotification</tt>s.
         * @return if some filtering is needed, a <tt>NotificationFilter</tt>;
         * otherwise <tt>null</tt>.
         */
        static NotificationFilter getFilter(String targetNotificationTypes,
                String ignoredNotificationTypes,
                String attributeChangeTargets) {
            // With all three settings null nothing is configured; returning null makes listenTo
            // and updateNotifFilter register without a filter.
            if (targetNotificationTypes == null
                    && ignoredNotificationTypes == null
                    && attributeChangeTargets == null) {
                return null;
            }
            Collection<String> targetTypes = new HashSet<String>();
            Collection<String> targetTypePrefixes = new ArrayList<String>();
            Collection<String> ignoredTypes = new HashSet<String>();
            Collection<String> ignoredTypePrefixes = new ArrayList<String>();
            Collection<String> targetAttributes = new ArrayList<String>();
            // Tokens ending in '*' go to the prefix lists without the '*'. For example,
            // "jmx.attribute.change, jmx.mbean*" yields targetTypes {jmx.attribute.change} and
            // prefixes [jmx.mbean]. Attribute tokens use the two-argument overload, which does not
            // split off '*'.
            getTokens(targetNotificationTypes,
                    targetTypes, targetTypePrefixes);
            getTokens(ignoredNotificationTypes,
                    ignoredTypes, ignoredTypePrefixes);
            getTokens(attributeChangeTargets, targetAttributes);
            boolean noTargetedTypes = targetTypes.isEmpty();
            boolean noTargetedPrefixes = targetTypePrefixes.isEmpty();
            boolean noIgnoredTypes = ignoredTypes.isEmpty();
            boolean noIgnoredPrefixes = ignoredTypePrefixes.isEmpty();
            boolean noAttributesSpecified = targetAttributes.isEmpty();
            // Input made only of separators or whitespace, such as ", ,", produces no tokens and
            // returns null here, just like all-null input.
            if (noTargetedTypes && noTargetedPrefixes
                    && noIgnoredTypes && noIgnoredPrefixes
                    && noAttributesSpecified) {
                return null;
            } else if (noTargetedTypes && !noTargetedPrefixes
                    && noIgnoredTypes && noIgnoredPrefixes
                    && noAttributesSpecified) {
                // This seems a useful special case: just targeted
                // prefixes.
                NotificationFilter JmxNotifFilter =
                        new NotificationFilterSupport();
                // With only target prefixes configured, the standard NotificationFilterSupport is
                // enough: enableType matches by prefix, so "jmx.mbean" accepts both
                // jmx.mbean.registered and jmx.mbean.unregistered.
                Iterator<String> iter = targetTypePrefixes.iterator();
                while (iter.hasNext()) {
                    ((NotificationFilterSupport) JmxNotifFilter).enableType(
                            iter.next());
                }
                return JmxNotifFilter;
            }

            AttributeChangeNotificationFilter attrFilter;
            // Attribute names go into a standard AttributeChangeNotificationFilter. If nothing
            // else is configured, that filter is returned alone, and it then rejects every
            // notification that is not an attribute change.
            if (!noAttributesSpecified) {
                attrFilter = new AttributeChangeNotificationFilter();
                Iterator<String> iter = targetAttributes.iterator();
                while (iter.hasNext()) {
                    attrFilter.enableAttribute(iter.next());
                }
                if (noTargetedTypes && noTargetedPrefixes
                        && noIgnoredTypes && noIgnoredPrefixes) {
                    return attrFilter;
                }
            } else {
                attrFilter = null;
            }

            // Empty collections are passed as null so that isNotificationEnabled can skip them
            // with a null check. For example, setting only ignoredNotificationTypes to
            // "jmx.mbean*" gives a filter that has just ignoredTypePrefixes and accepts every type
            // not starting with jmx.mbean.
            return new NotifFilter(
                    noTargetedTypes ? null : targetTypes,
                    noTargetedPrefixes ? null : targetTypePrefixes,
                    noIgnoredTypes ? null : ignoredTypes,
                    noIgnoredPrefixes ? null : ignoredTypePrefixes,
                    attrFilter);
        }

        /**
         * Splits on tab, line breaks, form feed and comma, but not on space, then trims each
         * piece. So "a b" stays one token while " a , b " gives a and b. Pieces that are empty
         * after trimming are dropped.
         */
        private static void getTokens(String tokensWith,
                Collection<String> tokens) {
            if (tokensWith == null) {
                return;
            }
            StringTokenizer st = new StringTokenizer(tokensWith, "\t\n\r\f,");
            while (st.hasMoreTokens()) {
                String token = st.nextToken().trim();
                if (token.length() > 0) {
                    tokens.add(token);
                }
            }
        }

        static void getTokens(String tokensWith,
                Collection<String> exactTokens,
                Collection<String> prefixes) {
            if (tokensWith == null) {
                return;
            }
            StringTokenizer st = new StringTokenizer(tokensWith, "\t\n\r\f,");
            while (st.hasMoreTokens()) {
                String token = st.nextToken().trim();
                if (token.length() == 0) {
                    // Happens with sequences like ,<whitespace>,,,<whitespace>,
                    continue;
                }
                int index = token.length() - 1;
                // A lone "*" becomes the empty prefix, which startsWith matches for every non-null
                // type.
                if (token.charAt(index) == '*') {
                    prefixes.add(token.substring(0, index));
                } else {
                    exactTokens.add(token);
                }
            }
        }

        /**
         * Leaves every field null; such a filter accepts any notification, because no ignore,
         * attribute or target check applies.
         */
        public NotifFilter() {
        }

        private NotifFilter(Collection<String> targetTypes,
                Collection<String> targetTypePrefixes,
                Collection<String> ignoredTypes,
                Collection<String> ignoredTypePrefixes,
                AttributeChangeNotificationFilter attrFilter) {
            this.targetTypes = targetTypes;
            this.targetTypePrefixes = targetTypePrefixes;
            this.ignoredTypes = ignoredTypes;
            this.ignoredTypePrefixes = ignoredTypePrefixes;
            this.attrFilter = attrFilter;
        }

        /**
         * Checks run in a fixed order: ignored types and prefixes reject first. Next, an
         * AttributeChangeNotification is judged only by attrFilter when one exists, even if
         * targetTypes would exclude its type. Only then do the targets apply. For example, with
         * ignoredTypePrefixes [jmx.attribute], an attribute change of type jmx.attribute.change is
         * rejected before attrFilter is consulted.
         */
        @Override
        public boolean isNotificationEnabled(Notification notification) {
            String type = notification.getType();
            if (type != null) {
                if (this.ignoredTypes != null
                        && this.ignoredTypes.contains(type)) {
                    return false;
                }
                if (this.ignoredTypePrefixes != null) {
                    for (String prefix : this.ignoredTypePrefixes) {
                        if (type.startsWith(prefix)) {
                            return false;
                        }
                    }
                }
            }
            // Note type might be null and attrFilter might still want to
            // pass that.
            if (this.attrFilter != null
                    && notification instanceof AttributeChangeNotification) {
                return this.attrFilter.isNotificationEnabled(notification);
            }
            if (this.targetTypes == null && this.targetTypePrefixes == null) {
                // No explicit target types, so anything not ignored
                // is acceptable.
                return true;
            }
            // We do exclude null types at this point.
            if (type != null) {
                if (this.targetTypes != null
                        && this.targetTypes.contains(type)) {
                    return true;
                }
                if (this.targetTypePrefixes != null) {
                    for (String prefix : this.targetTypePrefixes) {
                        if (type.startsWith(prefix)) {
                            return true;
                        }
                    }
                }
            }
            // Nothing matched a positive target type.
            return false;
        }
    }

    /**
     * The handback is the ObjectName that listenTo or updateNotifFilter passed when registering on
     * that MBean, so the cast yields the notification's source. E-mail and logging settings are
     * read once into locals, so one notification uses a consistent snapshot even if setters run
     * concurrently.
     */
    @Override
    public void handleNotification(
            Notification notification, Object sourceObjectName) {
        try {
            final String notificationHandlerName = this.getName();
            ObjectName sourceObjectName_ = (ObjectName) sourceObjectName;
            final boolean loggerEnabled;
            // The logger and its level are read under outputLoggerLock, the same lock setLogger
            // and logData use when replacing or using outputLogger.
            synchronized (this.outputLoggerLock) {
                final Logger outputLogger_ = this.outputLogger;
                loggerEnabled = outputLogger_ != null
                        && outputLogger_.isEnabledFor(this.outputAsLevel);
            }
            final String emailRecipientListName_ =
                    this.emailRecipientListName;
            final boolean notifyByEmail = emailRecipientListName_ != null;
            final Emailer emailer = notifyByEmail
                    ? Emailer.getInstance(this, false) : null;
            final boolean emailAvailable = emailer != null;
            // A configured list with no emailer is logged as an error on every notification, and
            // no e-mail is attempted.
            if (notifyByEmail && !emailAvailable) {
                this.issueLogger.error(
                        "No emailer available for " + notificationHandlerName);
            }
            final boolean emailerAndListAvailable =
                    emailAvailable && notifyByEmail;
            final InternetAddress[] emailRecipients = emailerAndListAvailable
                    ? emailer.getEmailListAddresses(emailRecipientListName_)
                    : null;
            boolean haveRecipients = emailRecipients != null
                    && emailRecipients.length > 0;
            // A limit of zero or less means unlimited. With a limit of 5 and 5 already sent,
            // doEmail becomes false while logging can still proceed.
            boolean underSendLimit = !emailSendLimitExceeded();
            boolean doEmail = haveRecipients
                    && underSendLimit;
            // The warning is issued only when e-mail could otherwise have gone out, so reaching
            // the send limit does not also produce missing-recipient warnings.
            if (emailerAndListAvailable && underSendLimit
                    && !haveRecipients && this.issueLogger.isEnabledFor(Level.WARN)) {
                this.issueLogger.warn("No recipients in e-mail list "
                        + emailRecipientListName_ + "; no e-mail will be sent by "
                        + notificationHandlerName);
            }
            // Default to handle, but custom delegates may
            // decide that we need not.
            boolean handle = doEmail || loggerEnabled;
            List<NotificationHandlerDelegate> customDelegates =
                    getCustomDelegates();
            // Every delegate is called even after handle has become false, and the trailing '&&
            // handle' lets a delegate veto but never revive handling. For example, if handle is
            // false and a delegate returns true, handle stays false.
            for (NotificationHandlerDelegate customDelegate : customDelegates) {
                handle = customDelegate.preHandleNotification(this, sourceObjectName_,
                        notification, handle) && handle;
            }
            // The try starts after all pre calls, so postHandleNotification runs in reverse
            // delegate order on early return, on success and on exception alike.
            try {
                if (!handle) {
                    return;
                }

                // infoItems, matchingNames and infoValues are filled by getInfoData as parallel
                // lists indexed by item. matchingNames stays null unless e-mail will be sent,
                // since only produceBodyXmlEvents reads it.
                ArrayList<Item> infoItems = new ArrayList<Item>();
                // Matching names are only needed for the e-mail body.
                ArrayList<Collection<ObjectName>> matchingNames =
                        doEmail ? new ArrayList<Collection<ObjectName>>() : null;
                ArrayList<Object> infoValues = new ArrayList<Object>();
                getInfoData(sourceObjectName_, infoItems, matchingNames, infoValues);
                Map<String, Object> readableProperties =
                        AttributeListWrapper.getReadableProperties(notification);

                // The default subject is built from the notification. For example, message "Heap
                // high", type jmx.attribute.change and source X give "Heap high
                // [jmx.attribute.change@X]"; without a message it is just
                // "jmx.attribute.change@X".
                String emailSubject_ = this.emailSubject;
                if (emailSubject_ == null) {
                    String msg = notification.getMessage();
                    String typeDotSource =
                            notification.getType() + '@' + notification.getSource();
                    emailSubject_ = msg != null
                            ? msg + " [" + typeDotSource + ']' : typeDotSource;
                }
                if (loggerEnabled) {
                    logData(sourceObjectName_, notification, readableProperties, emailSubject_,
                            emailRecipients, infoItems, infoValues);
                }
                // The limit is checked again before building the body and once more before
                // sending, since other notifications may have sent e-mail in the meantime. The
                // counter increments only after sendEmail returns normally.
                if (doEmail && !emailSendLimitExceeded()) {
                    String bodyXml = produceBodyXml(sourceObjectName_, notification,
                            readableProperties, emailSubject_, emailRecipients, Locale.getDefault(),
                            infoItems, matchingNames, infoValues,
                            this.lastEmailUntilReset());
                    NotifEmailBodyProvider bodyProvider =
                            new NotifEmailBodyProvider(bodyXml, this.xsltStylesheet);
                    if (!emailSendLimitExceeded()) {
                        emailer.sendEmail(emailRecipients, emailSubject_, bodyProvider);
                        this.emailsSent.incrementAndGet();
                    }
                }
            } finally {
                for (int i = customDelegates.size() - 1; i >= 0; i--) {
                    customDelegates.get(i).postHandleNotification();
                }
            }
        } catch (VirtualMachineError e) {
            // VirtualMachineErrors are rethrown without logging. Other Errors and
            // RuntimeExceptions are logged with the handler's name and then rethrown to the
            // notification's caller.
            throw e;
        } catch (Error e) {
            this.issueLogger.error("Error in handleNotification() for " + this.name, e);
            throw e;
        } catch (RuntimeException e) {
            this.issueLogger.error("Exception in handleNotification() for " + this.name, e);
            throw e;
        }
    }
    
    /**
     * Returns true once the count reaches the limit: a limit of 3 with 3 sent gives true, and a
     * limit of 0 never does.
     */
    private boolean emailSendLimitExceeded() {
        int emailSendLimit_ = this.emailSendLimit;
        return emailSendLimit_ > 0 && this.emailsSent.get() >= emailSendLimit_;
    }
    
    /**
     * True when the next e-mail is the last one before resetEmailsSent is needed. With a limit of
     * 3 and 2 sent, the third e-mail's XML carries lastEmailUntilReset="true".
     */
    private boolean lastEmailUntilReset() {
        int emailSendLimit_ = this.emailSendLimit;
        return emailSendLimit_ > 0 && this.emailsSent.get() >= emailSendLimit_ - 1;
    }
    
    /**
     * Defers the XSLT transform until the emailer first asks for the MIME type or the content.
     * init caches the result and drops the inputs, so both getters return values from the same
     * single transform.
     */
    private final class NotifEmailBodyProvider extends Emailer.EmailBodyProvider {

        private String xmlString;
        private String xsltStylesheet;
        private String mimeType;
        private String content;
        private boolean inited;

        NotifEmailBodyProvider(String xmlString, String xsltStylesheet) {
            this.xmlString = xmlString;
            this.xsltStylesheet = xsltStylesheet;
        }

        @Override
        public synchronized String getMimeType() {
            init();
            return this.mimeType;
        }

        @Override
        public synchronized String getContent() {
            init();
            return this.content;
        }

        private synchronized void init() {
            if (!this.inited) {
                // The MIME type starts as UTF-8 XML and is replaced only when produceBodyText
                // completes a transform.
                String[] mimeType = {"text/xml; charset=UTF-8"};
                this.content = produceBodyText(
                        this.xmlString, this.xsltStylesheet, mimeType);
                this.mimeType = mimeType[0];
                this.xmlString = null;
                this.xsltStylesheet = null;
                this.inited = true;
            }
        }
    }

    private String produceBodyText(String xmlString,
            String xsltStylesheet, String[] mimeTypeInOut) {
        // The raw XML is returned, leaving mimeTypeInOut as given, when there is no stylesheet,
        // the stylesheet cannot be resolved to a URL, no TransformerFactory is available, or the
        // transform throws. Failures are logged rather than propagated.
        if (xsltStylesheet == null) {
            return xmlString;
        }
        URL stylesheetURL =
                MBeanUtilities.getAppropriateURL(xsltStylesheet);
        if (stylesheetURL == null) {
            return xmlString;
        }

        TransformerFactory factory =
                XMLDumper.getTransformerFactory();
        if (factory == null) {
            return xmlString;
        }
        Transformer transformer;
        try {
            StringWriter writer = new StringWriter();
            transformer = factory.newTransformer(new StreamSource(stylesheetURL.toString()));
            transformer.transform(new StreamSource(new StringReader(xmlString)),
                    new StreamResult(writer));
            String result = writer.toString();
            // The output type is written only after the transform has succeeded, so the catch path
            // keeps the caller's XML type.
            mimeTypeInOut[0] = XMLDumper.getOutputMimeTypeWithEncoding(transformer);
            return result;
        } catch (Exception e) {
            this.issueLogger.error("Error attempting to perform "
                    + "XSLT transformation for "
                    + this.name, e);
            return xmlString;
        }
    }

    /**
     * Default key order for log records. Each name is looked up in the map that logData builds
     * from the notification.
     */
    private final static String[] DEFAULT_LOGGER_OUTPUT_ATTRIBUTES = {
        "Time", "Name", "SourceObjectName",
        "class", "type", "userData", "message"
    };
    private final static String[] SUPPORTED_OUTPUT_ATTRIBUTES;

    static {
        // Sorted so that getLoggerOutputAttributesSupported lists names alphabetically.
        // AdditionalInfo and NoAdditionalInfo are keywords that logData interprets as placement
        // controls rather than values.
        final String[] supportedAttrs = {
            "Name", "SourceObjectName", "TargetObjectName",
            "EmailSubject", "EmailRecipients",
            "Time", // java.sql.Timestamp
            "AdditionalInfo", "NoAdditionalInfo", // pseudo-values
            "class", "message", "sequenceNumber", "timeStamp", "type",
            "source", "userData"
        };
        Arrays.sort(supportedAttrs);
        SUPPORTED_OUTPUT_ATTRIBUTES = supportedAttrs;
    }

    private static final String EMAIL_NOTIF_TOP_ELEMENT_NAME =
            "notificationMessage";

    private final NotificationHandlerManager manager;
    private final String name;

    /**
     * Package-visible and read by the inner MBeanServerDelegateListener to match registered names.
     */
    final ObjectName targetObjectName;
    private final MBeanServer mbeanServer = MBeanRegistry.getMBeanServer();
    /**
     * Names of the MBeans this handler is currently registered on. The set is guarded by the
     * instance lock and emptied by stopListening.
     */
    private final Set<ObjectName> mbeansListeningTo;
    private final boolean targetIsPattern;
    /**
     * Non-null only for pattern targets; a plain target's delegate notifications arrive through
     * the manager instead.
     */
    private final NotificationListener mbeanServerDelegatePatternListener;

    final Logger issueLogger = LogR.getLogger(
            NotificationHandler.class.getName());

    private volatile String targetThresholdAttribute;
    private volatile Number targetThreshold;
    private volatile NotificationFilter notificationFilter;
    /**
     * Guarded by the instance lock. stopListening sets it to true so that delegate notifications
     * arriving during or after a stop cannot add new registrations.
     */
    private boolean mbeanServerDelegateListenerOff;
    private volatile String attributeChangeTargets;
    private volatile String targetNotificationTypes;
    private volatile String ignoredNotificationTypes;

    private volatile String emailRecipientListName;
    private volatile String emailSubject;
    /**
     * Evaluates to wt/jmx/core/mbeans/defaultNotifAsHtml.xsl, a path built from this class's
     * package name.
     */
    private static final String DEFAULT_XSLT_STYLESHEET =
            NotificationHandler.class.getPackage().getName().replace('.', '/')
            + "/defaultNotifAsHtml.xsl";
    private volatile String xsltStylesheet = DEFAULT_XSLT_STYLESHEET;
    /**
     * Guards the check-then-log sequence on outputLogger so that setLogger cannot swap the logger
     * between the check and the log call.
     */
    private final Object outputLoggerLock = new Object();
    private volatile Logger outputLogger;
    private volatile Level outputAsLevel = Level.INFO;
    private volatile String[] loggerOutputAttributes =
            DEFAULT_LOGGER_OUTPUT_ATTRIBUTES;
    private volatile boolean useShortFormat;
    private volatile boolean multiLineFormat;
    private volatile String separatorString =
            AttributeListWrapper.getDefaultSeparator();
    private volatile String formatString;
    /**
     * Zero or negative means no limit. emailsSent counts e-mails sent since construction or since
     * the last resetEmailsSent.
     */
    private volatile int emailSendLimit;
    private AtomicInteger emailsSent = new AtomicInteger();

    private void logData(
            ObjectName sourceObjectName, 
            Notification notification, 
            Map<String, Object> readableProperties, 
            String emailSubject,
            InternetAddress[] emailRecipients, 
            List<Item> infoItems, 
            List<Object> infoValues) {
        // Six fixed keys are added first; the notification's readable properties are added
        // afterwards with putAll, so a property with the same name as a fixed key replaces that
        // key's value.
        final Map<String, Object> allNotifAttrs = MBeanUtilities.newHashMap(
                readableProperties.size() + 6, 0.5f);
        allNotifAttrs.put("Name", getName());
        allNotifAttrs.put("SourceObjectName", sourceObjectName);
        allNotifAttrs.put("TargetObjectName", this.targetObjectName);
        allNotifAttrs.put("EmailSubject", emailSubject);
        allNotifAttrs.put("EmailRecipients", emailRecipients);
        allNotifAttrs.put("Time", new Timestamp(notification.getTimeStamp()));
        allNotifAttrs.putAll(readableProperties);

        // Read once so that a concurrent setLoggerOutputAttributes cannot change the list between
        // the two loops.
        final String[] localAttributes_ = this.loggerOutputAttributes;

        // Names of the configured output attributes, which additional
        // info items must not reuse.
        final Set<String> additionalInfoAttrNameDupBlocks = MBeanUtilities.newHashSet(
                localAttributes_.length, 0.5f);
        for (String attrName : localAttributes_) {
            if (!"AdditionalInfo".equals(attrName)) {
                additionalInfoAttrNameDupBlocks.add(attrName);
            }
        }

        // Keeps the output in the configured order.
        final LinkedHashMap<String, Object> outputValues =
                MBeanUtilities.newLinkedHashMap(
                        localAttributes_.length + infoItems.size(), 0.5f);
        boolean additionalInfoAlreadyPlaced = false;
        final Set<String> usedAttrNames = MBeanUtilities.newHashSet(
                localAttributes_.length + infoItems.size(), 0.5f);
        // Configured names that are neither in allNotifAttrs nor keywords are skipped silently.
        // Repeated names are made unique with '_', e.g. "Name,Name" yields keys Name and Name_.
        for (String attrName : localAttributes_) {
            if (allNotifAttrs.containsKey(attrName)) {
                Object validatedValue = allNotifAttrs.get(attrName);
                while (usedAttrNames.contains(attrName)) {
                    // A case like Name repeated many times may occur.
                    attrName += '_';
                }
                outputValues.put(attrName, validatedValue);
                usedAttrNames.add(attrName);
            } else if ("NoAdditionalInfo".equals(attrName)) {
                additionalInfoAlreadyPlaced = true;
            } else if ("AdditionalInfo".equals(attrName)) {
                addAdditionalInfo(outputValues, infoItems, infoValues,
                        additionalInfoAttrNameDupBlocks, usedAttrNames);
                additionalInfoAlreadyPlaced = true;
            }
        }
        // Without either keyword, info items are appended after the configured attributes;
        // NoAdditionalInfo suppresses them entirely.
        if (!additionalInfoAlreadyPlaced && !infoItems.isEmpty()) {
            addAdditionalInfo(outputValues, infoItems, infoValues,
                    additionalInfoAttrNameDupBlocks, usedAttrNames);
        }

        // The wrapper, carrying the current format settings, is the object passed to log4j as the
        // message.
        AttributeListWrapper wrapper =
                AttributeListWrapper.newInstance(outputValues, null);
        wrapper.setShortFormat(this.useShortFormat);
        wrapper.setMultiLineFormat(this.multiLineFormat);
        wrapper.setSeparator(this.separatorString);
        wrapper.setFormatString(this.formatString);

        synchronized (this.outputLoggerLock) {
            // Unlikely, but test it here (vs. in the outer 
            // if) in case we need set outputLogger to
            // null without getting a "race"
            final Logger outputLogger_ = this.outputLogger;
            if (outputLogger_ != null) {
                outputLogger_.log(this.outputAsLevel, wrapper);
            }
        }
    }

    /**
     * The display name, or the attribute name when no display name is set, gets '_' appended until
     * it clashes with neither a configured attribute nor a name already used. For example, an info
     * item named "message" while message is configured becomes "message_". infoValues is indexed
     * in step with infoItems.
     */
    private void addAdditionalInfo(
            final Map<String, Object> outputAttrs,
            List<Item> infoItems, List<Object> infoValues,
            Set<String> additionalInfoAttrNameDupBlocks,
            Set<String> usedAttrNames) {
        for (int i = 0, n = infoItems.size(); i < n; i++) {
            Item item = infoItems.get(i);
            String displayName = item.getDisplayName();
            if (displayName == null) {
                displayName = item.getMBeanAttributeName();
            }
            while (additionalInfoAttrNameDupBlocks.contains(displayName)
                    || usedAttrNames.contains(displayName)) {
                displayName += '_';
            }
            outputAttrs.put(displayName, infoValues.get(i));
            usedAttrNames.add(displayName);
        }
    }

    /**
     * Collects the SAX events into a string with CRLF line ends. If event generation fails,
     * whatever text had been written by then is returned, because produceBodyXmlEvents logs non-VM
     * throwables instead of rethrowing them.
     */
    private String produceBodyXml(
            ObjectName sourceObjectName, 
            Notification notification, 
            Map<String, Object> readableProperties,
            String emailSubject, 
            InternetAddress[] emailRecipients, 
            Locale locale,
            List<Item> infoItems, 
            List<Collection<ObjectName>> matchingNames, 
            List<Object> infoValues,
            boolean lastEmailUntilReset) {
        StringWriter stringWrtr = new StringWriter();
        ContentHandler serializer =
                XMLDumper.getSerializer(stringWrtr, true, "\r\n");
        produceBodyXmlEvents(serializer,
                sourceObjectName, notification, 
                readableProperties, emailSubject, emailRecipients, 
                locale, infoItems, matchingNames, infoValues, lastEmailUntilReset);
        return stringWrtr.toString();
    }
    
    private void produceBodyXmlEvents(
            ContentHandler serializer, 
            ObjectName sourceObjectName, 
            Notification notification, 
            Map<String, Object> readableProperties,
            String emailSubject, 
            InternetAddress[] emailRecipients, 
            Locale locale,
            List<Item> infoItems, 
            List<Collection<ObjectName>> matchingNames, 
            List<Object> infoValues,
            boolean lastEmailUntilReset) {
        // "time" records when the e-mail body was generated; "notifTime" comes from the
        // notification's own timestamp.
        final Timestamp time = new Timestamp(System.currentTimeMillis());
        try {
            serializer.startDocument();

            AttributesImpl attrs = new AttributesImpl();
            XMLDumper.addAttribute(attrs, "time",
                    MBeanUtilities.renderAsTimestampPlusTimeZone(time));
            XMLDumper.addAttribute(attrs, "notifTime",
                    MBeanUtilities.renderAsTimestampPlusTimeZone(
                            new Timestamp(notification.getTimeStamp())));
            XMLDumper.addAttribute(attrs, "subject", emailSubject);
            XMLDumper.addAttribute(attrs, "targetObjectName",
                    this.targetObjectName.toString());
            XMLDumper.addAttribute(attrs, "sourceObjectName",
                    sourceObjectName.toString());
            XMLDumper.addAttribute(attrs, "locale",
                    locale != null ? locale.toString() : "");
            // The attribute is omitted rather than set to false when this is not the last e-mail
            // before the limit.
            if (lastEmailUntilReset) {
                XMLDumper.addAttribute(attrs, "lastEmailUntilReset", "true");
            }
            XMLDumper.startXMLElement(serializer,
                    EMAIL_NOTIF_TOP_ELEMENT_NAME, attrs);

            String emailRecipientListName_ = this.emailRecipientListName;
            // The recipientList element appears only when a list name is configured; it may
            // contain no recipient elements.
            if (emailRecipientListName_ != null) {
                AttributesImpl recipientListAttrs = new AttributesImpl();
                XMLDumper.addAttribute(recipientListAttrs, "name", emailRecipientListName_);
                XMLDumper.startXMLElement(serializer, "recipientList", recipientListAttrs);
                if (emailRecipients != null) {
                    for (InternetAddress recipient : emailRecipients) {
                        XMLDumper.sendSimpleElemToXML(serializer, "recipient", 
                                recipient.toUnicodeString());
                    }
                }
                XMLDumper.endXMLElement(serializer, "recipientList");
            }
            XMLDumper.startXMLElement(serializer, "notification");
            // Each readable property becomes an element named by capitalize, e.g. the key message
            // becomes a Message element.
            for (Map.Entry<String, Object> readableProperty : readableProperties.entrySet()) {
                final String attrName = capitalize(readableProperty.getKey());
                XMLDumper.startXMLElement(serializer, attrName);
                XMLDumper.dumpMBeanAttrValueToXml(serializer, readableProperty.getValue());
                XMLDumper.endXMLElement(serializer, attrName);
            }
            XMLDumper.endXMLElement(serializer, "notification");

            int n = infoItems.size();
            if (n > 0) {
                XMLDumper.startXMLElement(serializer, "additionalInfo");
                for (int i = 0; i < n; i++) {
                    Item infoItem = infoItems.get(i);
                    ObjectName itemMBeanObjectName = infoItem.getMBeanObjectName();
                    // Items added without an ObjectName describe the MBean that sent the
                    // notification.
                    if (itemMBeanObjectName == null) {
                        itemMBeanObjectName = sourceObjectName;
                        // We could optimize to look upward to indicate infoItem
                        // is subsumed under sourceObjectName.
                    }
                    AttributesImpl infoItemAttrs = new AttributesImpl();
                    XMLDumper.addAttribute(infoItemAttrs,
                            "objectName",
                            itemMBeanObjectName.toString());
                    XMLDumper.addAttribute(infoItemAttrs,
                            "attribute",
                            infoItem.getMBeanAttributeName());
                    String itemDisplayName = infoItem.getDisplayName();
                    if (itemDisplayName != null) {
                        XMLDumper.addAttribute(infoItemAttrs,
                                "displayName",
                                itemDisplayName);
                    }
                    XMLDumper.startXMLElement(serializer,
                            "infoItem",
                            infoItemAttrs);
                    Object infoValue = infoValues.get(i);
                    // For a pattern item, infoValue is either an Object[] in the same order as
                    // matchingNames.get(i), with j advancing one slot per match, or a single value
                    // repeated under every matching name.
                    if (itemMBeanObjectName.isPattern()) {
                        XMLDumper.startXMLElement(serializer, "matchingValues");
                        boolean isArray = infoValue instanceof Object[];
                        Object[] array = isArray ? (Object[]) infoValue : null;
                        int j = -1;
                        for (ObjectName matchingName : matchingNames.get(i)) {
                            AttributesImpl matchingValueAttrs = new AttributesImpl();
                            XMLDumper.addAttribute(matchingValueAttrs,
                                    "objectName",
                                    matchingName.toString());
                            XMLDumper.startXMLElement(serializer,
                                    "matchingValue",
                                    matchingValueAttrs);
                            Object value;
                            if (isArray) {
                                j++;
                                value = array[j];
                            } else {
                                value = infoValue;
                            }
                            XMLDumper.dumpMBeanAttrValueToXml(serializer, value);
                            XMLDumper.endXMLElement(serializer, "matchingValue");
                        }
                        XMLDumper.endXMLElement(serializer, "matchingValues");
                    } else {
                        XMLDumper.dumpMBeanAttrValueToXml(serializer, infoValue);
                    }
                    XMLDumper.endXMLElement(serializer, "infoItem");
                }
                XMLDumper.endXMLElement(serializer, "additionalInfo");
            }

            XMLDumper.endXMLElement(serializer, EMAIL_NOTIF_TOP_ELEMENT_NAME);
            serializer.endDocument();
        } catch (Throwable t) {
            this.issueLogger.error("Error producing XML for e-mail notification for " + this.name, t);
            // Only VirtualMachineError escapes; everything else is logged, so the e-mail is still
            // sent with the partial XML.
            if (t instanceof VirtualMachineError) {
                throw (VirtualMachineError) t;
            }
        }
    }

    /**
     * Upper-cases the first character only, e.g. "sequenceNumber" becomes "SequenceNumber". Null
     * and empty input are returned unchanged.
     */
    private static String capitalize(String s) {
        if (s == null || s.length() == 0) {
            return s;
        }
        return s.substring(0, 1).toUpperCase() + s.substring(1);
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public ObjectName getTargetObjectName() {
        return this.targetObjectName;
    }

    @Override
    public synchronized int getNumberMBeansListenedTo() {
        return this.mbeansListeningTo.size();
    }

    @Override
    public String getTargetThresholdAttribute() {
        return this.targetThresholdAttribute;
    }

    @Override
    public void setTargetThresholdAttribute(String attributeName) {
        // The cleaned name is stored and then pushed to every tracked MBean, but only once a
        // threshold value is also set; MBeans tracked later receive it in listenTo.
        this.targetThresholdAttribute = MBeanUtilities.cleanupString(attributeName, null);
        tryToSetThreshold();
    }

    @Override
    public Number getTargetThreshold() {
        return this.targetThreshold;
    }

    @Override
    public void setTargetThreshold(Number threshold) {
        this.targetThreshold = threshold;
        tryToSetThreshold();
    }

    @Override
    public String getAttributeChangeTargets() {
        return this.attributeChangeTargets;
    }

    @Override
    public synchronized void setAttributeChangeTargets(String targets) {
        // Filter setters hold the instance lock so that the rebuild in updateNotifFilter cannot
        // interleave with listenTo or stopListening changing the tracked set.
        this.attributeChangeTargets = MBeanUtilities.cleanupString(targets, null);
        updateNotifFilter();
    }

    @Override
    public String getTargetNotificationTypes() {
        return this.targetNotificationTypes;
    }

    @Override
    public synchronized void setTargetNotificationTypes(String ts) {
        this.targetNotificationTypes = MBeanUtilities.cleanupString(ts, null);
        updateNotifFilter();
    }

    @Override
    public String getIgnoredNotificationTypes() {
        return this.ignoredNotificationTypes;
    }

    @Override
    public synchronized void setIgnoredNotificationTypes(
            String ignoredNotificationTypes_) {
        this.ignoredNotificationTypes = ignoredNotificationTypes_;
        updateNotifFilter();
    }

    @Override
    public String getEmailRecipientListName() {
        return this.emailRecipientListName;
    }

    @Override
    public void setEmailRecipientListName(String emailListName_) {
        this.emailRecipientListName = MBeanUtilities.cleanupString(emailListName_, null);
    }


    @Override
    public String getEmailSubject() {
        return this.emailSubject;
    }

    @Override
    public void setEmailSubject(String subject_) {
        this.emailSubject = MBeanUtilities.cleanupString(subject_, null);
    }

    @Override
    public String getXsltStylesheetURLString() {
        // Resolves the stored stylesheet the same way produceBodyText does; a null result means
        // e-mail bodies are sent as raw XML.
        final URL url = MBeanUtilities.getAppropriateURL(this.xsltStylesheet);
        return url != null ? url.toString() : null;
    }

    @Override
    public String getXsltStylesheet() {
        return this.xsltStylesheet;
    }

    @Override
    public void setXsltStylesheet(String xsltStylesheet_) {
        this.xsltStylesheet = MBeanUtilities.cleanupString(xsltStylesheet_, null);
    }

    @Override
    public String getLogger() {
        final Logger outputLogger_ = this.outputLogger;
        return outputLogger_ != null ? outputLogger_.getName() : null;
    }

    @Override
    public void setLogger(String outputLogger_) {
        // When cleanup yields null, outputLogger becomes null and handleNotification sees
        // loggerEnabled as false, so no log records are written.
        outputLogger_ = MBeanUtilities.cleanupString(outputLogger_, null);
        synchronized (this.outputLoggerLock) {
            this.outputLogger = outputLogger_ != null ? LogR.getLogger(outputLogger_) : null;
        }
    }

    @Override
    public String getLogAsLevel() {
        return this.outputAsLevel.toString();
    }

    @Override
    public void setLogAsLevel(String outputAsLevel_) {
        // Level.toLevel falls back to the current level for an unrecognised name, so "bogus" keeps
        // the level unchanged while "debug" switches to DEBUG.
        outputAsLevel_ = MBeanUtilities.cleanupString(outputAsLevel_, null);
        if (outputAsLevel_ != null) {
            this.outputAsLevel = Level.toLevel(outputAsLevel_, this.outputAsLevel);
        }
    }

    @Override
    public String getLoggerLevel() {
        // Reads and changes the level of the output logger itself, unlike LogAsLevel, which is the
        // level each record is written at.
        return Log4jUtilities.getLevelAsString(this.outputLogger);
    }

    @Override
    public void setLoggerLevel(String logLevel) {
        Log4jUtilities.setLoggerLevel(this.outputLogger, logLevel);
    }

    @Override
    public String getLoggerOutputAttributes() {
        return MBeanUtilities.getStringArrayAsString(this.loggerOutputAttributes);
    }

    @Override
    public void setLoggerOutputAttributes(String loggerOutputAttrs_) {
        // DEFAULT_LOGGER_OUTPUT_ATTRIBUTES is passed as the fallback list.
        this.loggerOutputAttributes = MBeanUtilities.getStringArrayFromString(
                loggerOutputAttrs_, DEFAULT_LOGGER_OUTPUT_ATTRIBUTES);
    }

    @Override
    public String[] getLoggerOutputAttributesSupported() {
        return SUPPORTED_OUTPUT_ATTRIBUTES;
    }

    @Override
    public boolean isUseShortFormat() {
        return this.useShortFormat;
    }

    @Override
    public void setUseShortFormat(boolean useShortFormat_) {
        this.useShortFormat = useShortFormat_;
    }

    @Override
    public boolean isMultiLineFormat() {
        return this.multiLineFormat;
    }

    @Override
    public void setMultiLineFormat(boolean multiLineFormat_) {
        this.multiLineFormat = multiLineFormat_;
    }

    @Override
    public String getSeparatorString() {
        return this.separatorString;
    }

    @Override
    public void setSeparatorString(String separatorString) {
        this.separatorString = AttributeListWrapper.getActualSeparator(separatorString);
    }

    @Override
    public String getFormatString() {
        return this.formatString;
    }

    @Override
    public void setFormatString(String formatString) {
        this.formatString = MBeanUtilities.cleanupString(formatString, null);
    }

    @Override
    public void remove() {
        // The manager performs the removal; this handler keeps no state about being removed.
        this.manager.remove(this);
    }

    /*
     * This means that if this handler is restarted, targetObjectName patterns
     * need to be re-applied (anything that happened while it was stopped is
     * lost).
     */
    private synchronized void startListening() {
        // The delegate listener is registered before the existing MBeans are queried, so an MBean
        // registered in between is picked up by at least one path, and listenToIfNotAlready keeps
        // the two paths from subscribing twice. The flag is cleared first so that delegate
        // notifications arriving during the query are acted on.
        this.mbeanServerDelegateListenerOff = false;
        if (this.targetIsPattern) {
            addMBeanServerDelegateNotifListener(this.mbeanServerDelegatePatternListener);
        } else {
            this.manager.addMBeanServerDelegateListener(this);
        }
        Set<ObjectName> listenTargets;
        if (this.targetIsPattern) {
            listenTargets = this.mbeanServer.queryNames(this.targetObjectName, null);
        } else {
            listenTargets = Collections.singleton(this.targetObjectName);
        }
        listenTargets.forEach(this::listenToIfNotAlready);
    }

    private synchronized void stopListening() {
        // The delegate listener is removed and the flag set before the unsubscribe loop, so no new
        // registration can slip in. Each MBean is unsubscribed with the current filter, which is
        // the one it was registered with, so emitters drop the matching registration.
        if (this.targetIsPattern) {
            removeMBeanServerDelegateNotifListener(this.mbeanServerDelegatePatternListener);
        } else {
            this.manager.removeMBeanServerDelegateListener(this);
        }
        this.mbeanServerDelegateListenerOff = true;
        this.mbeansListeningTo.forEach(name
                -> removeNotifListener(name, this, this.notificationFilter, name));
        this.mbeansListeningTo.clear();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The base class starts first; listening begins only once that start has completed.
        startListening();
    }

    @Override
    protected void onStop() {
        // Listening stops before the base class stops, reversing onStart's order.
        stopListening();
        super.onStop();
    }

    /**
     * Registered with a null filter, so it receives every delegate notification and keeps only
     * those whose MBean name matches the target pattern.
     */
    private final class MBeanServerDelegateListener
            implements NotificationListener {

        @Override
        public void handleNotification(
                Notification notification,
                Object handback) {
            if (!(notification instanceof MBeanServerNotification)) {
                return;
            }
            MBeanServerNotification mbsn = (MBeanServerNotification) notification;
            ObjectName mbeanName = mbsn.getMBeanName();
            // REMEMBER:
            // 'targetObjectName' may be a pattern; or, it may not be a pattern.
            // 'mbeanName' is fully qualified, not a pattern.
            if (!targetObjectName.apply(mbeanName)) {
                return;
            }
            handleMatchingMBeanDelegateNotif(mbsn, mbeanName);
        }
    }

    // For manager to call directly for non-pattern case
    void handleMatchingMBeanDelegateNotif(
            MBeanServerNotification notification,
            ObjectName mbeanName) {
        // The flag is checked under the same lock stopListening holds, so once stop completes no
        // registration can re-add a listener. Unregistration only drops the name from the tracked
        // set, and other delegate notification types fall through the switch without effect.
        String type = notification.getType();
        synchronized (this) {
            if (this.mbeanServerDelegateListenerOff) {
                // Handler is stopped or being stopped.
                return;
            }
            switch (type) {
                case MBeanServerNotification.REGISTRATION_NOTIFICATION:
                    listenToIfNotAlready(mbeanName);
                    break;
                case MBeanServerNotification.UNREGISTRATION_NOTIFICATION:
                    this.mbeansListeningTo.remove(mbeanName);
                    break;
            }
        }
    }

    private void tryToSetThreshold() {
        final String targetThresholdAttribute_ = this.targetThresholdAttribute;
        final Number targetThreshold_ = this.targetThreshold;
        // Pushes the threshold to every tracked MBean under the instance lock, but only when both
        // the attribute name and the value are non-null.
        if (targetThresholdAttribute_ != null && targetThreshold_ != null) {
            synchronized (this) {
                this.mbeansListeningTo.forEach(this::tryToSetThreshold);
            }
        }
    }

    private void tryToSetThresholdIfApprop(ObjectName name) {
        final String targetThresholdAttribute_ = this.targetThresholdAttribute;
        final Number targetThreshold_ = this.targetThreshold;
        // Same both-non-null condition as the bulk version, applied to one MBean as it is being
        // subscribed.
        if (targetThresholdAttribute_ != null && targetThreshold_ != null) {
            tryToSetThreshold(name);
        }
    }

    private void tryToSetThreshold(ObjectName name) {
        final String targetThresholdAttribute_ = this.targetThresholdAttribute;
        final Number targetThreshold_ = this.targetThreshold;
        // A failed setAttribute on one MBean is logged and does not stop the loop over the
        // remaining MBeans.
        try {
            MBeanRegistry.getMBeanServer().setAttribute(
                    name, new Attribute(targetThresholdAttribute_, targetThreshold_));
        } catch (Exception e) {
            this.issueLogger.error("Could not set "
                    + targetThresholdAttribute_ + " to "
                    + targetThreshold_ + " on " + name
                    + " from " + getName(), e);
        }
    }

    private synchronized void listenToIfNotAlready(ObjectName name) {
        // Re-entrant with startListening and handleMatchingMBeanDelegateNotif, which already hold
        // the instance lock.
        if (!this.mbeansListeningTo.contains(name)) {
            listenTo(name);
        }
    }

    /**
     * To be called only when adding a new listener; it's dangerous to call at
     * other times while there is any possibility of the filter changing
     * concurrently.
     */
    private void listenTo(ObjectName name) {
        // MBeans that cannot broadcast are skipped and never enter mbeansListeningTo. For the
        // rest, any earlier registration of this listener is removed first so that the same
        // listener does not end up registered twice on one MBean.
        if (!MBeanRegistry.isObjectNameInstanceOf(name, NotificationBroadcaster.class.getName())) {
            // Not a broadcaster, so there is nothing to listen to.
            return;
        }
        try {
            // Flag: this could maybe cause other problems---another
            // NotificationHandler trying to listen? just point out strangeness 
            // to correct MBean in that case?
            this.mbeanServer.removeNotificationListener(name, this);
        } catch (Exception e) {
            // Might be expected if was not previously listening.
            if (this.issueLogger.isDebugEnabled()) {
                this.issueLogger.debug("Apparently was not listening to "
                        + name + " from " + getName(), e);
            }
        }
        // The MBean's own name is the handback, which handleNotification casts back into the
        // source ObjectName.
        addNotifListener(name, this, this.notificationFilter, name);
        tryToSetThresholdIfApprop(name);
        synchronized (this) {
            this.mbeansListeningTo.add(name);
        }
    }

    /**
     * There is a small exposure - i.e., race - so that events already being
     * delivered will still use the "old" filter. Too obscure to worry about.
     */
    private synchronized void updateNotifFilter() {
        // Set the filter, then toss the *old* and add the *new*.
        NotificationFilter newJmxNotifFilter =
                NotifFilter.getFilter(this.targetNotificationTypes,
                        this.ignoredNotificationTypes,
                        this.attributeChangeTargets);
        final NotificationFilter oldNotificationFilter =
                this.notificationFilter;
        // Reached from the constructor with an empty set, this call only stores the filter. When
        // both old and new filters are null, there is nothing to re-register.
        if (newJmxNotifFilter == null && oldNotificationFilter == null) {
            // Nothing to do.
            return;
        }
        this.notificationFilter = newJmxNotifFilter;
        // If NotificationFilter allowed us to change it
        // dynamically while it was in use, we wouldn't have 
        // to worry ...
        this.mbeansListeningTo.forEach(name -> {
            boolean targetHasNotificationEmitter =
                    MBeanRegistry.isObjectNameInstanceOf(
                    name, NotificationEmitter.class.getName());
            if (targetHasNotificationEmitter) {
                // An emitter can remove just the old registration,
                // so add the new one first.
                addNotifListener(name, this, newJmxNotifFilter, name);
            }
            removeNotifListener(name, this, oldNotificationFilter, name);
            if (!targetHasNotificationEmitter) {
                // Removal dropped every registration of this listener,
                // so add the new one afterwards.
                addNotifListener(name, this, newJmxNotifFilter, name);
            }
        });
    }

    private void addNotifListener(
            ObjectName name,
            NotificationListener listener,
            NotificationFilter filter,
            Object handback) {
        // Failures are logged rather than thrown, so listenTo still records the name as tracked.
        try {
            this.mbeanServer.addNotificationListener(name, listener, filter, handback);
        } catch (Exception e) {
            this.issueLogger.error("Could not add listener to " + name
                    + " from " + getName(), e);
        }
    }

    void addMBeanServerDelegateNotifListener(
            NotificationListener listener) {
        // Null filter and null handback; removeMBeanServerDelegateNotifListener removes with the
        // same nulls.
        addNotifListener(MBeanRegistry.MBEAN_SERVER_DELEGATE_OBJECTNAME, listener, null, null);
    }

    private void removeNotifListener(
            ObjectName name,
            NotificationListener listener,
            NotificationFilter filter,
            Object handback) {
        try {
            // For an emitter, the four-argument removal drops only the registration matching
            // listener, filter and handback; the two-argument form drops every registration of the
            // listener on that MBean.
            if (this.mbeanServer.isInstanceOf(name, NotificationEmitter.class.getName())) {
                this.mbeanServer.removeNotificationListener(name, listener, filter, handback);
            } else {
                this.mbeanServer.removeNotificationListener(name, listener);
            }
        } catch (Exception e) {
            // Might expect this if dynamic ObjectNames, or Notifications 
            // being fired under weird races?
            this.issueLogger.error("Could not remove listener from " + name
                    + " for " + getName(), e);
        }
    }

    void removeMBeanServerDelegateNotifListener(
            NotificationListener listener) {
        removeNotifListener(MBeanRegistry.MBEAN_SERVER_DELEGATE_OBJECTNAME, listener, null, null);
    }

    @Override
    public int getEmailSendLimit() {
        return this.emailSendLimit;
    }

    @Override
    public void setEmailSendLimit(int emailSendLimit) {
        // The counter is left as is, so lowering the limit to or below emailsSent stops e-mail
        // immediately.
        this.emailSendLimit = emailSendLimit;
    }

    @Override
    public int getEmailsSent() {
        return this.emailsSent.get();
    }

    @Override
    @Deprecated
    public void setCustomDelegateFactoryClass(String factoriesCsv)
            throws ClassCastException, ClassNotFoundException, 
            IllegalAccessException, InstantiationException {
        // Delegates to the base class, passing NotificationHandlerDelegateFactory as the required
        // factory type.
        super.setCustomDelegateFactoryClass(
                factoriesCsv, NotificationHandlerDelegateFactory.class);
    }

    @Override
    public void resetEmailsSent() {
        // Clearing the counter lets e-mail resume after the send limit has been reached.
        this.emailsSent.set(0);
    }

    @Override
    public String[] viewXsltStylesheet() throws IOException {
        return MBeanUtilities.tail(MBeanUtilities.getReader(this.xsltStylesheet), 0L, 0L, true);
    }

    @Override
    public void emailXsltStylesheet(String emailTo, String emailSubject) throws IOException {
        Emailer emailer = Emailer.getInstance(this, true);
        emailer.emailTextFile(this.xsltStylesheet,
                emailTo, emailSubject, 0L, 0L);
    }
    
}
