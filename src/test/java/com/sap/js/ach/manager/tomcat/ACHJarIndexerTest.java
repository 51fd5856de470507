/*
 * Tests the jar name helper and that indexing a third-party jar through a JarURLConnection leaves
 * the jar file from that connection open for others.
 */
package com.sap.js.ach.manager.tomcat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.sap.js.ach.manager.TestJars;

import java.io.File;
import java.net.JarURLConnection;
import java.net.URL;
import java.util.jar.JarFile;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ACHJarIndexerTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void jarNameDropsFolderAndExtension() {
        assertEquals("foo", ACHJarIndexer.getJarName("/opt/lib/foo.jar"));
        // Both slash kinds are folder separators, and a bare name just loses its extension.
        assertEquals("foo", ACHJarIndexer.getJarName("C:\\lib\\foo.jar"));
        assertEquals("foo", ACHJarIndexer.getJarName("foo.jar"));
    }

    @Test
    public void indexingAThirdPartyJarLeavesTheCachedJarOpen() throws Exception {
        File lib = TestJars.jar(tmp.newFile("lib.jar"), "", "com/lib/A.class", "");
        JarURLConnection conn = (JarURLConnection) new URL("jar:" + lib.toURI() + "!/").openConnection();
        // A caching jar URL connection shares its JarFile, so closing it during indexing would
        // close it for every holder.
        JarFile held = conn.getJarFile();
        ACHJarInfo info = new ACHJarInfo();
        info.read3rdPartyBundleConfiguration(held.getManifest().getMainAttributes(), conn);
        ACHJarIndexer.indexJar("lib", "BC-LIB", info);
        // getEntry would throw on a closed JarFile, so a found entry shows the jar is still open.
        assertNotNull(held.getEntry("com/lib/A.class"));
    }
}
