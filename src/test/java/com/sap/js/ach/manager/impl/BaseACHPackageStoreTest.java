/*
 * Builds a package store from one config jar whose header lists two properties files and checks
 * prefix matching across the entries of both files.
 */
package com.sap.js.ach.manager.impl;

import static com.sap.js.ach.manager.TestJars.bundle;
import static com.sap.js.ach.manager.TestJars.jar;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.osgi.framework.Bundle;

public class BaseACHPackageStoreTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void mostSpecificPackageWinsAndFilesAddUp() throws Exception {
        // The header separates file names with a comma and space; the values include spaced, blank
        // and empty entries.
        File files = jar(tmp.newFile("packages.jar"),
                "Package-ACH-ComponentFiles: a.properties, b.properties\n",
                "a.properties", "BC-A=com.a, com.a.b.c\nBC-BLANK= , \n",
                "b.properties", "BC-B=com.a.b.c,,\n");
        ACHPackageStore store = new ACHPackageStore(new Bundle[] { bundle(files) });

        // com.a.x.Y matches only the prefix com.a.
        assertEquals(new HashSet<String>(Arrays.asList("BC-A")), store.getACH("com.a.x.Y"));
        // com.a.b.c.d.Z matches com.a.b.c, listed in both files, so the answer carries BC-A and
        // BC-B.
        assertEquals(new HashSet<String>(Arrays.asList("BC-A", "BC-B")), store.getACH("com.a.b.c.d.Z"));
        // No matching prefix gives null, not an empty set.
        assertNull(store.getACH("org.other.Y"));
        // BC-BLANK lists only blank entries, so it maps no package and is absent from the dump.
        assertFalse(store.toString(), store.toString().contains("BC-BLANK"));
    }
}
