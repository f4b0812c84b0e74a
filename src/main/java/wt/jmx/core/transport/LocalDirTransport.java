package wt.jmx.core.transport;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Map;
import java.util.Properties;

import wt.jmx.core.MBeanUtilities;

/**
 * The {@code LocalDirTransport} is responsible for providing an {@code OutputStream} directed to a local file system.
 * By default the target directory is set to {@code <wt.home>/utilities/SystemConfigurationCollector/sent}.  You can
 * change the target dir using the {@code targetDir} property with an absolute path.  The {@code shared=true}
 * property marks the target dir as shared.
 *
 * TODO: name this attribute {@code sharedDir} or something like that?
 */
public class LocalDirTransport extends Transport {

    public static final String TARGET_DIR_PROPERTY = "targetDir";
    public static final String SHARED_PROPERTY = "shared";

    private static final String PHONE_HOME_AUTH_HEADER_KEY = "PTC_PSK";
    private static final String APPKEY_HEADER_KEY = "CustomerAppKey";

    protected final File targetDir;
    protected final boolean shared;

    public LocalDirTransport(Properties params) {
        String targetPath = params.getProperty(TARGET_DIR_PROPERTY);
        if (targetPath == null) {
            targetPath = MBeanUtilities.getProperties().getProperty("wt.home")
                    + File.separator + "utilities" + File.separator + "SystemConfigurationCollector"
                    + File.separator + "sent";
        }
        targetDir = new File(targetPath);
        String sharedStr = params.getProperty(SHARED_PROPERTY);
        // Only the exact, case-sensitive text "true" after trimming enables shared. "TRUE" and
        // "yes" leave it false.
        shared = (sharedStr != null && sharedStr.trim().equals("true")) ? true : false;
    }

    public boolean isShared() {
        return shared;
    }

    public File getTargetDir() {
        return targetDir;
    }

    public File getTargetDir(Map<String, String> params) {
        // return the targeted dir, with "CallNumber" from params if present
        if (params == null) {
            return targetDir;
        }
        String callNumberStr = params.get("CallNumber");
        // A CallNumber becomes a subdirectory with exactly one leading C: "123" gives C123, and
        // "C123" stays C123.
        return (callNumberStr != null)
                ? new File(targetDir, (callNumberStr.startsWith("C") ? callNumberStr : "C" + callNumberStr))
                : targetDir;
    }

    // TODO: add support for alternate copy mechanism (i.e. not using an OutputStream)?

    @Override
    public OutputStream getOutputStream(Map<String, String> params, String uniqueName) throws IOException {
        // create the target directory if it doesn't yet exist
        File targetDir = getTargetDir(params);
        // mkdirs returns false when the directory already exists, so isDirectory tells an existing
        // directory apart from a failure to create one.
        if (!targetDir.mkdirs() && !targetDir.isDirectory()) {
            throw new IOException("Could not create directory: " + targetDir);
        }

        // The .properties sidecar is written before the data file is opened, so a failure here
        // means no data file is created. Unlike getTargetDir, this path needs non-null params,
        // because outputAttributes iterates them.
        outputAttributes(targetDir, params, uniqueName);

        // TODO: use a different method of specifying the buffer size (defaulting can be key to perf)
        return new BufferedOutputStream(new FileOutputStream(new File(targetDir, uniqueName)), 8192);
    }

    protected void outputAttributes(File targetDir, Map<String, String> params, String uniqueName) throws IOException {

        // output the request attributes as key/value pairs in a <filename>.properties file
        Properties props = new Properties();

        // filter out the phone home specific properties
        params.forEach((key,value) -> {
            // The auth and app-key header values are never written to the sidecar. Null keys and
            // values are skipped because Properties rejects nulls.
            if (key != null && value != null && !PHONE_HOME_AUTH_HEADER_KEY.equals(key) && !APPKEY_HEADER_KEY.equals(key)){
                props.setProperty(key, value);
            }
        });

        // For uniqueName "data.zip" the sidecar is "data.zip.properties". An existing file of that
        // name is overwritten.
        try (OutputStream propsStream = new FileOutputStream(new File(targetDir, uniqueName + ".properties"));
             BufferedOutputStream bufferedPropsStream = new BufferedOutputStream(propsStream)) {
            // TODO: localize the comment string?
            props.store(bufferedPropsStream, null);
        }
    }

}
