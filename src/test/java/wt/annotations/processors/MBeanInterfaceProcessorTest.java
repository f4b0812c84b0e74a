/*
 * Tests the MBean interface annotation processor by running the system Java compiler in
 * processing-only mode on sources written into a temporary directory. compile writes an MBean
 * interface with the members a test supplies, plus a plain interface, checks that only the MBean
 * gets an rbInfo file, and loads that file as Properties. Each test then builds every lookup key
 * with MBeanRBUtility's key and property helpers, so the assertions follow whatever key format
 * that utility defines.
 */
package wt.annotations.processors;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import javax.tools.JavaCompiler;
import javax.tools.ToolProvider;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import wt.jmx.resources.MBeanRBUtility;

class MBeanInterfaceProcessorTest {

  /** Compiles demo.GreeterMBean with the given members, and a plain interface, through the processor. */
  private static Properties compile(Path dir, String members) throws Exception {
    final Path src = Files.createDirectories(dir.resolve("src/demo"));
    Files.writeString(src.resolve("GreeterMBean.java"),
      "package demo;\n" +
      "/** Greets people. */\n" +
      "public interface GreeterMBean {\n" + members + "}\n");
    Files.writeString(src.resolve("Helper.java"), "package demo;\n/** Not an MBean. */\npublic interface Helper {}\n");
    final Path gen = Files.createDirectories(dir.resolve("gen"));
    final Path classes = Files.createDirectories(dir.resolve("classes"));

    final JavaCompiler compiler = ToolProvider.getSystemJavaCompiler();
    // -proc:only runs the processor without producing class files; the processor path is the
    // test's own classpath so the processor and its dependencies resolve, and -s sends generated
    // files under gen.
    final int rc = compiler.run(null, null, null, "-proc:only", "-processor", MBeanInterfaceProcessor.class.getName(),
                                "-processorpath", System.getProperty("java.class.path"), "-s", gen.toString(), "-d",
                                classes.toString(), src.resolve("GreeterMBean.java").toString(),
                                src.resolve("Helper.java").toString());
    // A return code of 0 means neither compilation nor processing reported an error.
    assertEquals(0, rc);
    // The plain interface must produce no resource file at all.
    assertFalse(Files.exists(gen.resolve("demo/HelperResource.rbInfo")));

    final Properties props = new Properties();
    // The file is read with Properties.load, so keys and values are unescaped by the Properties
    // rules before the lookups below.
    try (Reader reader = Files.newBufferedReader(gen.resolve("demo/GreeterMBeanResource.rbInfo"))) {
      props.load(reader);
    }
    return props;
  }

  @Test
  void compilingAnMBeanInterfaceWritesItsRbInfoWithUtilityKeys(@TempDir Path dir) throws Exception {
    final Properties props = compile(dir,
      "  /** Number of greetings so far. */\n" +
      "  int getCount();\n" +
      "  /**\n   * Greets someone.\n   * @param names who to greet\n   */\n" +
      "  void greet(String[] names, int times);\n");
    // Parameter types are given in Class.getName form, which is why String[] appears as
    // [Ljava.lang.String; here.
    final String[] greetParams = {"[Ljava.lang.String;", "int"};
    assertEquals("Greets people.", props.getProperty(value(MBeanRBUtility.getResourceBundleKey("GreeterMBean"))));
    assertEquals("Number of greetings so far.",
                 props.getProperty(value(MBeanRBUtility.getResourceBundleKey("getCount", new String[0]))));
    assertEquals("Greets someone.", props.getProperty(value(MBeanRBUtility.getResourceBundleKey("greet", greetParams))));
    // Name keys are per parameter index: index 0 maps to names and index 1 to times, taken from
    // the source.
    assertEquals("names", props.getProperty(value(MBeanRBUtility.getResourceBundleNameKey("greet", greetParams, 0))));
    assertEquals("times", props.getProperty(value(MBeanRBUtility.getResourceBundleNameKey("greet", greetParams, 1))));
    // Name entries also get a comment property, found through the comment key derived from the
    // name key, and it must begin with DO NOT TRANSLATE.
    assertTrue(props.getProperty(MBeanRBUtility.getRbInfoPropertyCommentFromBundleKey(
      MBeanRBUtility.getResourceBundleNameKey("greet", greetParams, 0))).startsWith("DO NOT TRANSLATE"));
    assertEquals("who to greet",
                 props.getProperty(value(MBeanRBUtility.getResourceBundleDescrKey("greet", greetParams, 0))));
    // times has no @param tag, so no description entry is written for it at all, not even an empty
    // one.
    assertFalse(props.containsKey(value(MBeanRBUtility.getResourceBundleDescrKey("greet", greetParams, 1))));
  }

  @Test
  void aParameterNamedLikeTheStartOfAnotherGetsItsOwnDescription(@TempDir Path dir) throws Exception {
    // countMax is documented before count, so a lookup that only matched the text start of a tag
    // would hand count the countMax description; each index must get its own.
    final Properties props = compile(dir,
      "  /**\n   * Sets the range.\n   * @param countMax the largest count\n   * @param count the current count\n   */\n" +
      "  void setRange(int countMax, int count);\n");
    final String[] params = {"int", "int"};
    assertEquals("the largest count", props.getProperty(value(MBeanRBUtility.getResourceBundleDescrKey("setRange", params, 0))));
    assertEquals("the current count", props.getProperty(value(MBeanRBUtility.getResourceBundleDescrKey("setRange", params, 1))));
  }

  /**
   * Turns a bundle key into the property name used inside the rbInfo file, which is what the
   * loaded Properties are keyed by.
   */
  private static String value(final String bundleKey) {
    return MBeanRBUtility.getRbInfoPropertyFromBundleKey(bundleKey);
  }

}
