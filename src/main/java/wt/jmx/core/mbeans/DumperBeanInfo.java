/*
 * Supplies java.beans metadata for Dumper and, through the bean descriptor's persistenceDelegate
 * value, changes how an Encoder writes Dumper instances. After the default property statements,
 * the delegate reads the heap-dump-on-OutOfMemoryError flag and the heap dump path from Dumper's
 * static accessors, each with its origin. It appends a setter statement only when that origin is
 * MANAGEMENT.
 */
package wt.jmx.core.mbeans;

import java.beans.DefaultPersistenceDelegate;
import java.beans.Encoder;
import java.beans.IntrospectionException;
import java.beans.Statement;

import wt.jmx.core.OverrideableBeanInfo;

public class DumperBeanInfo extends OverrideableBeanInfo {

    public DumperBeanInfo() throws IntrospectionException {
        super(Dumper.class);
        // Encoder.getPersistenceDelegate looks up this persistenceDelegate attribute in the
        // class's BeanInfo, so this anonymous delegate replaces the default one for Dumper.
        this.wrappedBeanInfo.getBeanDescriptor().setValue("persistenceDelegate",
            new DefaultPersistenceDelegate() {
                @Override
                protected final void initialize(
                    Class<?> type, Object oldInstance, Object newInstance, Encoder out) {
                    // The default delegate first writes statements for properties that differ from
                    // a freshly built instance; the two heap dump values are appended after those.
                    super.initialize(type, oldInstance, newInstance, out);
                    final Dumper dumper = (Dumper)oldInstance;
                    this.writeHeapDumpOnOutOfMemoryErrorValue(out, dumper);
                    this.writeHeapDumpPathValue(out, dumper);
                }

                private void writeHeapDumpOnOutOfMemoryErrorValue(Encoder out, Dumper dumper) {
                    // A one-element array passed to the static accessor; slot 0 is read after the
                    // call as the origin of the value.
                    final String[] originHolder = new String[1];
                    final boolean heapDumpOnOutOfMemoryError;
                    // ignore any failure except java.lang.VirtualMachineError
                    try {
                        heapDumpOnOutOfMemoryError = Dumper
                            .isHeapDumpOnOutOfMemoryErrorStatic(originHolder);
                    } catch (VirtualMachineError e) {
                        // A VirtualMachineError such as OutOfMemoryError is rethrown. Any other
                        // Throwable skips only this statement and leaves the rest of the encoding
                        // intact.
                        throw e;
                    } catch (Throwable t) {
                        return;
                    }
                    // only values set through management are persisted
                    if (heapDumpOnOutOfMemoryError && "MANAGEMENT"
                            .equals(originHolder[0])) {
                        // A false flag is never written, so only a true value set through
                        // management is persisted.
                        out.writeStatement(new Statement(dumper, "setHeapDumpOnOutOfMemoryError",
                            new Object[]{heapDumpOnOutOfMemoryError}));
                    }
                }

                private void writeHeapDumpPathValue(Encoder out, Dumper dumper) {
                    final String[] originHolder = new String[1];
                    final String heapDumpPath;
                    try {
                        heapDumpPath = Dumper.getHeapDumpPathStatic(originHolder);
                    } catch (VirtualMachineError e) {
                        throw e;
                    } catch (Throwable t) {
                        return;
                    }
                    // The path is written only when it is non-null, came from MANAGEMENT and
                    // differs from Dumper.getDefaultHeapDumpPathByProperty(); a path equal to that
                    // default is left out.
                    if (heapDumpPath != null && "MANAGEMENT"
                            .equals(originHolder[0])
                            && !heapDumpPath.equals(Dumper.getDefaultHeapDumpPathByProperty()))
                        out.writeStatement(new Statement(dumper, "setHeapDumpPath",
                            new Object[]{heapDumpPath}));
                }
            }
        );
    }
}
