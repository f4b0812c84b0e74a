package wt.jmx.annotations;

import java.lang.annotation.Documented;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Impact on an operation, as used in MBeanOperationInfo.getImpact().
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
public @interface MBeanOperationImpact {
    /**
     * Impact on an operation.
     */
    int value();
}
