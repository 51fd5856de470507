package com.sap.js.ach.manager;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Proxy;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Hashtable;
import java.util.Map;
import java.util.jar.JarFile;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.zip.ZipEntry;

import org.osgi.framework.Bundle;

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

    /**
     * A Bundle over the jar, outside any framework: it answers getHeaders from the jar's manifest
     * and getResource from its entries, id 0 and null for all else.
     */
    public static Bundle bundle(final File jar) throws IOException {
        final Hashtable<String, String> headers = new Hashtable<String, String>();
        JarFile file = new JarFile(jar);
        try {
            for (Map.Entry<Object, Object> e : file.getManifest().getMainAttributes().entrySet()) {
                headers.put(e.getKey().toString(), (String) e.getValue());
            }
        } finally {
            file.close();
        }
        return (Bundle) Proxy.newProxyInstance(TestJars.class.getClassLoader(),
                new Class<?>[] { Bundle.class }, (proxy, m, args) -> {
                    if (m.getName().equals("getHeaders")) {
                        return headers;
                    }
                    if (m.getName().equals("getResource")) {
                        return new URL("jar:" + jar.toURI() + "!/" + args[0]);
                    }
                    return m.getReturnType() == long.class ? 0L : null;
                });
    }
}
