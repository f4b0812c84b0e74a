package wt.jmx.core.mbeans;

import java.io.File;

/**
 * Interface to apply to each object encountered in a recursive search.
 */
public interface FileVisitor {
   /**
    * Method invoked on each file or directory encountered during the search.
    * @param curFileOrDir  Current file or directory being visited.
    */
   public void visit(File curFileOrDir);
}
