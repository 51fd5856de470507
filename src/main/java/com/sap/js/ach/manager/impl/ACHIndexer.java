package com.sap.js.ach.manager.impl;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.jar.JarInputStream;
import java.util.zip.ZipEntry;

import org.apache.log4j.Logger;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.FrameworkUtil;

/**
 * This class encapsulates the different indexing methods applied to the
 * underlying info (bundle MANIFEST.MF data).
 */
class ACHIndexer {

    private static final Logger logger = Logger.getLogger(ACHIndexer.class);

    private static final String EXTERNAL_PREFIX = "external:";

    /**
     * Resolved once when the class loads. The class must be loaded from an OSGi bundle for
     * FrameworkUtil to find one. Only the symbolic-name variant of indexBundle uses this context.
     */
    private static final  BundleContext ctx = FrameworkUtil.getBundle(ACHIndexer.class).getBundleContext();

    /**
     * Index all bundles that were changed since the last update of the indexer.
     * Also remove any bundles that are no longer installed after a restart from
     * the bundle information.
     * 
     * e.g. A bundle is added or updated during shutdown.
     * 
     * @param ctx
     *            The bundle context
     * @param info
     *            the bundle information to index
     * 
     */
    static void indexBundlesOnBundleStartup(final BundleContext ctx,
            final ACHBundleInfo info) {
        // Strictly newer than the stored timestamp, so a bundle whose lastModified equals it is
        // not picked up again.
        List<Bundle> newBundles = getBundlesChangedAfter(ctx,
                info.getLastUpdate());

        if (newBundles.size() == 0) {
            info.removePreviouslyUninstalledBundles(ctx);
            return;
        }

        if (logger.isDebugEnabled()) {
            logger.debug(new StringBuilder("Found ").append(newBundles.size())
                    .append(" new bundles to check and index for ACH info.")
                    .toString());
        }

        // Captured before the loop because indexBundle overwrites the info's last update with each
        // bundle's timestamp.
        long after = info.getLastUpdate();

        for (Bundle cand : newBundles) {
            if (logger.isDebugEnabled()) {
                logger.debug(new StringBuilder("Updating bundle ")
                        .append(cand.getSymbolicName()).append(" modified: ")
                        .append(new Date(cand.getLastModified()).toString())
                        .append(" after ")
                        .append(new Date(after).toString()).toString());
            }
            // Removed first, so an updated bundle without the header, or with fewer packages,
            // keeps no stale entry.
            info.removeBundle(cand.getBundleId());
            indexBundle(cand, info);
        }
        // Runs after indexing to drop entries for bundles uninstalled while the framework was
        // down.
        info.removePreviouslyUninstalledBundles(ctx);
    }

    /**
     * Index a single bundle. This will index an ACH component for the bundle if
     * available.
     * 
     * The last update timestamp of the info is set to the bundle's lastModified
     * timestamp and, if the bundle has an ACH component, it is registered.
     * 
     * @param b
     *            the bundle to index
     * @param info
     *            the bundle information to index into
     * @return <code>true</code> if bundle has at least one ACH component,
     *         otherwise <code>false</code>
     */
    static boolean indexBundle(final Bundle b, final ACHBundleInfo info) {
        String ach = b.getHeaders().get(Constants.ACH_HEADER_NAME);

        // The timestamp advances even when the bundle has no ACH header, so that bundle is not
        // rescanned at the next startup.
        info.setLastUpdate(b.getLastModified());

        if (ach == null) {
            if (logger.isDebugEnabled()) {
                logger.debug(new StringBuilder("No ACH component configured for Bundle ").append(b.getBundleId())
                        .append(".").toString());
            }
            return false;
        } else {

            final ACHConfig masterACHConfig = new ACHConfig(ach,
                    getBundlePackages(b), b.getBundleId(),
                    b.getLastModified(), b.getSymbolicName(),
                    ACHConfig.ConfigType.BUNDLE_CONFIGURED);

            info.installBundle(masterACHConfig);
            return true;
        }
    }

    /**
     * Indexes a bundle named by third-party configuration. The first installed bundle with a
     * matching symbolic name wins. Returns false when none is installed. Unlike the other variant,
     * this one leaves the last-update timestamp unchanged.
     */
    static boolean indexBundle(final String bundleSymbolicName, final String ach,
                               ACHBundleInfo achInstance) {
        Bundle toIndex = null;
        Bundle[] candidates = ctx.getBundles();
        for (Bundle cand : candidates) {
            if (bundleSymbolicName.equals(cand.getSymbolicName())) {
                toIndex = cand;
                break;
            }
        }

        if (toIndex == null) {
            if (logger.isDebugEnabled()) {
                logger.debug(new StringBuilder("Configured ACH Component ")
                        .append(ach).append(" for bundle ")
                        .append(bundleSymbolicName)
                        .append(" but bundle is not installed.").toString());
            }
            return false;
        } else {

            final ACHConfig masterACHConfig = new ACHConfig(ach,
                    getBundlePackages(toIndex), toIndex.getBundleId(),
                    toIndex.getLastModified(), toIndex.getSymbolicName(),
                    ACHConfig.ConfigType.BUNDLE_THRIRD_PARTY);
            achInstance.installBundle(masterACHConfig);
            return true;
        }
    }

    private static List<Bundle> getBundlesChangedAfter(BundleContext ctx,
            final long after) {

        final ArrayList<Bundle> bl = new ArrayList<Bundle>();
        for (Bundle b : ctx.getBundles()) {
            if (b.getLastModified() > after) {
                bl.add(b);
            }
        }
        return bl;
    }

    /**
     * Helper method for indexing. This method returns a set of all resolved
     * package names from a bundle.
     * 
     * @param b
     *            the bundle to extract all packages from.
     * @return all packages of bundle <code>b</code>.
     */
    private static Set<String> getBundlePackages(Bundle b) {
        final Set<String> packages = new HashSet<String>();

        // Classpath entries ending in ".jar" are read as archives. Every other entry is treated as
        // a directory and searched recursively.
        for (String cpath : getBundleClasspath(b)) {
            if (cpath.endsWith(".jar")) {
                JarInputStream jis = null;
                try {
                    URL jarFileName = null;
                    // external: paths point outside the bundle. They are opened from the file
                    // system after variable substitution.
                    if (cpath.startsWith(EXTERNAL_PREFIX)) {
                        String jarNameCandidate = getExternalJarName(cpath);
                        File f = new File(jarNameCandidate);
                        if (!f.exists()) {
                            if (logger.isDebugEnabled()) {
                                logger.debug(new StringBuilder("File ")
                                        .append(cpath)
                                        .append(" in bundle classpath does not exist.")
                                        .toString());
                            }
                            // A missing jar is skipped. The finally block still runs, with jis
                            // still null.
                            continue;
                        }
                        jis = new JarInputStream(new FileInputStream(f));
                    } else {
                        jarFileName = b.getEntry(cpath);
                        if (jarFileName == null) {
                            if (logger.isDebugEnabled()) {
                                logger.debug(new StringBuilder(
                                        "Invalid Bundle-Classpath in bundle ")
                                        .append(b.getBundleId()).toString());
                            }
                            continue;
                        }
                        jis = new JarInputStream(jarFileName.openStream());
                    }
                    ZipEntry entry = null;

                    while ((entry = jis.getNextEntry()) != null) {
                        if (!entry.getName().endsWith(".class")) {
                            continue;
                        }
                        packages.add(getPackageFromClassFilename(entry
                                .getName()));
                    }

                } catch (IOException e) {
                    if (logger.isDebugEnabled()) {
                        logger.debug(new StringBuilder(
                                "Unable to check bundle classpath of bundle ")
                                .append(b.getBundleId()).toString());
                    }
                } finally {
                    if (jis != null) {
                        try {
                            jis.close();
                        } catch (IOException e) {
                            if (logger.isDebugEnabled()) {
                                logger.debug("Cannot close the stream.", e);
                            }
                        }
                    }
                }

            } else {
                // "." means the bundle root.
                String searchPath = cpath.equals(".") ? "/" : cpath;
                // Any other folder is no part of the package names below it.
                String folder = "/" + cpath.replaceAll("^/+|/+$", "") + "/";
                Enumeration<URL> entries = b.findEntries(searchPath,
                        "*.class", true);
                // findEntries returns null when nothing matches.
                while (entries != null && entries.hasMoreElements()) {
                    URL classFile = entries.nextElement();
                    String path = classFile.getPath();
                    packages.add(getPackageFromClassFilename(path.startsWith(folder)
                            ? path.substring(folder.length()) : path));
                }
            }

        }
        return packages;
    }

    /**
     * Converts a class file name to a package string. This method removes
     * typical WEB-INF prefixes and / from directories with class files and
     * returns it as a package name string.
     * 
     * @param classFilename
     *            the name of the class file, e.g.
     * 
     *            /WEB-INF/classes/com/sap/js/ach/manager/impl/ACHConfig.class
     * 
     * @return the package, e.g.
     * 
     *         com.sap.js.ach.manager.impl
     */
    private static String getPackageFromClassFilename(String classFilename) {
        // 16 is the length of "WEB-INF/classes/". For example, "/WEB-INF/classes/a/b/C.class"
        // becomes "a/b/C.class", then "a/b", then "a.b".
        if (classFilename.startsWith("/")) {
            classFilename = classFilename.substring(1);
        }
        if (classFilename.startsWith("WEB-INF/classes/")) {
            classFilename = classFilename.substring(16);
        }

        // A name with no directory part, such as "C.class", passes through unchanged.
        if (classFilename.contains("/")) {
            classFilename = classFilename.substring(0,
                    classFilename.lastIndexOf('/'));
        }

        return classFilename.replace('/', '.');
    }

    /**
     * Get the bundle classpath as defined in the Bundle-Classpath header. Each
     * path is stored as one element in the string array.
     * 
     * If not Bundle-Classpath header is defined, a default pathname of "." is
     * returned.
     * 
     * @param b the bundle to analyze its classpath.
     * @return the classpath as strings.
     */
    private static String[] getBundleClasspath(Bundle b) {
        String classpath = b.getHeaders().get(Constants.BUNDLE_CLASSPATH);
        if (classpath == null) {
            return new String[] { "." };
        } else {
            // Splits on commas only. Tokens are trimmed and empty segments are skipped, so
            // "a.jar,, lib" gives {"a.jar", "lib"}.
            StringTokenizer tok = new StringTokenizer(classpath, ",");
            String[] paths = new String[tok.countTokens()];
            for (int i = 0; i < paths.length; i++) {
                paths[i] = tok.nextToken().trim();
            }
            return paths;
        }
    }

    /**
     * Given the external JAR archive path, resolve any references to variables
     * such as $catalina.home$
     * 
     * @param cpath
     *            the path of the external: Jar archive
     * @return the resolved path
     */
    private static String getExternalJarName(String cpath) {
        // Example: "external:$catalina.home$/lib/x.jar" with the system property
        // catalina.home=/srv gives "/srv/lib/x.jar".
        String path = cpath.substring(EXTERNAL_PREFIX.length());
        StringBuilder computedPath = new StringBuilder();
        boolean inVariable = false;
        StringBuilder variable = null;
        for (int i = 0; i < path.length(); i++) {
            char c = path.charAt(i);
            if (!inVariable) {
                if (c == '$') {
                    variable = new StringBuilder();
                    inVariable = true;
                } else {
                    computedPath.append(c);
                }
            } else {
                if (c != '$') {
                    variable.append(c);
                } else {
                    // end of variable name, resolve it
                    String cand = variable.toString();
                    String value = null;
                    // The empty name from "$$" is never looked up. It, and any name without a
                    // system property, is copied back literally between "$" signs.
                    if (!"".equals(cand)) {
                        value = System.getProperty(variable.toString());
                    }
                    if (value != null) {
                        computedPath.append(value);
                    } else {
                        computedPath.append("$").append(variable).append("$");
                    }
                    inVariable = false;
                }
            }
        }

        // An unclosed variable is kept as "$name", without a closing "$".
        if (inVariable) {
            computedPath.append("$").append(variable);
        }

        return computedPath.toString();
    }

}
