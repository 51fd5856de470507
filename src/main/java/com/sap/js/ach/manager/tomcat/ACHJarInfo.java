package com.sap.js.ach.manager.tomcat;

import com.sap.js.ach.manager.impl.BaseACHInfo;
import com.sap.js.ach.manager.impl.Constants;

import java.io.IOException;
import java.net.JarURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.jar.Attributes;

import org.apache.log4j.Logger;

/**
 * ACH Information store for Tomcat. Used to map class references to ACH component. 
 */
class ACHJarInfo extends BaseACHInfo {

    /**
     * Instances are written to and read back from the work folder, so changing fields affects
     * reading stored data.
     */
    private static final long serialVersionUID = 1L;

    private static final Logger logger = Logger.getLogger(ACHJarInfo.class);

    // cache key is the jar name
    // corresponding cached value is the set of URLs of that jar
    private Map<String, Set<URL>> cachedJarURLs = new HashMap<String, Set<URL>>();

    /**
     * Reads the ACH configuration of a 3rd party bundle JAR.
     * 
     * @param attrs manifest main attributes of the JAR file
     * @param jarURLConn the URL connection to the jar file
     * @throws IOException
     */
    void read3rdPartyBundleConfiguration(Attributes attrs, JarURLConnection jarURLConn) throws IOException {
        // Every jar is cached, even one without Bundle-ACH-ComponentFiles, so indexJar can later
        // find it by name.
        cacheJarURLs(jarURLConn);
        String files = attrs.getValue(Constants.ACH_3RD_PARTY_BUNDLE_HEADER);
        parse3rdPartyBundleACHFiles(files, jarURLConn);
    }

    /**
     * Caches jar name <-> jar URL mapping for 3rd party jars.
     */
    private void cacheJarURLs(JarURLConnection jarURLConn) throws IOException {
        URL jarURL = jarURLConn.getURL();
        // The key is the bare jar name, so jars with the same name in different directories share
        // one entry.
        String jarName = ACHJarIndexer.getJarName(jarURLConn.getJarFile().getName());
        addToJarURLsCache(jarName, jarURL);
    }

    /**
     * Add a jar URL to cachedJarURLs.
     */
    private void addToJarURLsCache(String jarName, URL jarURL) {
        // The map can be null on a deserialized instance, because field initializers do not run
        // then.
        if (cachedJarURLs == null) {
            cachedJarURLs = new HashMap<String, Set<URL>>();
        }

        Set<URL> urls = cachedJarURLs.get(jarName);
        if (urls == null) {
            urls = new HashSet<URL>();
        }
        // The set keeps one copy of a URL seen twice, for example by both the class loader and
        // directory scans.
        urls.add(jarURL);
        cachedJarURLs.put(jarName, urls);
    }

    /**
     * Get the cached URL of the jar.
     */
    Set<URL> getCachedJarURLs(String jarName) {
        // Null for a jar name that was never cached.
        return cachedJarURLs.get(jarName);
    }

    /**
     * Get information about the location of the JAR file from jar URL connection.
     */
    @Override
    protected String getInfo(Object object) {
        // Only a JarURLConnection is understood; any other object yields null.
        if (object instanceof JarURLConnection) {
            final JarURLConnection jarFileURLConn = (JarURLConnection) object;
            return jarFileURLConn.toString();
        }
        return null;
    }

    /**
     * Gets the file resource from the given resource location inside the jar
     * specified by the jar URL connection.
     */
    @Override
    protected URL getResource(Object object, String resource) {
        if (object instanceof JarURLConnection) {
            final JarURLConnection jarFileURLConn = (JarURLConnection) object;
            try {
                // A missing entry returns null, which loadProperties logs as file not found.
                if (jarFileURLConn.getJarFile().getJarEntry(resource) == null) {
                    return null;
                }
                // Example: "file:/x/a.jar" plus "META-INF/a.properties" gives
                // "jar:file:/x/a.jar!/META-INF/a.properties". The resource must not start with
                // "/".
                return new URL("jar:" + jarFileURLConn.getJarFileURL() + "!/" + resource);
            } catch (IOException e) {
                if (logger.isDebugEnabled()) {
                    logger.debug("Cannot construct URL." + e);
                }
                return null;
            }
        }
        return null;
    }

    /**
     * Create package to ACH component mappings for the 3rd party bundle jar.
     */
    @Override
    protected void indexBundle(String bundleSymbolicName, String ach) {
        ACHJarIndexer.indexJar(bundleSymbolicName, ach, this);
    }

}
