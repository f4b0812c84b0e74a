/*
 * Adapts Log4J loggers and appenders to a dynamic MBean built on DynamicSelfAwareMBean. Attributes
 * of a Priority type are advertised as String. Reads return the level's text, and writes parse
 * text into a Level. The Password getter is removed, so that attribute cannot be read. For targets
 * implementing OptionHandler, an activateOptions operation is added to the MBeanInfo when it is
 * missing, and invoke serves it by calling the target directly. User-facing messages come from the
 * jmxResource bundle by numeric key.
 */
package wt.log4j.jmx;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;
import java.util.ResourceBundle;

import javax.management.Attribute;
import javax.management.AttributeNotFoundException;
import javax.management.InvalidAttributeValueException;
import javax.management.MBeanAttributeInfo;
import javax.management.MBeanException;
import javax.management.MBeanInfo;
import javax.management.MBeanOperationInfo;
import javax.management.MBeanParameterInfo;
import javax.management.NotCompliantMBeanException;
import javax.management.ReflectionException;

import org.apache.log4j.Level;
import org.apache.log4j.Priority;
import org.apache.log4j.spi.OptionHandler;

import wt.jmx.core.DynamicSelfAwareMBean;
import wt.jmx.core.MBeanUtilities;

/**
<p>
Dynamic MBean base for monitoring Log4J loggers and appenders. Priority attributes are
exposed as strings and OptionHandler targets get an activateOptions operation.
</p>
**/

abstract class DynamicLog4jMonitor extends DynamicSelfAwareMBean
{
	/**
	 * Loaded once for the class. Keys "0", "1" and "20" supply the activateOptions description,
	 * the invoke result message and the invalid-level message.
	 */
	private static final ResourceBundle RESOURCE = ResourceBundle.getBundle(jmxResource.class.getName());

	DynamicLog4jMonitor(final Object targetObject,final Class mbeanInterfaceClass) 
		throws NotCompliantMBeanException 
	{ super(targetObject,mbeanInterfaceClass); }

	/**
	 * Passes consolidateCollectionsAndMaps through to the superclass. Unlike the other
	 * constructor, it declares no NotCompliantMBeanException.
	 */
	DynamicLog4jMonitor(final Object targetObject,
		                  final Class mbeanInterfaceClass,
			                final boolean consolidateCollectionsAndMaps) 
	{
		super(targetObject,mbeanInterfaceClass,consolidateCollectionsAndMaps);
	}

	/**
	Adds Priority to the attribute classes allowed by the superclass.
	**/

	protected Collection<Class> getAdditionalAllowableAttrClasses()
	{
		final Collection<Class> inherited = super.getAdditionalAllowableAttrClasses();
		final int inheritedCount = (inherited != null ? inherited.size() : 0);
		// Sized for the inherited classes plus Priority. A null or empty inherited collection
		// yields a list holding only Priority.
		final ArrayList<Class> classes = new ArrayList<>(1 + inheritedCount);
		if (inheritedCount > 0) classes.addAll(inherited);
		classes.add(Priority.class);
		return classes;
	}

	/**
	Hides the "Password" attribute.
	**/

	protected void adjustMethodMaps(final Map<String,Method> getters,final Map<String,Method> setters) 
	{
		super.adjustMethodMaps(getters,setters);
		// Only the getter map is changed, so a Password setter, if one exists, stays in the setter
		// map.
		getters.remove("Password");
	}

	protected boolean filterDynamicMBeanAttribute(final Map.Entry<String,MBeanAttributeInfo> entry,
		final String attributeName,
		final MBeanAttributeInfo attrInfo,
		final Class attrClass)
	{
		// A true result from the superclass is returned at once, and the Priority rewrite below is
		// skipped.
		if (super.filterDynamicMBeanAttribute(entry,attributeName,attrInfo,attrClass)) return true;
	
		if (Priority.class.isAssignableFrom(attrClass)) {
			//
			// IllegalArgumentException not expected here if MBean interface was valid
			//
		
			final Method getter = getReadMethod(attributeName), setter = getWriteMethod(attributeName);
			// Replaces the entry's info with one typed as String. It keeps the description and
			// sets the readable, writable and is-getter flags from whichever accessors exist, so a
			// client sees, for example, a Level attribute as plain text.
			try { entry.setValue(new MBeanAttributeInfo(
				attributeName,
				String.class.getName(),
				attrInfo.getDescription(),
				(getter != null),(setter != null),(getter != null && getter.getName().startsWith("is"))));}
			catch (IllegalArgumentException e) {}
		}
		
		return false;
	}

	/**
	Exposes a new operation to call activateOptions() on OptionHandler targets that
	do not already expose this function.
	**/

	protected MBeanInfo augmentDynamicMBeanInfo(final MBeanInfo info)
	{
		// Targets that are not OptionHandlers get their MBeanInfo back unchanged.
		if (!(this.getTargetObject() instanceof OptionHandler)) return info;
	
		final MBeanOperationInfo[] opinfos = info.getOperations();
		
		for (int i = 0; i < opinfos.length; i++) { 
			final MBeanOperationInfo opinfo = opinfos[i];
			
			// If a no-argument activateOptions is already declared by the interface, the info is
			// returned as is, so the operation does not appear twice.
			if (ACTIVATE_OPTIONS_OPER_NAME.equals(opinfo.getName()) && opinfo.getSignature().length == 0)
				return info;
		}

		final MBeanOperationInfo activateOptions = new MBeanOperationInfo(ACTIVATE_OPTIONS_OPER_NAME,
			RESOURCE.getString("0"), new MBeanParameterInfo[0],"void",MBeanOperationInfo.ACTION);

		// activateOptions goes first and the existing operations shift up by one. For example, 3
		// existing operations give a 4-element array with them at indexes 1 to 3.
		final MBeanOperationInfo[] replacement = new MBeanOperationInfo[opinfos.length + 1];
		
		replacement[0] = activateOptions;
		if (opinfos.length > 0) System.arraycopy(opinfos,0,replacement,1,opinfos.length);

		// MBeanInfo has no setters, so a new instance is built that copies every other part of the
		// original.
		return new MBeanInfo(info.getClassName(),info.getDescription(),
			info.getAttributes(),info.getConstructors(),replacement,
			info.getNotifications(),info.getDescriptor());
	}

	/**
	Priority values are returned as strings.
	**/

	protected Object getDynamicAttribute(final String attributeName)
		throws AttributeNotFoundException,MBeanException,ReflectionException
	{
		final Object val = super.getDynamicAttribute(attributeName);
	
		// Renders Priority values with toString, for example Level.WARN as "WARN". This matches
		// the String type advertised by filterDynamicMBeanAttribute.
		if (val instanceof Priority)
			return val.toString();
		else
			return val;
	}

	protected void setDynamicAttribute(final Attribute attr)
		throws AttributeNotFoundException,InvalidAttributeValueException,MBeanException,ReflectionException
	{
		final Object val = attr.getValue();
		Attribute modified = null;
		
		// Only non-null values that are not already Priority need conversion. A Priority instance
		// or null passes to the superclass unchanged.
		if (val != null && !(val instanceof Priority)) {
			final String attributeName = attr.getName();
			//
			// Convert values given for Priority setters into Levels
			//
		
			final Method method = getWriteMethod(attributeName);
			
			if (method != null) {
				final Class[] argtypes = method.getParameterTypes();
			
				// Conversion applies only when the setter's first parameter is Priority or a
				// subclass such as Level. Other setters receive the original attribute.
				if (argtypes.length > 0 && Priority.class.isAssignableFrom(argtypes[0])) {
					//
					// Use Level.toLevel(String,Level) instead of .toPriority
					//
					
					final String cleaned = MBeanUtilities.cleanupString(val.toString(),null);

					if (cleaned != null) {
						// With a null default, toLevel returns null for an unknown name such as
						// "VERBOSE", which then raises InvalidAttributeValueException instead of
						// falling back to DEBUG. Known names match regardless of case, so "warn"
						// gives Level.WARN.
						final Level newValue = Level.toLevel(cleaned,null);
						if (newValue == null) throw new InvalidAttributeValueException(
							MBeanUtilities.formatMessage(RESOURCE.getString("20"),attributeName,cleaned));
						modified = new Attribute(attributeName,newValue);
					} else {
						//
						// A blank value sets null
						//
					
						modified = new Attribute(attributeName,null); 
					}
				}
			}
		}
		
		super.setDynamicAttribute((modified != null ? modified : attr));
	}

	public Object invoke(final String actionName,
		final Object[] params,
		final String[] signature)
		throws MBeanException,ReflectionException
	{
		final Object targetObject = this.getTargetObject();
	
		// Only a no-argument activateOptions on an OptionHandler target is handled here. Anything
		// else, including activateOptions with arguments, goes to the superclass.
		if (
			ACTIVATE_OPTIONS_OPER_NAME.equals(actionName)
			&& (signature == null || signature.length <= 0)
			&& (targetObject instanceof OptionHandler))
		{
			((OptionHandler)targetObject).activateOptions();
			// The resource string keyed "1" is returned to the JMX caller as the operation's
			// result.
			return RESOURCE.getString("1");
		}
	
		return super.invoke(actionName,params,signature);
	}
	
	/**
	 * Matched against both the operation names in MBeanInfo and the action names passed to invoke,
	 * so it must equal the OptionHandler method name.
	 */
	private static final String ACTIVATE_OPTIONS_OPER_NAME = "activateOptions";
}
