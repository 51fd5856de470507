/*
 * Tests BaseACHManager lookups with its pkgStore and info fields set directly, a package store
 * mapping BC-PKG to com.shared and bundle info giving bundle.one BC-BUNDLE for com.shared and
 * com.own. Also covers the LRU eviction of ComponentCache and the list format of the command
 * provider.
 */
package com.sap.js.ach.manager.impl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.osgi.framework.Bundle;

public class BaseACHManagerTest {

    private final BaseACHManager manager = new BaseACHManager();

    private final ACHBundleInfo info = new ACHBundleInfo();

    private static Set<String> set(String... values) {
        return new HashSet<String>(Arrays.asList(values));
    }

    private void install(String ach, String bsn, String... packages) {
        info.installBundle(new ACHConfig(ach, set(packages), 0, 0, bsn,
                ACHConfig.ConfigType.BUNDLE_CONFIGURED));
    }

    @Before
    public void setUp() {
        // An empty bundle array leaves the store to be filled by initAllACHDef from the map.
        ACHPackageStore store = new ACHPackageStore(new Bundle[0]);
        store.initAllACHDef(Collections.singletonMap("BC-PKG", set("com.shared")));
        // The fields are set directly, so no lifecycle or framework is needed.
        manager.pkgStore = store;
        manager.info = info;
        install("BC-BUNDLE", "bundle.one", "com.shared", "com.own");
    }

    @Test
    public void componentsComeFromBothSourcesThenTheParentAndStayCached() {
        // The two sources are merged; array order is not fixed, so the arrays are compared as
        // sets.
        assertEquals(set("BC-BUNDLE", "BC-PKG"), set(manager.getACHComponents("com.shared")));
        // A class name resolves through its package, com.own.
        assertEquals(set("BC-BUNDLE"), set(manager.getACHComponents("com.own.Main")));
        assertEquals(0, manager.getACHComponents("org.late.Y").length);

        install("BC-LATE", "bundle.two", "org.late");
        // Still empty after the install because the first empty answer was cached in runtimeStore.
        assertEquals(0, manager.getACHComponents("org.late.Y").length);
        // Clearing the cache makes the next lookup see bundle.two.
        manager.runtimeStore.clear();
        assertEquals(set("BC-LATE"), set(manager.getACHComponents("org.late.Y")));
    }

    @Test
    public void bundleNamesFallBackToTheParentAndEmptyAnswersAreNotCached() {
        assertArrayEquals(new String[] { "bundle.one" }, manager.getBundleNames("com.own.Main"));
        assertEquals(0, manager.getBundleNames("org.late.Y").length);
        install("BC-LATE", "bundle.two", "org.late");
        // Bundle names see the late install at once, since the earlier empty answer was not
        // cached.
        assertArrayEquals(new String[] { "bundle.two" }, manager.getBundleNames("org.late.Y"));
    }

    @Test
    public void cacheEvictsTheLeastRecentlyUsedEntry() {
        // Capacity 2: touching a makes it the most recent, so putting c evicts b.
        ComponentCache cache = new ComponentCache(2);
        cache.put("a", set("A"));
        cache.put("b", set("B"));
        cache.get("a");
        cache.put("c", set("C"));
        assertNull(cache.get("b"));
        assertNotNull(cache.get("a"));
    }

    @Test
    public void commandListIsBracketedAndCommaSeparated() {
        ACHCommandProvider provider = new ACHCommandProvider();
        // An empty array gives "[]", and elements are joined with a comma and no space.
        assertEquals("[]", provider.getList(new String[0]));
        assertEquals("[a,b]", provider.getList(new String[] { "a", "b" }));
    }
}
