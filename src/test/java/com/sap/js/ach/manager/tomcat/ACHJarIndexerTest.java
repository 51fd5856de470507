package com.sap.js.ach.manager.tomcat;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ACHJarIndexerTest {

    @Test
    public void jarNameDropsFolderAndExtension() {
        assertEquals("foo", ACHJarIndexer.getJarName("/opt/lib/foo.jar"));
        assertEquals("foo", ACHJarIndexer.getJarName("C:\\lib\\foo.jar"));
        assertEquals("foo", ACHJarIndexer.getJarName("foo.jar"));
    }
}
