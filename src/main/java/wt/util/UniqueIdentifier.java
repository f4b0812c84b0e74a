package wt.util;

import java.io.Serializable;
import java.util.concurrent.atomic.AtomicLong;

/**
 * An identifier unique across JVMs: a base per JVM run (host, process id and start time) and a
 * sequence number, as "base-seq". It stays empty until initializeBaseIdentity() is called.
 */
public class UniqueIdentifier implements Serializable {

  static final long serialVersionUID = 1L;

  private static final String JVM_BASE = JvmIdUtils.getJvmHost() + "-" + Long.toString(JvmIdUtils.getJvmId(), 36) +
                                         "-" + Long.toString(JvmIdUtils.getStartTime(), 36);
  private static final AtomicLong sequence = new AtomicLong();

  private String id;
  private long idNumber;

  public UniqueIdentifier() {
  }

  public UniqueIdentifier(final String id) {
    this.id = id;
    final int dashIdx = (id != null ? id.lastIndexOf('-') : -1);
    if (dashIdx >= 0) {
      try {
        idNumber = Long.parseLong(id.substring(dashIdx + 1));
      }
      catch (NumberFormatException e) {
        // not one of ours; no sequence number
      }
    }
  }

  protected void initializeBaseIdentity() {
    idNumber = sequence.incrementAndGet();
    id = JVM_BASE + "-" + idNumber;
  }

  public long getIdNumber() {
    return idNumber;
  }

  @Override
  public String toString() {
    return id;
  }

  @Override
  public boolean equals(final Object obj) {
    return obj instanceof UniqueIdentifier && java.util.Objects.equals(id, ((UniqueIdentifier) obj).id);
  }

  @Override
  public int hashCode() {
    return (id != null ? id.hashCode() : 0);
  }

}
