/*
 * A bounded least-recently-used map from a location string to a set of component names, backing
 * BaseACHManager's lookup caches.
 */
package com.sap.js.ach.manager.impl;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

class ComponentCache {

    private LinkedHashMap<String, Set<String>> map;

    private int cacheSize;

    /**
     * Default load factor of HashMap
     */
    private static final float loadFactor = 0.75f;

    ComponentCache(int cacheSize) {
        this.cacheSize = cacheSize;
        // Default load factor of HashMap
        int capacity = (int) Math.ceil(cacheSize / loadFactor) + 1;

        // With access order set to true, every get or put moves an entry to the end, so
        // removeEldestEntry drops the least recently used entry once size exceeds cacheSize.
        map = new LinkedHashMap<String, Set<String>>(capacity, loadFactor, true) {

            private static final long serialVersionUID = -964187312954394583L;

            @Override
            protected boolean removeEldestEntry(Map.Entry<String, Set<String>> eldest) {
                if (size() > ComponentCache.this.cacheSize) {
                    return true;
                }
                return false;
            }
        };
    }

    /**
     * Every method is synchronized because even get reorders an access-ordered map.
     */
    synchronized void put(String location, Set<String> components) {
        // Null locations and null sets are ignored, so get returning null always means the entry
        // is absent.
        if (location != null && components != null) {
            map.put(location, components);
        }
    }

    synchronized Set<String> get(String location) {
        return map.get(location);
    }

    synchronized void clear() {
        map.clear();
    }

}
