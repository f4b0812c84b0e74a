/*
 * Switches the thread's context class loader and calls Log4jRepositorySelector.install after each
 * switch to see which repository LogR returns. log4j's own loader keeps the default repository,
 * and a separate web app loader gets a new one. A repeated install keeps that new repository, and
 * detaching it by name brings back the default. The original context loader is restored in
 * finally.
 */
package wt.log4j;

import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.net.URL;
import java.net.URLClassLoader;

import org.apache.log4j.spi.LoggerRepository;
import org.junit.jupiter.api.Test;

class Log4jRepositorySelectorTest {

  @Test
  void aWebAppSharingLog4jGetsItsOwnRepositoryUntilDetached() throws Exception {
    final Thread thread = Thread.currentThread();
    final ClassLoader original = thread.getContextClassLoader();
    LogR.initProperties();
    final LoggerRepository defaultRepository = LogR.getLoggerRepository();
    // An empty URL list with the current loader as parent gives a loader distinct from log4j's
    // own, standing for a web app that shares log4j.
    try (URLClassLoader webAppLoader = new URLClassLoader(new URL[0], original)) {
      // log4j's own loader (log4j in the web app) keeps the default repository
      thread.setContextClassLoader(LoggerRepository.class.getClassLoader());
      Log4jRepositorySelector.install();
      assertSame(defaultRepository, LogR.getLoggerRepository());

      // log4j shared: the web app's loader gets a repository of its own
      thread.setContextClassLoader(webAppLoader);
      Log4jRepositorySelector.install();
      final LoggerRepository webAppRepository = LogR.getLoggerRepository();
      assertNotSame(defaultRepository, webAppRepository);
      // The selector still reports the repository that was the default before any web app
      // repository was created.
      assertSame(defaultRepository, Log4jRepositorySelector.getOriginalDefaultRepository());
      // A second install under the same loader must not replace the web app's repository.
      Log4jRepositorySelector.install();
      assertSame(webAppRepository, LogR.getLoggerRepository());

      Log4jRepositorySelector.getInstance().detachRepository(Log4jRepositorySelector.getRepositoryName());
      assertSame(defaultRepository, LogR.getLoggerRepository());
    }
    finally {
      thread.setContextClassLoader(original);
    }
  }

}
