package com.sap.js.ach.manager.tomcat;

import com.sap.js.ach.manager.ACHManager;
import com.sap.js.ach.manager.impl.BaseACHInfo;
import com.sap.js.ach.manager.impl.BaseACHManager;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.net.JarURLConnection;
import java.net.URL;
import java.net.URLClassLoader;
import java.net.URLConnection;
import java.util.jar.Attributes;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

import org.apache.log4j.Logger;

/**
 * ACH Registry for Tomcat. Scans package other ACH components from the deployed
 * jars and the bundle ACH components' class loader and answers queries whether 
 * a given package is handled by another ACH component.  
 * 
 */
public class TomcatACHManagerImpl extends BaseACHManager {

    private static final Logger logger = Logger.getLogger(TomcatACHManagerImpl.class);

    final static String WORK_FOLDER = "work";

    private static final String IMPL_FOLDER = "impl";

    final static String CATALINA_BASE_SYS_PROP = "catalina.base";

    final static String JAR_EXTENSION = ".jar";

    private static final String FILE_PREFIX_COM_SAP = "com.sap";

    final static String JAR_URL_SCHEME = "jar:";

    final static String FILE_URL_SCHEME = "file:";

    final static String JAR_TO_ENTRY_SEPARATOR = "!/";

    /**
     * Created during class initialization, so all scanning runs once, on the first use of the
     * class.
     */
    private static final ACHManager INSTANCE = new TomcatACHManagerImpl();

    /**
     * constructor should be private to ensure that this class can be instantiated only its single instance 
     */
    private TomcatACHManagerImpl() {

        // initialize

        final String catalinaBase = System.getProperty(CATALINA_BASE_SYS_PROP, ".");
        // Reuses info stored by an earlier run. Null means none could be read, so an empty store
        // is used.
        info = BaseACHInfo.readACHInfo(new File(catalinaBase, WORK_FOLDER));
        if (info == null) {
            // initialize
            info = new ACHJarInfo();
        }
        // The package store is never read back from the work folder; it is rebuilt on every start.
        pkgStore = new ACHJarPackageStore();

        // scan JARs from class loader
        scanClassloader();

        // scan JARs from Tomcat installation
        scanDirectory(new File(catalinaBase, IMPL_FOLDER));

        // delete invalid entries
        info.resyncThirdPartyConfiguration();

        // serialize the info
        BaseACHInfo.storeACHInfo(new File(catalinaBase, WORK_FOLDER), info);
    }

    /**
     * Returns the singleton instance of TomcatACHManagerImpl
     */
    public static ACHManager getInstance() {
        return INSTANCE;
    }

    /**
     * Scans jars in this class's class loader and its parents
     */
    private void scanClassloader() {
        ClassLoader clsloader = getClass().getClassLoader();

        // Walks up to the bootstrap loader, which is represented by null.
        while (clsloader != null) {

            // Loaders that are not URLClassLoaders are skipped without scanning.
            if (clsloader instanceof URLClassLoader) {

                URL[] urls = ((URLClassLoader) clsloader).getURLs();

                for (URL url : urls) {

                    // An IOException on one URL is logged, and scanning continues with the rest.
                    try {

                        // get JarURLConnection from url
                        URLConnection conn = url
                                .openConnection();
                        if (conn instanceof JarURLConnection) {
                            process((JarURLConnection) conn);
                        } else {
                            // give another try
                            String urlStr = url.toString();
                            // Example: "file:/opt/lib/a.jar" becomes "jar:file:/opt/lib/a.jar!/".
                            // Directories and other files are ignored.
                            if (urlStr.startsWith(FILE_URL_SCHEME) && urlStr.endsWith(JAR_EXTENSION)) {
                                URL jarURL = new URL(JAR_URL_SCHEME + urlStr + JAR_TO_ENTRY_SEPARATOR);
                                process((JarURLConnection) jarURL.openConnection());
                            }
                        }

                    } catch (IOException e) {

                        // log the exception and continue
                        logger
                                .error("Exception occurred while scanning " + url, e);
                    }
                }
            }
            clsloader = clsloader.getParent();
        }
    }

    /**
     * Scans jars from a given directory
     * 
     * @param directory
     */
    private void scanDirectory(File directory) {

        // get list of files that start with FILE_PREFIX_COM_SAP and end with JAR_EXTENSION
        File[] files = directory.listFiles(new FileFilter() {

            @Override
            public boolean accept(File pathname) {
                // Only regular files named com.sap*.jar directly in the folder count; subfolders
                // are not searched.
                if (pathname.isFile()
                        && pathname.getName().startsWith(FILE_PREFIX_COM_SAP)
                        && pathname.getName().endsWith(JAR_EXTENSION)) {
                    return true;
                }
                return false;
            }
        });

        // listFiles returns null when the folder is missing or cannot be read.
        if (files != null) {

            // get JarURLConnection from the file url
            for (File file : files) {

                try {

                    // toURI escapes characters such as spaces before the jar URL is built.
                    URL jarURL = new URL(JAR_URL_SCHEME + file.toURI().toString() + JAR_TO_ENTRY_SEPARATOR);
                    process((JarURLConnection) jarURL.openConnection());
                } catch (IOException e) {

                    // log the exception and continue
                    logger.error("Exception occurred while scanning " + file, e);
                }
            }
        }
    }

    /**
     * Process a jar file
     */
    private void process(final JarURLConnection jarURLConn) throws IOException {

        JarFile jarFile = null;
        try {

            // get jar file handle, one of its own, so closing it leaves the shared cached one open
            jarURLConn.setUseCaches(false);
            jarFile = jarURLConn.getJarFile();

            // get JAR manifest attributes
            final Manifest manifest = jarFile.getManifest();
            // Returning here still closes the jar in the finally block.
            if (manifest == null) {
                // a jar without manifest carries no ACH configuration
                return;
            }
            final Attributes attrs = manifest.getMainAttributes();

            // read the ACH configuration for 3rd part bundle jar
            ((ACHJarInfo) info).read3rdPartyBundleConfiguration(attrs, jarURLConn);
            // read the ACH configuration for package jar 
            ((ACHJarPackageStore) pkgStore).init(attrs, jarURLConn);

            // inspect JAR and save its package names
            ACHJarIndexer.indexJar(attrs, jarFile, (ACHJarInfo) info);
        } finally {

            // close jar
            if (jarFile != null) {
                // A failed close propagates to the scan loops, which log it.
                jarFile.close();
            }
        }

    }
}
