/*
 * Tests storing, reading and third-party resync of the ACH index without a framework, using
 * ACHBundleInfo filled with ACHConfig entries and config jars wrapped by TestJars.bundle. Store
 * and read go through static BaseACHInfo methods over the ACHInfo.1 and ACHInfo.2 files in a
 * temporary folder.
 */
package com.sap.js.ach.manager.impl;

import static com.sap.js.ach.manager.TestJars.bundle;
import static com.sap.js.ach.manager.TestJars.jar;
import static com.sap.js.ach.manager.impl.ACHConfig.ConfigType.BUNDLE_CONFIGURED;
import static com.sap.js.ach.manager.impl.ACHConfig.ConfigType.BUNDLE_THRIRD_PARTY;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.osgi.framework.Bundle;

public class BaseACHInfoTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** A configuration of the bundle bsn for its one package bsn.pkg. */
    private static ACHConfig config(String ach, String bsn, long id, ACHConfig.ConfigType type) {
        // The same id fills both long parameters, so each test bundle is identified by one number.
        return new ACHConfig(ach, set(bsn + ".pkg"), id, id, bsn, type);
    }

    private static Set<String> set(String... values) {
        return new HashSet<String>(Arrays.asList(values));
    }

    @Test
    public void storeAlternatesTwoFilesAndReadFallsBackToTheOlder() throws Exception {
        File dir = tmp.getRoot();
        File f1 = new File(dir, "ACHInfo.1");
        File f2 = new File(dir, "ACHInfo.2");
        ACHBundleInfo info = new ACHBundleInfo();
        info.installBundle(config("BC-A", "a", 1, BUNDLE_CONFIGURED));
        // The first store has a single bundle; the next one adds b.
        BaseACHInfo.storeACHInfo(dir, info);
        info.installBundle(config("BC-B", "b", 2, BUNDLE_CONFIGURED));
        BaseACHInfo.storeACHInfo(dir, info);
        // The read returns the latest snapshot, which already holds b.
        assertEquals(set("BC-B"), BaseACHInfo.readACHInfo(dir).getACHComponent("b.pkg"));

        // With both files there, the newer one becomes ACHInfo.1 and the new snapshot ACHInfo.2.
        f1.setLastModified(1000000L);
        // Times are set explicitly because two quick writes may share one timestamp; f2 is made
        // the newer.
        f2.setLastModified(2000000L);
        info.installBundle(config("BC-C", "c", 3, BUNDLE_CONFIGURED));
        BaseACHInfo.storeACHInfo(dir, info);
        // Trace: before this store f1 held a and f2 held a and b; now f1 holds a and b and f2
        // holds a, b and c.
        assertEquals(set("BC-C"), BaseACHInfo.readACHInfo(dir).getACHComponent("c.pkg"));

        byte[] broken = "not an ACH info".getBytes(StandardCharsets.UTF_8);
        Files.write(f2.toPath(), broken);
        // The broken f2 is made newer, so it is tried first, fails to parse and the read falls
        // back to f1.
        f2.setLastModified(f1.lastModified() + 1000);
        BaseACHInfo older = BaseACHInfo.readACHInfo(dir);
        assertEquals(set("BC-B"), older.getACHComponent("b.pkg"));
        // f1 is the older snapshot, which knows b but not c.
        assertEquals(set(), older.getACHComponent("c.pkg"));

        // A read-back info that did not change is not written again.
        BaseACHInfo.storeACHInfo(dir, older);
        // f2 still holds the broken bytes, so the unchanged read-back info caused no write.
        assertArrayEquals(broken, Files.readAllBytes(f2.toPath()));
    }

    @Test
    public void resyncAppliesThirdPartyFilesBelowBundleHeaders() throws Exception {
        ACHBundleInfo info = new ACHBundleInfo();
        info.installBundle(config("BC-OWN", "own", 1, BUNDLE_CONFIGURED));
        info.installBundle(config("BC-LIB", "lib", 2, BUNDLE_THRIRD_PARTY));
        info.installBundle(config("BC-OLD", "old", 3, BUNDLE_THRIRD_PARTY));
        BaseACHInfo.storeACHInfo(tmp.getRoot(), info);
        // The cast shows that the read gives back an ACHBundleInfo that can take third-party
        // files.
        ACHBundleInfo readBack = (ACHBundleInfo) BaseACHInfo.readACHInfo(tmp.getRoot());

        // The file maps own and lib to new components and leaves out old.
        File files = jar(tmp.newFile("config.jar"), "Bundle-ACH-ComponentFiles: third.properties\n",
                "third.properties", "BC-OTHER=own\nBC-LIB2=lib\n");
        readBack.read3rdPartyBundleConfiguration(new Bundle[] { bundle(files) });
        // Reading the files only loads them; the resync applies them to the stored bundles.
        readBack.resyncThirdPartyConfiguration();
        // own keeps BC-OWN because its configuration comes from its own header, which the file
        // cannot override.
        assertEquals(set("BC-OWN"), readBack.getACHComponent("own.pkg"));
        assertEquals(set("BC-LIB2"), readBack.getACHComponent("lib.pkg"));
        // old, absent from the new file, loses its third-party mapping.
        assertEquals(set(), readBack.getACHComponent("old.pkg"));

        // The changed configuration is still found in the package sets once its bundle goes.
        readBack.removeBundle(2);
        assertEquals(set(), readBack.getACHComponent("lib.pkg"));
        // Neither its package nor its symbolic name maps to anything afterwards.
        assertEquals(set(), readBack.getACHComponent("lib"));
    }

    @Test
    public void aThirdPartyRemapOfAStoredBundleIsStored() throws Exception {
        // lib is stored first with BC-LIB and then remapped in memory.
        ACHBundleInfo info = new ACHBundleInfo();
        info.installBundle(config("BC-LIB", "lib", 2, BUNDLE_THRIRD_PARTY));
        BaseACHInfo.storeACHInfo(tmp.getRoot(), info);
        File files = jar(tmp.newFile("config.jar"), "Bundle-ACH-ComponentFiles: third.properties\n",
                "third.properties", "BC-LIB2=lib\n");
        info.read3rdPartyBundleConfiguration(new Bundle[] { bundle(files) });
        info.resyncThirdPartyConfiguration();
        BaseACHInfo.storeACHInfo(tmp.getRoot(), info);
        // The read-back BC-LIB2 shows that the remap was written although the bundle was already
        // stored.
        assertEquals(set("BC-LIB2"), BaseACHInfo.readACHInfo(tmp.getRoot()).getACHComponent("lib.pkg"));
    }
}
