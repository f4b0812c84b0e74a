package wt.util;

import java.lang.reflect.InvocationTargetException;

/**
 * Unwraps reflection and initializer wrappers to the root cause of a throwable.
 */
public final class ThrowableUtils {

  private ThrowableUtils() {
  }

  /**
   * Returns the root cause of t, unwrapping InvocationTargetException and
   * ExceptionInInitializerError; a VirtualMachineError root is thrown instead.
   */
  public static Throwable unwrapAndRethrowVirtualMachineErrors(final Throwable t) {
    final Throwable rootCause =
      getRootCause(t, new Class<?>[] {InvocationTargetException.class, ExceptionInInitializerError.class});
    if (rootCause instanceof VirtualMachineError) {
      throw (VirtualMachineError) rootCause;
    }
    return rootCause;
  }

  /**
   * Follows getCause() while the throwable is an instance of one of the wrapper classes and
   * has a cause.
   */
  public static Throwable getRootCause(Throwable t, final Class<?>[] wrapperClasses) {
    while (t != null) {
      final Throwable cause = t.getCause();
      if (cause == null || !isWrapper(t, wrapperClasses)) {
        break;
      }
      t = cause;
    }
    return t;
  }

  private static boolean isWrapper(final Throwable t, final Class<?>[] wrapperClasses) {
    if (wrapperClasses != null) {
      for (final Class<?> wrapperClass : wrapperClasses) {
        if (wrapperClass.isInstance(t)) {
          return true;
        }
      }
    }
    return false;
  }

}
