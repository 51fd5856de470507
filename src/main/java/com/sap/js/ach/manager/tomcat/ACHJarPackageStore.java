package com.sap.js.ach.manager.tomcat;

import com.sap.js.ach.manager.impl.BaseACHPackageStore;
import com.sap.js.ach.manager.impl.Constants;

import java.io.IOException;
import java.net.JarURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.jar.Attributes;

import org.apache.log4j.Logger;

/**
 * ACH Additional Packages Information Store for Tomcat. Used to map packages from other ACH components. 
 */
class ACHJarPackageStore extends BaseACHPackageStore {
    /**
     * Part of the serialized form; keep it in step with field changes.
     */
    private static final long serialVersionUID = 1L;

    private static final Logger logger = Logger.getLogger(ACHJarPackageStore.class);

    /**
     * Initializes by parsing the additional package definition files from the JAR manifest of 
     * a bundle JAR.
     * 
     * @param attrs manifest main attributes of the JAR file
     * @param jarURLConn the URL connection to the jar file
     * @throws IOException
     */
    void init(Attributes attrs, JarURLConnection jarURLConn) throws IOException {
        // Null when the manifest has no Package-ACH-ComponentFiles attribute.
        String files = attrs.getValue(Constants.ACH_PACKAGE_HEADER);
        // A fresh map per call, so initAllACHDef receives only this jar's definitions.
        Map<String, Set<String>> achDefMap = new HashMap<String, Set<String>>();
        parsePackageACHFiles(files, jarURLConn, achDefMap);
        initAllACHDef(achDefMap);
    }

    /**
     * Get information about the location of the JAR file related to the given 
     * package definition from jar URL connection.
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
                // A missing entry yields null rather than a URL that would fail on open.
                if (jarFileURLConn.getJarFile().getJarEntry(resource) == null) {
                    return null;
                }
                // Builds a jar URL for the entry; the resource must be relative to the jar root.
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

}
