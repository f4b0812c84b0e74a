/*
 * Management interface of a notification handler. A getter paired with a setter exposes a
 * read-write attribute, a getter alone a read-only one, and each other method an operation whose
 * impact is declared through MBeanOperationImpact: ACTION for methods that change state, INFO for
 * those that only return or send data. The descriptions and parameter names shown for these
 * members come from NotificationHandlerMBeanResource.
 */
package wt.jmx.core.mbeans;

import java.io.IOException;

import javax.management.MBeanOperationInfo;
import javax.management.ObjectName;

import wt.jmx.annotations.MBeanOperationImpact;

public interface NotificationHandlerMBean extends InfoMBean
{
    /**
     * Name, target object name and listener count have no setters and so are read-only.
     */
    String getName();
    ObjectName getTargetObjectName();
    int getNumberMBeansListenedTo();

    String getTargetThresholdAttribute();
    void setTargetThresholdAttribute(String thresholdAttribute);

    Number getTargetThreshold();
    void setTargetThreshold(Number targetThreshold);

    String getAttributeChangeTargets();
    void setAttributeChangeTargets(String attributeChangeTargetsText);

    String getTargetNotificationTypes();
    void setTargetNotificationTypes(String targetNotificationTypes);

    String getIgnoredNotificationTypes();
    void setIgnoredNotificationTypes(String ignoredNotificationTypes);

    String getEmailRecipientListName();
    void setEmailRecipientListName(String emailRecipientListName);

    String getEmailSubject();
    void setEmailSubject(String emailSubject);

    String getXsltStylesheetURLString();
    /**
     * Two read-only views with one setter: getXsltStylesheet returns the value as set,
     * getXsltStylesheetURLString the resolved absolute URL form.
     */
    String getXsltStylesheet();
    void setXsltStylesheet(String xsltStylesheetName);

    String getLogger();
    void setLogger(String loggerName);

    String getLogAsLevel();
    void setLogAsLevel(String logAsLevel);

    String getLoggerLevel();
    void setLoggerLevel(String level);

    String getLoggerOutputAttributes();
    void setLoggerOutputAttributes(String loggerOutputAttributes);
    /**
     * Read-only list of names accepted by setLoggerOutputAttributes.
     */
    String[] getLoggerOutputAttributesSupported();

    boolean isUseShortFormat();
    void setUseShortFormat(boolean useShortFormat);

    boolean isMultiLineFormat();
    void setMultiLineFormat(boolean multiLineFormat);

    String getSeparatorString();
    void setSeparatorString(String separatorString);
    
    String getFormatString();
    void setFormatString(String formatString);

    int getEmailSendLimit();
    void setEmailSendLimit(int emailSendLimit);
    
    /**
     * Read-only counter compared with EmailSendLimit; only resetEmailsSent changes it from
     * outside.
     */
    int getEmailsSent();
    
    /**
     * Redeclared from InfoMBean so that this interface carries its own description key.
     */
    @Override
    String[] getInfoItemsPreview();
    
    @MBeanOperationImpact(MBeanOperationInfo.ACTION)
    void addTargetInfoItem(String mbeanAttributeName, String displayName);
    
    /**
     * infoItemIdx is the position of the item to insert in front of.
     */
    @MBeanOperationImpact(MBeanOperationInfo.ACTION)
    void insertTargetInfoItem(int infoItemIdx, String mbeanAttributeName, String displayName);
    
    @MBeanOperationImpact(MBeanOperationInfo.ACTION)
    void resetEmailsSent();
    
    /**
     * Returns the stylesheet content as an array of strings; reading it can raise IOException.
     */
    @MBeanOperationImpact(MBeanOperationInfo.INFO)
    String[] viewXsltStylesheet() throws IOException;

    @MBeanOperationImpact(MBeanOperationInfo.INFO)
    void emailXsltStylesheet(String recipients, String subject) throws IOException;
    
    /**
     * Redeclared so its description and parameter names can refer to
     * NotificationHandlerDelegateFactory.
     */
    @Override
    @MBeanOperationImpact(MBeanOperationInfo.ACTION)
    void addCustomDelegateFactory(String factoryName, String factoryClass) throws ClassNotFoundException, InstantiationException, IllegalAccessException;
    
    /**
     * Declared as an ACTION operation because it disables the handler and takes it out of the
     * management console.
     */
    @MBeanOperationImpact(MBeanOperationInfo.ACTION)
    void remove();
}
