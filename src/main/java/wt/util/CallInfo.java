package wt.util;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A blocking call (to another server process, for example) that a thread is waiting upon, kept on
 * a per-thread stack that other threads can read: push before the call, pop in a finally block.
 */
public final class CallInfo {

  private static final Map<Long, Deque<CallInfo>> callStacks = new ConcurrentHashMap<>();

  private final long threadId;
  private final String target;
  private final long startNanos;
  private final String callId;
  private final Object info;

  private CallInfo(final long threadId, final String target, final long startNanos, final String callId,
                   final Object info) {
    this.threadId = threadId;
    this.target = target;
    this.startNanos = startNanos;
    this.callId = callId;
    this.info = info;
  }

  public static CallInfo push(final String target, final long startNanos, final String callId, final Object info) {
    final long threadId = Thread.currentThread().getId();
    final CallInfo callInfo = new CallInfo(threadId, target, startNanos, callId, info);
    final Deque<CallInfo> stack = callStacks.computeIfAbsent(threadId, id -> new ArrayDeque<>());
    synchronized (stack) {
      stack.push(callInfo);
    }
    return callInfo;
  }

  public void pop() {
    final Deque<CallInfo> stack = callStacks.get(threadId);
    if (stack != null) {
      synchronized (stack) {
        stack.remove(this);
        if (stack.isEmpty()) {
          callStacks.remove(threadId, stack);
        }
      }
    }
  }

  /**
   * The innermost call the given thread is waiting upon, or null.
   */
  public static CallInfo getCurrent(final long threadId) {
    final Deque<CallInfo> stack = callStacks.get(threadId);
    if (stack != null) {
      synchronized (stack) {
        return stack.peek();
      }
    }
    return null;
  }

  public String getTarget() {
    return target;
  }

  public long getStartNanos() {
    return startNanos;
  }

  public String getCallId() {
    return callId;
  }

  public Object getInfo() {
    return info;
  }

}
