package com.sap.js.ach.manager;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.zip.ZipEntry;

/**
 * Writes the jars and bundles that the tests index.
 */
public class TestJars {

    /**
     * Writes a jar whose manifest holds the given header lines, e.g. "SAP-ACH-Component: BC-A\n".
     * The entries alternate a name and its content, a String or a byte[].
     */
    public static File jar(File file, String headers, Object... entries) throws IOException {
        Manifest manifest = new Manifest(new ByteArrayInputStream(
                ("Manifest-Version: 1.0\n" + headers + "\n").getBytes(StandardCharsets.UTF_8)));
        JarOutputStream out = new JarOutputStream(new FileOutputStream(file), manifest);
        try {
            for (int i = 0; i < entries.length; i += 2) {
                out.putNextEntry(new ZipEntry((String) entries[i]));
                Object content = entries[i + 1];
                out.write(content instanceof byte[] ? (byte[]) content
                        : ((String) content).getBytes(StandardCharsets.UTF_8));
            }
        } finally {
            out.close();
        }
        return file;
    }
}
