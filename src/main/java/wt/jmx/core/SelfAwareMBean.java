package wt.jmx.core;

import java.beans.Transient;

import javax.management.MBeanServer;
import javax.management.MalformedObjectNameException;
import javax.management.NotCompliantMBeanException;
import javax.management.ObjectName;

import org.apache.log4j.Logger;

import wt.log4j.LogR;

/**
 * An MBean that knows its own ObjectName (its owner's base name, or the default domain, plus
 * {@link #getObjectNameSuffix()}) and its lifecycle: {@link #init()}, {@link #register()},
 * {@link #start()}, {@link #stop()}, {@link #deregister()}, {@link #destroy()}, with the
 * subclass hooks {@link #onInit()}, {@link #onStart()} (run after registration),
 * {@link #onStop()} and {@link #onDestroy()}.
 */
public abstract class SelfAwareMBean extends StandardMBean implements BaseObjectNamed {

	protected SelfAwareMBean(Class<?> mbeanInterface) throws NotCompliantMBeanException {
		super(mbeanInterface);
	}

	protected SelfAwareMBean(Class<?> mbeanInterface, boolean isMXBean) {
		super(mbeanInterface,isMXBean);
	}

	/**
	 * Gets the key properties appended to the owner's base name (or the default domain) to name
	 * this MBean.
	 */
	public abstract String[][] getObjectNameSuffix();

	/**
	 * Gets the ObjectName of this MBean, computed on first use.
	 */
	@Override
	public ObjectName getObjectName() {
		ObjectName name = objectName;
		if (name == null) {
			final BaseObjectNamed owner = ownerMBean;
			final ObjectName baseName = (owner != null ? owner.getBaseObjectName() : null);
			if (baseName == null) {
				name = MBeanRegistry.createObjectName(getObjectNameSuffix());
			} else {
				try {
					name = new ObjectName(MBeanRegistry.getPostfixedObjectNameString(baseName,getObjectNameSuffix()));
				} catch (MalformedObjectNameException e) {
					logger.warn("Could not create ObjectName under " + baseName,e);
				}
			}
			objectName = name;
		}
		return name;
	}

	@Override
	public ObjectName getBaseObjectName() {
		return getObjectName();
	}

	/**
	 * Forgets the ObjectName, so it is computed again on next use.
	 */
	public void resetObjectName() {
		objectName = null;
	}

	@Transient
	public BaseObjectNamed getOwnerMBean() {
		return ownerMBean;
	}

	/**
	 * Sets the owner, under whose base name this MBean is named.
	 */
	public synchronized void setOwnerMBean(BaseObjectNamed ownerMBean) {
		this.ownerMBean = ownerMBean;
		if (!registered) { objectName = null; }
	}

	public boolean isInited() {
		return inited;
	}

	public boolean isStarted() {
		return started;
	}

	public boolean isRegistered() {
		return registered;
	}

	/**
	 * Initializes this MBean once.
	 */
	public synchronized void init() {
		if (inited) { return; }
		onInit();
		inited = true;
	}

	/**
	 * Sets the owner and registers under it. An owner not registered yet (e.g. while a
	 * configuration is read) registers its children itself once started, so then nothing is
	 * registered here.
	 *
	 * @return  the ObjectName registered, or null if not registered
	 */
	public ObjectName register(BaseObjectNamed owner) {
		setOwnerMBean(owner);
		if (owner instanceof SelfAwareMBean && !((SelfAwareMBean)owner).isRegistered()) { return null; }
		return register();
	}

	/**
	 * Registers this MBean (initializing it first if needed) and then starts it.
	 *
	 * @return  the ObjectName registered, or null if registration failed
	 */
	public ObjectName register() {
		if (registered) { return getObjectName(); }
		init();
		final ObjectName name = MBeanRegistry.registerMBean(this,getObjectName());
		if (name == null) { return null; }
		objectName = name;
		registered = true;
		start();
		return name;
	}

	/**
	 * Stops and unregisters this MBean.
	 */
	public void deregister() {
		if (!registered) { return; }
		stop();
		MBeanRegistry.unregisterMBean(getObjectName());
		registered = false;
	}

	public synchronized void start() {
		if (started) { return; }
		started = true;
		onStart();
	}

	public synchronized void stop() {
		if (!started) { return; }
		started = false;
		onStop();
	}

	/**
	 * Deregisters this MBean if needed, then releases its resources.
	 */
	public void destroy() {
		deregister();
		stop();
		synchronized (this) {
			onDestroy();
			inited = false;
		}
	}

	protected void onInit() {
	}

	protected void onStart() {
	}

	protected void onStop() {
	}

	protected void onDestroy() {
	}

	@Override
	public ObjectName preRegister(MBeanServer server, ObjectName name) throws Exception {
		return (name != null ? name : getObjectName());
	}

	@Override
	public void postRegister(Boolean registrationDone) {
		if (Boolean.TRUE.equals(registrationDone)) { registered = true; }
	}

	@Override
	public void preDeregister() throws Exception {
		stop();
	}

	@Override
	public void postDeregister() {
		registered = false;
	}

	private static final Logger logger = LogR.getLogger(SelfAwareMBean.class.getName());

	private volatile BaseObjectNamed ownerMBean;
	private volatile ObjectName objectName;
	private volatile boolean inited;
	private volatile boolean started;
	private volatile boolean registered;

}
