// Stand-in for the server manager (see README): its method-server proxy MBean, answering for this JVM.
package stubs.servermanager;

import java.util.Map;

import javax.management.ObjectName;

/**
 * Stand-in for the server manager's method-server proxy MBean ({@code com.lorlevik:wt.processGroup=MethodServers})
 * that TechSupport's cluster-wide sends call: the operations TechSupport invokes on it.
 */
public interface MethodServersMBean {
	/** Invokes the operation on the target in every server manager (here: this JVM); results by JVM name, a Throwable for a failure. */
	Map<String, Object> invokeInAllServerManagers(ObjectName target, String operation, Object[] args, String[] signature);

	/** Sends the MBeans of this cluster node's method servers (here: this JVM's Dumper) to support. */
	void sendAllMBeansForClusterNodeToSuppport(long callNumber, String description) throws Exception;

	/** E-mails the MBeans of this cluster node's method servers (here: this JVM's Dumper). */
	void emailAllMBeansForClusterNode(String toAddresses, String subject) throws Exception;
}
