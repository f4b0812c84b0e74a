package wt.log4j;

import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Hierarchy;
import org.apache.log4j.Level;
import org.apache.log4j.LogManager;
import org.apache.log4j.spi.LoggerRepository;
import org.apache.log4j.spi.RepositorySelector;
import org.apache.log4j.spi.RootLogger;

/**
 * A log4j repository selector that gives each web app that installs it its own logger repository when
 * log4j is shared (loaded by another class loader than the web app's), and keeps the original default
 * repository for everything else. The repository is chosen by the thread's context class loader.
 */
public final class Log4jRepositorySelector implements RepositorySelector {

  private static final Object GUARD = new Object();
  private static final Log4jRepositorySelector INSTANCE = new Log4jRepositorySelector();

  private static volatile LoggerRepository originalDefaultRepository;

  private final Map<String, LoggerRepository> repositories = new HashMap<String, LoggerRepository>();

  private Log4jRepositorySelector() {
  }

  public static Log4jRepositorySelector getInstance() {
    return INSTANCE;
  }

  /**
   * Installs this selector (once) and gives the context class loader its own repository when log4j
   * was loaded by another class loader. If another selector is already installed with another guard,
   * that selector is kept.
   */
  public static synchronized void install() {
    if (originalDefaultRepository == null) {
      final LoggerRepository defaultRepository = LogManager.getLoggerRepository();
      try {
        LogManager.setRepositorySelector(INSTANCE, GUARD);
        originalDefaultRepository = defaultRepository;
      }
      catch (IllegalArgumentException e) {
        return;  // another copy's selector is installed; keep it
      }
    }
    final ClassLoader loader = Thread.currentThread().getContextClassLoader();
    if (loader != null && loader != LoggerRepository.class.getClassLoader()) {
      synchronized (INSTANCE.repositories) {
        final String name = getRepositoryName();
        if (!INSTANCE.repositories.containsKey(name)) {
          INSTANCE.repositories.put(name, new Hierarchy(new RootLogger(Level.DEBUG)));
        }
      }
    }
  }

  /**
   * The repository that was the default before this selector was installed (log4j's current one if it
   * has not been installed).
   */
  public static LoggerRepository getOriginalDefaultRepository() {
    return (originalDefaultRepository != null ? originalDefaultRepository : LogManager.getLoggerRepository());
  }

  /**
   * The name of the repository of the thread's context class loader.
   */
  public static String getRepositoryName() {
    final ClassLoader loader = Thread.currentThread().getContextClassLoader();
    return (loader != null ? loader.getClass().getName() + '@' + Integer.toHexString(System.identityHashCode(loader)) : null);
  }

  /**
   * Forgets the named repository (after it has been shut down).
   */
  public void detachRepository(final String name) {
    synchronized (repositories) {
      repositories.remove(name);
    }
  }

  @Override
  public LoggerRepository getLoggerRepository() {
    final LoggerRepository repository;
    synchronized (repositories) {
      repository = repositories.get(getRepositoryName());
    }
    return (repository != null ? repository : originalDefaultRepository);
  }

}
