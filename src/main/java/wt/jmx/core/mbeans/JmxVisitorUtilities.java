package wt.jmx.core.mbeans;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.FutureTask;
import java.util.concurrent.RunnableFuture;

import javax.management.AttributeList;
import javax.management.MBeanServerConnection;
import javax.management.ObjectName;

import wt.jmx.core.MBeanRegistry;

/**
 * Utilities for working with JmxConnectionVisitors
 */
public class JmxVisitorUtilities
{
    /**
     * Visitor used to perform a getAttributes call of a given MBean
     */
    public static final class GetAttributesVisitor implements JmxConnectionVisitor<AttributeList>
    {
        /**
         * Constructs a new visitor which will perform a getAttributes call
         * 
         * @param mbean objectName of the MBean to retrieve attributes of
         * @param attributeNames names of attributes to retrieve values of
         */
        public GetAttributesVisitor(ObjectName mbean, String[] attributeNames) {
            this.mbean = mbean;
            this.attributeNames = attributeNames;
        }

        @Override
        public AttributeList visit(MBeanServerConnection mbsc) throws Exception {
            return mbsc.getAttributes(mbean, attributeNames);
        }

        private final ObjectName mbean;
        private final String[] attributeNames;
    }

    /**
     * Visitor used to perform a setAttributes call of a given MBean
     */
    public static final class SetAttributesVisitor implements JmxConnectionVisitor<AttributeList>
    {
        /**
         * Constructs a new visitor which will perform a setAttributes call
         * 
         * @param mbean objectName of the MBean to set attributes on
         * @param attributes attribute list to give new attribute values to set
         */
        public SetAttributesVisitor(ObjectName mbean, AttributeList attributes) {
            this.mbean = mbean;
            this.attributes = attributes;
        }

        @Override
        public AttributeList visit(MBeanServerConnection mbsc) throws Exception {
            return mbsc.setAttributes(mbean, attributes);
        }

        private final ObjectName mbean;
        private final AttributeList attributes;
    }

    /**
     * Visitor used to perform an invoke call of a given MBean
     */
    public static final class InvokeVisitor implements JmxConnectionVisitor<Object>
    {
        /**
         * Constructs a new visitor which will perform an invoke call
         * 
         * @param mbean objectName of the MBean to invoke the method on
         * @param operation name of the MBean's operation to invoke
         * @param params arguments to pass to operation call
         * @param signature types of the arguments to pass
         */
        public InvokeVisitor(ObjectName mbean, String operation, Object[] params, String[] signature) {
            this.mbean = mbean;
            this.operation = operation;
            this.params = params;
            this.signature = signature;
        }

        @Override
        public Object visit(MBeanServerConnection mbsc) throws Exception {
            return mbsc.invoke(mbean, operation, params, signature);
        }

        private final ObjectName mbean;
        private final String operation;
        private final Object[] params;
        private final String[] signature;
    }

    /**
     * Visitor used to perform an invoke call of a given MBean via the Dumper#invokeInfoOperation
     * operation.
     * <p>
     * By default, the operation is invoked on a {@link Dumper} MBean whose ObjectName is created
     * by {@link MBeanRegistry} from {@link Dumper#OBJECT_NAME_POSTFIX}
     */
    public static final class InvokeInfoOpVisitor implements JmxConnectionVisitor<Object>
    {
        /**
         * Constructs a new visitor which will perform an invoke call to the default Dumper MBean
         * 
         * @param mbean objectName of the MBean to invoke the method on
         * @param operation name of the MBean's operation to invoke
         * @param params arguments to pass to operation call
         * @param signature types of the arguments to pass
         */
        public InvokeInfoOpVisitor(ObjectName mbean, String operation, Object[] params, String[] signature) {
            this(DEFAULT_DUMPER_MBAN_NAME, mbean, operation, params, signature);
        }

        /**
         * Constructs a new visitor which will perform an invoke call to the Dumper MBean
         * 
         * @param dumperMBeanName objectName of the Dumper MBean to invoke the operation on
         * @param mbean objectName of the MBean to invoke the method on
         * @param operation name of the MBean's operation to invoke
         * @param params arguments to pass to operation call
         * @param signature types of the arguments to pass
         */
        public InvokeInfoOpVisitor(ObjectName dumperMBeanName, ObjectName mbean, String operation, Object[] params,
                String[] signature) {
            this.dumperMBeanName = dumperMBeanName;
            this.mbean = mbean;
            this.operation = operation;
            this.params = params;
            this.signature = signature;
        }

        @Override
        public Object visit(MBeanServerConnection mbsc) throws Exception {
            // The target MBean, operation, params and signature travel as the four arguments of
            // invokeInfoOperation on the Dumper MBean, so their order here must match
            // INVOKE_SIGNATURE.
            return mbsc.invoke(dumperMBeanName, "invokeInfoOperation", new Object[] { mbean, operation, params,
                signature }, INVOKE_SIGNATURE);
        }

        /**
         * Built once when the class is initialized; every visitor made with the short constructor
         * shares this name.
         */
        private static final ObjectName DEFAULT_DUMPER_MBAN_NAME = MBeanRegistry
            .createObjectName(Dumper.OBJECT_NAME_POSTFIX);

        /**
         * Type names of the four wrapped arguments, in order: ObjectName, String, Object[],
         * String[]. Changing the Object[] built in visit requires changing this list to match.
         */
        private static final String INVOKE_SIGNATURE[] = new String[] { ObjectName.class.getName(),
            String.class.getName(), Object[].class.getName(), String[].class.getName() };

        private final ObjectName dumperMBeanName;
        private final ObjectName mbean;
        private final String operation;
        private final Object[] params;
        private final String[] signature;
    }

    /**
     * Allows a result to be associated with a name for indexed lookup.
     */
    public static final class NamedResult<T>
    {
        public NamedResult(String name, T result) {
            this.name = name;
            this.result = result;
        }

        /**
         * Used as the map key in getFutureResults, which requires it to be non-null.
         */
        public final String name;
        public final T result;
    }

    /**
     * Represents Callables which return a {@link NamedResult}
     */
    public interface NamedResultCallable<T> extends Callable<NamedResult<T>>
    {
        /**
         * Narrowed so that call declares no checked exception.
         */
        @Override
        public NamedResult<T> call();
    }

    /**
     * Wraps each callable in a FutureTask and runs them as invokeAllFutures does. It returns the
     * results keyed by name, with the same failure handling as getFutureResults.
     */
    public static <T> Map<String, T> getTaskResults(Collection<? extends NamedResultCallable<T>> tasks, Executor ex) {
        List<RunnableFuture<NamedResult<T>>> futureTasks = getListOfFutures(tasks);
        return getFutureResults(futureTasks, ex);
    }

    /**
     * Runs all given futures and produces a {@link Map} of their results keyed by name.
     * <p>
     * Futures yielding a null NamedResult are skipped.
     * 
     * @param futureTasks to get the result of
     * @return Map of (result names -> results)
     * @throws VirtualMachineError if any of the futures's computations failed due to such an error
     * @throws RuntimeException if interrupted or if any future's computation failed otherwise
     */
    public static <T> Map<String, T> getFutureResults(List<RunnableFuture<NamedResult<T>>> futureTasks, Executor ex) {
        // The TreeMap keeps the names sorted. A later result with an existing name replaces the
        // earlier one, and a null name makes put throw NullPointerException.
        Map<String, T> results = new TreeMap<>();
        try {
            invokeAllFutures(futureTasks, ex);

            for(RunnableFuture<NamedResult<T>> task : futureTasks) {
                // Every task is done at this point, so get does not block. The first failed task
                // ends the loop, and the results gathered so far are dropped.
                NamedResult<T> result = task.get();
                if(result != null) {
                    results.put(result.name, result.result);
                }
            }

            return results;
        } catch(InterruptedException e) {
            throw new RuntimeException(e);
        } catch(ExecutionException e) {
            final Throwable t = e.getCause();
            // An Error such as OutOfMemoryError is rethrown as itself rather than being hidden
            // inside a RuntimeException.
            if(t instanceof VirtualMachineError) {
                throw (VirtualMachineError)t;
            }
            throw new RuntimeException(e);
        }
    }

    /**
     * Runs all given tasks, using the executor (if any) for all but the last, which is run in the
     * calling thread. All tasks are cancelled if waiting for them fails.
     */
    public static <T> List<RunnableFuture<T>> invokeAll(Collection<? extends Callable<T>> tasks, Executor ex)
            throws InterruptedException {
        List<RunnableFuture<T>> futureTasks = getListOfFutures(tasks);
        invokeAllFutures(futureTasks, ex);
        return futureTasks;
    }

    /**
     * Runs every task and returns only when all are done, or throws InterruptedException after
     * cancelling them all.
     */
    private static <T> void invokeAllFutures(List<RunnableFuture<T>> futureTasks, Executor ex)
            throws InterruptedException {
        boolean done = false;
        try {
            final int numTasks = futureTasks.size();
            if(ex != null) {
                // All but the last task go to the executor. An empty list submits nothing and runs
                // nothing.
                for(int i = 0; i < numTasks - 1; i++) {
                    ex.execute(futureTasks.get(i));
                }
            }
            // Runs backwards so the calling thread starts with the last task, which was never
            // handed to the executor, and then reaches the tasks queued last. FutureTask.run does
            // nothing for a task that another thread has already started or finished, so no task
            // runs twice. With a null executor every task runs here in turn.
            for(int i = numTasks - 1; i >= 0; i--) {
                futureTasks.get(i).run();
            }

            //wait for all tasks to finish
            for(RunnableFuture<T> task : futureTasks) {
                // Only tasks still running in another thread are waited for. Failures and
                // cancellations are ignored here and surface when the caller calls get.
                if(!task.isDone()) {
                    try {
                        task.get();
                    } catch(CancellationException ignore) {
                    } catch(ExecutionException ignore) {
                    }
                }
            }
            // This is reached only when every task has finished. If execute throws, or waiting is
            // interrupted, the finally block cancels every task with interruption. Cancelling a
            // task that is already done has no effect.
            done = true;
        } finally {
            if(!done) {
                futureTasks.forEach(t -> t.cancel(true));
            }
        }
    }

    /**
     * Returns a List of each callable argument made into a FutureTask
     */
    private static <T> List<RunnableFuture<T>> getListOfFutures(Collection<? extends Callable<T>> tasks) {
        // Futures are added in the collection's iteration order, so each one lines up by index
        // with its callable.
        final ArrayList<RunnableFuture<T>> futureTasks = new ArrayList<RunnableFuture<T>>(tasks.size());
        tasks.forEach(e -> {
            futureTasks.add(new FutureTask<T>(e));
        });
        return futureTasks;
    }

    /**
     * Performs some operation against an MBeanServerConnection
     */
    public static interface JmxConnectionVisitor<T>
    {
        /**
         * Performs this visitor's operation using the given MBeanServerConnection
         */
        T visit(MBeanServerConnection mbsc) throws Exception;
    }

}
