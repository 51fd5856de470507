/*
 * Runs the example in a separate JVM twice over one catalina.base folder and compares what it
 * prints. The first run indexes an app jar under impl and the third-party jars named on the class
 * path and in the config jar's files; the second run, after the app jar is deleted and the config
 * and own jars are rewritten, shows which answers come from the stored index and which from the
 * changed jars. run builds the java command line, reads standard output and requires exit code 0.
 */
package com.sap.js.ach.manager;

import static com.sap.js.ach.manager.TestJars.jar;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Job 8, and jobs 6-7 with no OSGi manager bound: the runtime example, started as the README starts
 * it, loads the product through a URLClassLoader, calls ACHLifecycle.start() and prints the fields.
 */
public class TomcatIT {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void lifecycleStartScansJarsAndStoresTheIndex() throws Exception {
        // base becomes catalina.base for the child; impl holds the app jar and work receives the
        // stored index.
        File base = tmp.newFolder("base");
        File impl = new File(base, "impl");
        File work = new File(base, "work");
        impl.mkdir();
        work.mkdir();
        // The expected bundle name com.sap.app is the jar's file name without its extension.
        File app = jar(new File(impl, "com.sap.app.jar"), "SAP-ACH-Component: BC-T\n",
                "com/sap/app/Main.class", "");
        // Neither jar has a header; both are mapped only by third.properties, which names them by
        // file name without extension.
        File lib = jar(tmp.newFile("third-lib.jar"), "", "com/third/Lib.class", "");
        File lib2 = jar(tmp.newFile("third2.jar"), "", "com/third2/U.class", "");
        File own = jar(tmp.newFile("own.jar"), "SAP-ACH-Component: BC-OWN\n", "com/own/a/A.class", "");
        // third.properties lists two jar names under one component, and packages.properties maps
        // the prefix com.pk.
        File config = jar(tmp.newFile("config.jar"), "Bundle-ACH-ComponentFiles: third.properties\n"
                + "Package-ACH-ComponentFiles: packages.properties\n",
                "third.properties", "BC-TP=third-lib,third2\n", "packages.properties", "BC-PK=com.pk\n");
        // The paths under target are relative, so the test expects to run from the project folder.
        String classPath = "target/com.sap.js.ach.manager.jar" + File.pathSeparator
                + "target/com.sap.js.ach.manager-stubs.jar" + File.pathSeparator
                + "target/equinox/log4j-1.2.17.jar" + File.pathSeparator + lib + File.pathSeparator + lib2
                + File.pathSeparator + own + File.pathSeparator + config;

        // Two lines per logger, ACH first. com.pk.sub.X is in no jar, so it gets BC-PK by package
        // prefix and the bundle name "na".
        assertEquals("com.sap.app.Main ACH: BC-T\ncom.sap.app.Main BundleName: com.sap.app\n"
                + "com.third.Lib ACH: BC-TP\ncom.third.Lib BundleName: third-lib\n"
                + "com.pk.sub.X ACH: BC-PK\ncom.pk.sub.X BundleName: na\n"
                + "org.unknown.Y ACH: \norg.unknown.Y BundleName: na\n"
                + "com.third2.U ACH: BC-TP\ncom.third2.U BundleName: third2\n",
                run(base, classPath, "com.sap.app.Main", "com.third.Lib", "com.pk.sub.X", "org.unknown.Y",
                        "com.third2.U"));
        // The first run must leave its index in work as ACHInfo.1.
        assertTrue(new File(work, "ACHInfo.1").isFile());

        // Only the stored index still knows the jar once it is gone. A jar dropped from the
        // third-party file loses its own mapping only, and a jar's new component replaces its old
        // one for all its packages.
        assertTrue(app.delete());
        // The rewritten config keeps only third-lib, under a new component, and drops the package
        // file.
        jar(config, "Bundle-ACH-ComponentFiles: third.properties\n", "third.properties", "BC-TP2=third-lib\n");
        // own now names BC-OWN2 and adds the package com.own.b.
        jar(own, "SAP-ACH-Component: BC-OWN2\n", "com/own/a/A.class", "", "com/own/b/B.class", "");
        // Main still answers BC-T and com.sap.app from the stored index, while com.third2.U, no
        // longer listed, falls to empty and "na".
        assertEquals("com.sap.app.Main ACH: BC-T\ncom.sap.app.Main BundleName: com.sap.app\n"
                + "com.third.Lib ACH: BC-TP2\ncom.third.Lib BundleName: third-lib\n"
                + "com.third2.U ACH: \ncom.third2.U BundleName: na\n"
                + "com.own.a.A ACH: BC-OWN2\ncom.own.a.A BundleName: own\n"
                + "com.own.b.B ACH: BC-OWN2\ncom.own.b.B BundleName: own\n",
                run(base, classPath, "com.sap.app.Main", "com.third.Lib", "com.third2.U", "com.own.a.A",
                        "com.own.b.B"));
    }

    private static String run(File base, String classPath, String... loggers) throws Exception {
        List<String> command = new ArrayList<String>(Arrays.asList(
                new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-Dcatalina.base=" + base, "-cp", classPath, "example.TomcatRuntimeExample"));
        command.addAll(Arrays.asList(loggers));
        Process process = new ProcessBuilder(command)
                .redirectError(ProcessBuilder.Redirect.INHERIT).start();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        InputStream in = process.getInputStream();
        byte[] buffer = new byte[4096];
        // Output is drained before waitFor so the child cannot block on a full pipe; read returns
        // -1 at end of stream, which ends the loop.
        for (int n; (n = in.read(buffer)) > 0;) {
            out.write(buffer, 0, n);
        }
        // A nonzero exit fails the test before the output is compared.
        assertEquals(0, process.waitFor());
        return out.toString("UTF-8");
    }
}
