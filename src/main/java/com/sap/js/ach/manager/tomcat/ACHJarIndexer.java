package com.sap.js.ach.manager.tomcat;

import com.sap.js.ach.manager.impl.ACHConfig;
import com.sap.js.ach.manager.impl.Constants;

import java.io.IOException;
import java.net.JarURLConnection;
import java.net.URL;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Set;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import org.apache.log4j.Logger;

/**
 * Inspect the JAR file, get its package names, and save the details to ACHInfo 
 *
 */
class ACHJarIndexer {

    private static Logger logger = Logger.getLogger(ACHJarIndexer.class);

    /**
     * Get JAR's ACH Files, package names and store the information in info
     */
    static void indexJar(Attributes attrs, JarFile jarFile, ACHJarInfo info) {
        // add any ach component and register master config for bundle
        String ach = attrs.getValue(Constants.ACH_HEADER_NAME);
        // Without the SAP-ACH-Component manifest attribute, nothing is installed for this jar.
        if (ach == null) {
            if (logger.isDebugEnabled()) {
                logger.debug("No ACH component configured for " + jarFile.getName() + ".");
            }
            // if no ACH component is configured there can not be any configuration for this jar.
            return;
        }
        // The jar name has its directory and extension stripped, for example ".../lib/foo.jar"
        // becomes "foo".
        ACHConfig masterACHConfig = new ACHConfig(ach, getPackages(jarFile), 0L, 0L, getJarName(jarFile.getName()),
                ACHConfig.ConfigType.BUNDLE_CONFIGURED);
        info.installBundle(masterACHConfig);
    }

    /**
     * Save the information about the jar in info 
     */
    static void indexJar(String bundleSymbolicName, String ach, ACHJarInfo info) {
        // The lookup key is the jar name cached by ACHJarInfo.cacheJarURLs. Null means no scanned
        // jar had this name.
        Set<URL> candidates = info.getCachedJarURLs(bundleSymbolicName);
        if (candidates == null) {
            if (logger.isDebugEnabled()) {
                logger.debug("Configured ACH Component " + ach + " for jar " + bundleSymbolicName
                        + " but jar is not installed.");
            }
            return;
        }

        // Several jars with the same name in different locations each get their own config.
        for (URL candidate : candidates) {

            // check if jar exists in the file system
            JarFile jarFile = null;
            try {
                JarURLConnection jarURLConn = (JarURLConnection) candidate.openConnection();
                // A jar file of its own, so closing it leaves the shared cached one open.
                jarURLConn.setUseCaches(false);
                jarFile = jarURLConn.getJarFile();
                ACHConfig masterACHConfig = new ACHConfig(ach, getPackages(jarFile), 0L, 0L, getJarName(jarFile
                        .getName()), ACHConfig.ConfigType.BUNDLE_THRIRD_PARTY);
                info.installBundle(masterACHConfig);
            } catch (IOException e) {
                // A failure on one candidate is logged, and the loop goes on with the next.
                logger
                        .error("Exception occurred while scanning " + candidate, e);
            } finally {
                if (jarFile != null) {
                    try {
                        jarFile.close();
                    } catch (IOException e) {
                        logger.error("Exception occurred while closing jar file " + candidate, e);
                    }
                }
            }

        }
    }

    /**
     * Get package name of each .class in jarFile 
     */
    private static Set<String> getPackages(final JarFile jarFile) {
        Set<String> packages = new HashSet<String>();
        final Enumeration<JarEntry> entries = jarFile.entries();
        // Guards against a null enumeration; an empty jar yields an empty set.
        while (entries != null && entries.hasMoreElements()) {
            final JarEntry classFile = entries.nextElement();
            // Only class file entries count. The set keeps each package once however many classes
            // it has.
            if (classFile.getName().endsWith(".class") && !classFile.isDirectory()) {
                packages.add(getPackageFromClassFilename(classFile.getName()));
            }
        }
        return packages;
    }

    /**
     * Get package from class file name 
     */
    private static String getPackageFromClassFilename(String classFilename) {
        // Example: "WEB-INF/classes/com/foo/Bar.class" becomes "com.foo"; "com/foo/Bar.class"
        // gives the same.
        if (classFilename.startsWith("/")) {
            classFilename = classFilename.substring(1);
        }
        if (classFilename.startsWith("WEB-INF/classes/")) {
            classFilename = classFilename.substring("WEB-INF/classes/".length());
        }
        if (classFilename.contains("/")) {
            classFilename = classFilename.substring(0, classFilename.lastIndexOf('/'));
        }
        return classFilename.replace('/', '.');
    }

    /**
     * Get the jar file name from the full name 
     */
    static String getJarName(String fullJarName) {
        // Backslashes are normalized so Windows paths split on the last separator too.
        fullJarName = fullJarName.replace('\\', '/');
        int index = fullJarName.lastIndexOf('/');
        if (index == -1) {
            // The name must end in a four-character extension such as ".jar"; "C:\lib\foo.jar"
            // gives "foo".
            return fullJarName.substring(0, fullJarName.length() - 4);
        } else {
            return fullJarName.substring(index + 1, fullJarName.length() - 4);
        }
    }
}
