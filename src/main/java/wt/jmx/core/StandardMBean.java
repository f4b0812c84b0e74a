package wt.jmx.core;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.Set;

import javax.management.Attribute;
import javax.management.AttributeList;
import javax.management.MBeanAttributeInfo;
import javax.management.MBeanInfo;
import javax.management.MBeanNotificationInfo;
import javax.management.MBeanOperationInfo;
import javax.management.MBeanParameterInfo;
import javax.management.NotCompliantMBeanException;
import javax.management.NotificationBroadcaster;
import javax.management.ObjectName;

import wt.jmx.annotations.MBeanOperationImpact;
import wt.jmx.core.mbeans.Dumper;
import wt.jmx.resources.MBeanRBUtility;

/**
 * Base of the MBeans of this tree. The MBeanInfo comes from the MBean interface, with texts and
 * parameter names from the interface's XxxMBeanResource bundle (keys as built by
 * {@link MBeanRBUtility}; the bundles of super-interfaces are searched too), operation impacts
 * from {@link MBeanOperationImpact} and the notifications of an emitter. Subclasses may adjust
 * it in {@link #createMBeanInfo(MBeanInfo)}; it is built on first use and cached.
 */
public abstract class StandardMBean extends javax.management.StandardMBean {

	protected StandardMBean(Class<?> mbeanInterface) throws NotCompliantMBeanException {
		super(mbeanInterface);
	}

	/**
	 * @param mbeanInterface  the MBean interface
	 * @param isMXBean        whether the interface is an MXBean interface
	 */
	protected StandardMBean(Class<?> mbeanInterface, boolean isMXBean) {
		super(mbeanInterface,isMXBean);
	}

	/**
	 * Gets the ObjectName of this MBean.
	 */
	public abstract ObjectName getObjectName();

	@Override
	public MBeanInfo getMBeanInfo() {
		MBeanInfo info = getCachedMBeanInfo();
		if (info != null) { return info; }

		// The JDK info, with texts from the hooks below
		info = super.getMBeanInfo();
		MBeanNotificationInfo[] notifs = info.getNotifications();
		if (this instanceof NotificationBroadcaster) {
			notifs = ((NotificationBroadcaster)this).getNotificationInfo();
		}
		info = new MBeanInfo(info.getClassName(),info.getDescription(),info.getAttributes(),
			info.getConstructors(),sort(info.getOperations()),notifs,info.getDescriptor());
		info = createMBeanInfo(info);
		cacheMBeanInfoInInstance(info);
		return info;
	}

	/**
	 * Hook for subclasses to adjust the MBeanInfo before it is cached.
	 *
	 * @param info  the MBeanInfo built from the MBean interface
	 * @return  the MBeanInfo to use
	 */
	protected MBeanInfo createMBeanInfo(MBeanInfo info) {
		return info;
	}

	/**
	 * Caches the given MBeanInfo in this instance; {@link #getMBeanInfo()} returns it from then on.
	 */
	protected void cacheMBeanInfoInInstance(MBeanInfo info) {
		super.cacheMBeanInfo(info);
	}

	/**
	 * The JDK would cache its intermediate info here; caching is left to {@link #getMBeanInfo()}.
	 */
	@Override
	protected void cacheMBeanInfo(MBeanInfo info) {
	}

	/**
	 * Returns a copy of the operations sorted by name, then signature.
	 */
	protected static MBeanOperationInfo[] sort(MBeanOperationInfo[] ops) {
		final MBeanOperationInfo[] sorted = ops.clone();
		Arrays.sort(sorted,Comparator.comparing((MBeanOperationInfo op) -> op.getName())
			.thenComparing(op -> Arrays.toString(getTypes(op.getSignature()))));
		return sorted;
	}

	/**
	 * Gets the attributes through {@link #getAttribute(String)}, so overrides apply; attributes
	 * that cannot be read are left out.
	 */
	@Override
	public AttributeList getAttributes(String[] attributes) {
		final AttributeList list = new AttributeList(attributes.length);
		for (String name : attributes) {
			try {
				list.add(new Attribute(name,getAttribute(name)));
			} catch (Exception e) {
				// left out, as the MBeanServer does
			}
		}
		return list;
	}

	/**
	 * Sets the attributes through {@link #setAttribute(Attribute)}, so overrides apply; returns
	 * those set.
	 */
	@Override
	public AttributeList setAttributes(AttributeList attributes) {
		final AttributeList list = new AttributeList(attributes.size());
		for (Attribute attribute : attributes.asList()) {
			try {
				setAttribute(attribute);
				list.add(new Attribute(attribute.getName(),attribute.getValue()));
			} catch (Exception e) {
				// left out, as the MBeanServer does
			}
		}
		return list;
	}

	/**
	 * E-mails styled data on this MBean (and optionally its "children") to a list of addresses
	 * or an e-mail list.
	 */
	public void emailThisMBean(String addressesOrEmailList, String subject, boolean includeChildren) throws Exception {
		ObjectName objectName = getObjectName();
		if (includeChildren)
			objectName = new ObjectName(objectName.toString() + ",*");
		Dumper.getInstance(this,true).emailMBeans(objectName,addressesOrEmailList,subject,false,null,true);
	}

	@Override
	protected String getDescription(MBeanInfo info) {
		return getText(MBeanRBUtility.getResourceBundleKey(getMBeanInterface().getSimpleName()),super.getDescription(info));
	}

	@Override
	protected String getDescription(MBeanAttributeInfo info) {
		final String name = info.getName();
		String text = getText(MBeanRBUtility.getResourceBundleKey("get" + name),null);
		if (text == null)
			text = getText(MBeanRBUtility.getResourceBundleKey("is" + name),null);
		if (text == null)
			text = getText(MBeanRBUtility.getResourceBundleKey("set" + name,new String[] {info.getType()}),null);
		return (text != null ? text : super.getDescription(info));
	}

	@Override
	protected String getDescription(MBeanOperationInfo info) {
		return getText(MBeanRBUtility.getResourceBundleKey(info.getName(),getTypes(info.getSignature())),super.getDescription(info));
	}

	@Override
	protected String getDescription(MBeanOperationInfo op, MBeanParameterInfo param, int sequence) {
		return getText(MBeanRBUtility.getResourceBundleDescrKey(op.getName(),getTypes(op.getSignature()),sequence),
			super.getDescription(op,param,sequence));
	}

	@Override
	protected String getParameterName(MBeanOperationInfo op, MBeanParameterInfo param, int sequence) {
		return getText(MBeanRBUtility.getResourceBundleNameKey(op.getName(),getTypes(op.getSignature()),sequence),
			super.getParameterName(op,param,sequence));
	}

	@Override
	protected int getImpact(MBeanOperationInfo info) {
		final String[] types = getTypes(info.getSignature());
		for (Method method : getMBeanInterface().getMethods()) {
			if (method.getName().equals(info.getName()) && method.getParameterCount() == types.length) {
				final Class<?>[] paramTypes = method.getParameterTypes();
				boolean match = true;
				for (int i = 0; i < types.length && match; i++)
					match = paramTypes[i].getName().equals(types[i]);
				if (match) {
					final MBeanOperationImpact impact = method.getAnnotation(MBeanOperationImpact.class);
					return (impact != null ? impact.value() : MBeanOperationInfo.UNKNOWN);
				}
			}
		}
		return MBeanOperationInfo.UNKNOWN;
	}

	/**
	 * Looks the key up in the bundles of the MBean interface and its super-interfaces.
	 */
	private String getText(String key, String defaultText) {
		for (ResourceBundle bundle : getBundles()) {
			try {
				return bundle.getString(key);
			} catch (MissingResourceException e) {
				// try the next one
			}
		}
		return defaultText;
	}

	private List<ResourceBundle> getBundles() {
		List<ResourceBundle> list = bundles;
		if (list == null) {
			final Set<Class<?>> interfaces = new LinkedHashSet<>();
			addInterfaces(getMBeanInterface(),interfaces);
			list = new ArrayList<>();
			for (Class<?> iface : interfaces) {
				try {
					list.add(ResourceBundle.getBundle(MBeanRBUtility.getRbInfoClassnameFromMBeanInterfaceName(iface.getName()),
						Locale.getDefault(),iface.getClassLoader()));
				} catch (MissingResourceException e) {
					// no texts for this interface
				}
			}
			bundles = list;
		}
		return list;
	}

	private static void addInterfaces(Class<?> iface, Set<Class<?>> interfaces) {
		if (iface != null && interfaces.add(iface)) {
			for (Class<?> superInterface : iface.getInterfaces())
				addInterfaces(superInterface,interfaces);
		}
	}

	private static String[] getTypes(MBeanParameterInfo[] signature) {
		final String[] types = new String[signature.length];
		for (int i = 0; i < types.length; i++)
			types[i] = signature[i].getType();
		return types;
	}

	/**
	 * The resource bundles of the MBean interface and its super-interfaces, found on first use.
	 */
	private volatile List<ResourceBundle> bundles;

}
