/*
 * Resolves a package or logger name to ACH component names by the longest matching package prefix.
 * Property files named in a comma-separated string are parsed into a caller-supplied map from
 * component to packages. initAllACHDef then inverts that map into definitionStore, keyed by
 * package, which getACH searches from the full name upward. Access to definitionStore is guarded
 * by synchronizing on the map itself.
 */
package com.sap.js.ach.manager.impl;

import java.io.Serializable;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.apache.log4j.Logger;

public abstract class BaseACHPackageStore extends ArchiveResourceLoader implements Serializable {

    private final static Logger logger = Logger.getLogger(BaseACHPackageStore.class);

    /**
     * Maps a package name to the ACH components defined for it; only addACH fills it.
     */
    private final Map<String, Set<String>> definitionStore = new HashMap<String, Set<String>>();

    private static final long serialVersionUID = 5816840846988122970L;

    /**
     * Each property entry maps an ACH component to a comma-separated package list. Results go into
     * mapping, not into definitionStore, until initAllACHDef is called with that map.
     */
    protected void parsePackageACHFiles(String files, Object object, Map<String, Set<String>> mapping) {
        if( files == null) {
            return;
        }
        if (logger.isDebugEnabled()) {
            logger.debug("Found bundle with ACH package info: " + getInfo(object));
        }

        String[] fileArray = files.split(",");
        for (String filename : fileArray) {
            Properties prop = PropertiesUtils.loadProperties(this, object, filename.trim());
            if (prop != null) {
                for (Map.Entry<Object, Object> entry : prop.entrySet()) {
                    cacheACHMappings(((String) entry.getKey()).trim(), ((String) entry.getValue()).trim(), mapping);
                }
            }
        }
    }

    private void cacheACHMappings(String ach, String packagesString, Map<String, Set<String>> mapping) {
        String[] packages = packagesString.split(",");
        Set<String> packageList = new HashSet<String>();
        for (String pkg : packages) {
            if (pkg == null) {
                continue;
            }
            pkg = pkg.trim();
            if (pkg.equals("")) {
                continue;
            }
            packageList.add(pkg);
        }
        if (packageList.size() > 0) {
            // Replaces any list already stored for this component, such as one from an earlier
            // file; entries whose list is all blanks are dropped.
            mapping.put(ach, packageList);
        }
    }

    /**
     * Returns the stored set itself, not a copy, so callers must not modify it; null covers both
     * no match and an empty set.
     */
    Set<String> getACH(String packageName) {
        Set<String> match = null;
        synchronized (definitionStore) {
            match = findMatch(definitionStore, packageName);
        }
        if ((match != null) && (match.size() > 0)) {
            return match;
        }
        return null;
    }

    private Set<String> findMatch(Map<String, Set<String>> definitionStore, String packageName) {
        // First check if there is an exact match.
        // If not, cut off trailing segments one by one and check again.
        // Finally if no match was found, return null.
        Set<String> found = definitionStore.get(packageName);
        if (found != null) {
            return found;
        }

        //handle non-root package subFolders upwards e.g., com.myCompany.myBundle.a.b.c.* if c is not defined, check b, a, myBundle, ...

        String[] splitPackages = packageName.split("\\.");

        // Cuts one more trailing segment on each pass: for com.a.b.C it tries com.a.b, then com.a,
        // then com. It never tries the empty string, because i stays below the segment count.
        for (int i = 1; i < splitPackages.length; i++) {
            String shortenedPath = shortenPath(splitPackages, i);
            found = definitionStore.get(shortenedPath);

            if (found != null) {
                return found;
            }
        }

        return null;
    }

    private String shortenPath(String[] splitPackages, int numSegmentsToCutOff) {
        StringBuilder buf = new StringBuilder();
        // Joins the first length-minus-n segments with dots; [com, a, b, C] with n of 2 gives
        // com.a.
        for (int i = 0; i < splitPackages.length - numSegmentsToCutOff; i++) {
            if (i != 0) {
                buf.append('.');
            }
            buf.append(splitPackages[i]);
        }
        return buf.toString();
    }

    private void addACH(String ach, String packagename) {
        synchronized (definitionStore) {
            Set<String> components4package = definitionStore.get(packagename);
            if (components4package == null) {
                components4package = new HashSet<String>();
            }
            // Because this is a set, a component listed twice for the same package is stored once.
            components4package.add(ach);
            definitionStore.put(packagename, components4package);
        }
    }

    /*
     * DEBUG
     */

    @Override
    public String toString() {
        StringBuilder result = new StringBuilder();
        for (String pkg : definitionStore.keySet()) {
            Set<String> achs = definitionStore.get(pkg);
            for (String ach : achs) {
                result.append(pkg).append(".* -> ").append(ach);
                result.append(System.getProperty("line.separator"));
            }
        }
        return (result.toString());
    }

    protected void initAllACHDef(Map<String, Set<String>> achDefMap) {
        for (String ach : achDefMap.keySet()) {
            // Inverts component -> packages into package -> components, so a package named by two
            // components maps to both.
            for (String packagename : achDefMap.get(ach)) {
                addACH(ach, packagename);
                if (logger.isDebugEnabled()) {
                    logger.debug(new StringBuilder("added ach ").append(ach).append(" for package ").append(packagename).toString());
                }
            }
        }
    }

}
