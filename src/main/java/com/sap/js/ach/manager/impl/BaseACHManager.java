/*
 * Answers per-logger lookups of ACH component names and bundle names by combining the bundle index
 * in BaseACHInfo with the package store. Each answer is kept in an LRU ComponentCache. A lookup
 * first tries the logger name exactly and then, where needed, one parent level found by dropping
 * the last dot segment.
 */
package com.sap.js.ach.manager.impl;

import com.sap.js.ach.manager.ACHManager;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class BaseACHManager implements ACHManager {

    /**
     * info and pkgStore are used without null checks, so both must be set before any lookup.
     */
    protected BaseACHInfo info;

    protected BaseACHPackageStore pkgStore;

    protected final ComponentCache runtimeStore = new ComponentCache(Constants.CACHE_SIZE);

    private final ComponentCache bundleNamesStore = new ComponentCache(Constants.CACHE_SIZE);

    public String[] getACHComponents(String loggerName) {
        // A cached entry, including an empty set, is returned without asking info or pkgStore
        // again.
        Set<String> cached = runtimeStore.get(loggerName);
        if (cached != null) {
            return cached.toArray(new String[cached.size()]);
        }

        Set<String> ach = new HashSet<String>();

        // look in the bundle info and in the package store
        Set<String> viaBundle = info.getACHComponent(loggerName);
        // The package store already walks up through every parent package, while info matches
        // exact keys only.
        Set<String> viaPackages = pkgStore.getACH(loggerName);

        if (viaBundle != null) {
            ach.addAll(viaBundle);
        }

        if (viaPackages != null) {
            ach.addAll(viaPackages);
        }

        if (ach.size() > 0) {
            runtimeStore.put(loggerName, ach);
            return ach.toArray(new String[ach.size()]);
        }

        // Only the bundle index gets the parent retry, and only one level: for com.x.Foo it asks
        // for com.x. A name with no dot, or with only a leading dot, keeps the empty exact result.
        int last = loggerName.lastIndexOf(".");
        if (last > 0) {
            String shortenedLoggerName = loggerName.substring(0, last);
            viaBundle = info.getACHComponent(shortenedLoggerName);
        }

        if (viaBundle == null) {
            viaBundle = new HashSet<String>();
        }

        // cache the parent package's result, which may be empty
        runtimeStore.put(loggerName, viaBundle);
        return viaBundle.toArray(new String[viaBundle.size()]);
    }

    @Override
    public String[] getBundleNames(String loggerName) {
        Set<String> cached = bundleNamesStore.get(loggerName);
        if (cached != null) {
            return cached.toArray(new String[cached.size()]);
        }

        // this is using the info ACHInfo and looking for the logger name packageMapping
        final ConcurrentHashMap<String, Set<ACHConfig>> config = info.getPackageMapping();
        Set<ACHConfig> cfgs = config.get(loggerName);

        if (cfgs == null) {
            // Uses the same one-level fallback, from com.x.Foo to com.x.
            int last = loggerName.lastIndexOf(".");
            if (last > 0) {
                String shortenedLoggerName = loggerName.substring(0, last);
                cfgs = config.get(shortenedLoggerName);
            }
        }

        if(cfgs != null) {
            Set<String> names = new HashSet<String>();
            for(ACHConfig ach : cfgs) {
                names.add(ach.getBundleName());
            }
            bundleNamesStore.put(loggerName, names);
            return names.toArray(new String[names.size()]);
        }

        // Misses are not cached, so a bundle installed later is found on the next call.
        return new String[0];
    }

    public BaseACHInfo getACHBundleInfo() {
        return info;
    }

    public BaseACHPackageStore getACHPackageStore() {
        return pkgStore;
    }
}
