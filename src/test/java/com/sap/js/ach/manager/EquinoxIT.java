/*
 * Starts one embedded OSGi framework for the whole class, installs three generated jars and the
 * built bundles into it, and checks the manager through its console commands and field-provider
 * services. launch writes the jars and calls start, which the restart test also calls after stop,
 * so framework and ctx are shared static state that each start replaces. console and field find
 * components through the COMPONENT filter prefix and reach them by reflection, and assertGetach
 * polls the getach command until it answers. The framework is shared by all tests, so a bundle one
 * test installs stays installed for the tests that run after it.
 */
package com.sap.js.ach.manager;

import static com.sap.js.ach.manager.TestJars.jar;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.ServiceLoader;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.eclipse.osgi.framework.console.CommandInterpreter;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.launch.Framework;
import org.osgi.framework.launch.FrameworkFactory;
import org.osgi.util.tracker.ServiceTracker;

/**
 * Launches Equinox with Declarative Services, the stubs bundle and the product bundle as built, and
 * checks jobs 1 to 7 through the services that the framework registers. Their objects come from the
 * bundles' class loaders, so they are called by reflection.
 */
public class EquinoxIT {

    /**
     * These are installed from the build's target folder after the generated jars, so the manager
     * bundle is the last one installed.
     */
    private static final String[] BUNDLES = { "equinox/log4j-1.2.17.jar",
            "equinox/org.osgi.util.function-1.2.0.jar", "equinox/org.osgi.util.promise-1.3.0.jar",
            "equinox/org.apache.felix.scr-2.1.30.jar", "com.sap.js.ach.manager-stubs.jar",
            "com.sap.js.ach.manager.jar" };

    /**
     * The filter is left open: callers append a simple class name and the closing parenthesis,
     * e.g. "ACHCommandProvider)" gives
     * "(component.name=com.sap.js.ach.manager.impl.ACHCommandProvider)".
     */
    private static final String COMPONENT = "(component.name=com.sap.js.ach.manager.impl.";

    /**
     * As a class rule the folder exists before launch and is deleted only after stop, so the
     * storage and the jars survive the restart inside a test.
     */
    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Kept across stop and start, so a restarted framework finds the installed bundles and the
     * manager's data files again.
     */
    private static File storage;

    /**
     * Generated jars are installed by their file URI here, so a restarted framework reads them
     * from this folder again.
     */
    private static File dir;

    /**
     * Replaced by each start; stop acts on whichever instance is current.
     */
    private static Framework framework;

    /**
     * Taken from the current framework and replaced on restart, so a Bundle or service got before
     * a restart belongs to the stopped framework.
     */
    private static BundleContext ctx;

    @BeforeClass
    public static void launch() throws Exception {
        // The storage folder is created before the framework first starts, and start reuses it.
        dir = tmp.newFolder("bundles");
        storage = tmp.newFolder("storage");
        // inner.jar is built only for its bytes, which app.jar embeds as lib/inner.jar; the file
        // itself is never installed. The empty header string leaves a manifest with only
        // Manifest-Version.
        byte[] inner = Files.readAllBytes(jar(new File(dir, "inner.jar"), "",
                "com/example/inner/X.class", "").toPath());
        // The fragment goes first, so that it attaches when the manager resolves.
        jar(new File(dir, "config.jar"), bundle("com.example.config")
                + "Fragment-Host: com.sap.js.ach.manager\n"
                + "Bundle-ACH-ComponentFiles: third.properties\n"
                + "Package-ACH-ComponentFiles: packages.properties\n",
                "third.properties", "BC-LIB=com.example.lib\n",
                "packages.properties", "BC-PKG=com.example.pkg\n");
        // lib.jar has no ACH header, so BC-LIB can reach it only through the fragment's
        // third.properties, which names it by symbolic name.
        jar(new File(dir, "lib.jar"), bundle("com.example.lib"), "com/example/lib/Util.class", "");
        // The embedded jar is on the Bundle-ClassPath, so the tests expect com.example.inner.X
        // under BC-APP as well.
        jar(new File(dir, "app.jar"), bundle("com.example.app") + "SAP-ACH-Component: BC-APP\n"
                + "Bundle-ClassPath: ., lib/inner.jar\n",
                "com/example/app/Main.class", "", "lib/inner.jar", inner);
        // Every test runs against this single framework, apart from the restart that one test
        // performs.
        start();
    }

    @AfterClass
    public static void stop() throws Exception {
        // Called by the restart test as well as after all tests; each time it stops the framework
        // that start made last.
        framework.stop();
        // Waits at most 10 seconds; the result is not checked.
        framework.waitForStop(10000);
    }

    /** Launches the framework on the storage and installs and starts any bundle it lacks. */
    private static void start() throws Exception {
        // Only the storage is configured, so a second start over the same folder finds the bundles
        // installed before it.
        Map<String, String> config = new HashMap<String, String>();
        config.put(Constants.FRAMEWORK_STORAGE, storage.getPath());
        // The first FrameworkFactory on the test class path is used.
        framework = ServiceLoader.load(FrameworkFactory.class).iterator().next().newFramework(config);
        framework.start();
        ctx = framework.getBundleContext();
        // Installing a location that is already installed returns the existing bundle, so on
        // restart these calls do not fail.
        for (String name : new String[] { "config.jar", "lib.jar", "app.jar" }) {
            ctx.installBundle(new File(dir, name).toURI().toString());
        }
        for (String name : BUNDLES) {
            ctx.installBundle(new File("target", name).toURI().toString());
        }
        // Includes bundles that other tests installed earlier.
        for (Bundle b : ctx.getBundles()) {
            // Fragments cannot be started, so the Fragment-Host header picks them out; config.jar
            // attaches when its host resolves.
            if (b.getHeaders().get(Constants.FRAGMENT_HOST) == null) {
                b.start();
            }
        }
    }

    @Test
    public void bundleHeaderMapsItsPackagesAndEmbeddedJar() throws Exception {
        // Main is mapped by app.jar's own SAP-ACH-Component header.
        assertGetach("[BC-APP]", "com.example.app.Main");
        // X lives only in the embedded jar, yet it is expected under the same component.
        assertGetach("[BC-APP]", "com.example.inner.X");
        // The returned object comes from the bundle's class loader, so its methods are reached
        // through call rather than a cast.
        Object manager = service("(objectClass=com.sap.js.ach.manager.ACHManager)");
        assertArrayEquals(new String[] { "BC-APP" },
                (String[]) call(manager, "getACHComponents", "com.example.inner.X"));
        assertArrayEquals(new String[] { "com.example.app" },
                (String[]) call(manager, "getBundleNames", "com.example.app.Main"));
        assertArrayEquals(new String[] { "BC-APP" }, field("ACHFieldProvider", "com.example.app.Main"));
        assertArrayEquals(new String[] { "com.example.app" },
                field("BundleNameFieldProvider", "com.example.app.Main"));

        // For an unknown logger getach prints an empty list, the ACH field is one empty string and
        // the bundle name field is "na".
        assertGetach("[]", "org.unknown.Y");
        assertArrayEquals(new String[] { "" }, field("ACHFieldProvider", "org.unknown.Y"));
        assertArrayEquals(new String[] { "na" }, field("BundleNameFieldProvider", "org.unknown.Y"));
        // With no arguments the proxy's nextArgument gives null, and the command prints this hint
        // instead of an answer.
        assertEquals("The argument is null. Write logger name as command argument.\n", console("getach"));
    }

    @Test
    public void fragmentFilesMapThirdPartyBundlesAndPackages() throws Exception {
        // lib.jar has no header, so BC-LIB comes from the fragment's bundle file.
        assertGetach("[BC-LIB]", "com.example.lib.Util");
        // com.example.pkg.sub.Y is matched by the prefix com.example.pkg from the fragment's
        // package file.
        assertGetach("[BC-PKG]", "com.example.pkg.sub.Y");
        String list = console("listach");
        // listach tags each line with the source of the mapping; package prefixes are listed with
        // a ".*" suffix.
        assertTrue(list, list.contains("com.example.pkg.* -> BC-PKG\n"));
        assertTrue(list, list.contains("com.example.lib -> BC-LIB (CONFIG FILE)\n"));
        assertTrue(list, list.contains("com.example.app -> BC-APP (BUNDLE CONFIGURED)\n"));
    }

    @Test
    public void installUpdateAndUninstallChangeTheAnswers() throws Exception {
        // The header is left open; each jar appends its component and the closing newline.
        String live = bundle("com.example.live") + "SAP-ACH-Component: ";
        Bundle b = ctx.installBundle(jar(new File(dir, "live.jar"), live + "BC-LIVE\n",
                "com/example/live/A.class", "").toURI().toString());
        assertGetach("[BC-LIVE]", "com.example.live.A");
        // Updating from a stream replaces the content under the same location, and BC-LIVE2 must
        // then replace BC-LIVE.
        b.update(new FileInputStream(jar(new File(dir, "live2.jar"), live + "BC-LIVE2\n",
                "com/example/live/A.class", "")));
        assertGetach("[BC-LIVE2]", "com.example.live.A");
        b.uninstall();
        // After uninstall the class maps to nothing.
        assertGetach("[]", "com.example.live.A");
    }

    @Test
    public void restartReadsTheStoredIndexAndIndexesLaterBundles() throws Exception {
        // Waits until the manager has indexed, so there is a stored index to stamp.
        assertGetach("[BC-APP]", "com.example.app.Main");
        // getDataFile("") is the manager bundle's data folder, where the index files are expected.
        File data = manager().getBundleContext().getDataFile("");
        // Stopping the whole framework also stops the manager before the files are read.
        stop();
        // Maps each data file's name to its last-modified time; equal maps mean no file was
        // rewritten.
        Map<String, Long> stored = stamps(data);
        assertFalse(stored.isEmpty());
        // The new framework reuses the storage, so the manager must answer from what it stored
        // before.
        start();
        assertGetach("[BC-APP]", "com.example.app.Main");
        assertEquals("read back and not written again", stored, stamps(data));

        // Only the manager bundle is stopped, so late.jar is installed while nothing indexes, and
        // the manager must pick it up when it starts again.
        manager().stop();
        ctx.installBundle(jar(new File(dir, "late.jar"), bundle("com.example.late")
                + "SAP-ACH-Component: BC-LATE\n", "com/example/late/Z.class", "").toURI().toString());
        manager().start();
        assertGetach("[BC-LATE]", "com.example.late.Z");
    }

    @Test
    public void aDisabledManagerStopsWritingAndCatchesUpWhenEnabled() throws Exception {
        // The service registered by the Felix SCR bundle lets the test disable and enable the
        // manager component at run time.
        Object scr = service("(objectClass=org.osgi.service.component.runtime.ServiceComponentRuntime)");
        Object description = call(scr, "getComponentDescriptionDTO", manager(),
                "com.sap.js.ach.manager.impl.ACHManagerImpl");
        assertGetach("[BC-APP]", "com.example.app.Main");
        // disableComponent returns a promise; getValue blocks until the component is disabled, so
        // later installs happen with the manager off.
        call(call(scr, "disableComponent", description), "getValue");
        File data = manager().getBundleContext().getDataFile("");
        Map<String, Long> stored = stamps(data);
        // The latch opens when the marker bundle's event arrives at this test's listener.
        CountDownLatch marker = new CountDownLatch(1);
        ctx.addBundleListener(e -> {
            if ("com.example.marker".equals(e.getBundle().getSymbolicName())) {
                marker.countDown();
            }
        });
        ctx.installBundle(jar(new File(dir, "off.jar"), bundle("com.example.off")
                + "SAP-ACH-Component: BC-OFF\n", "com/example/off/O.class", "").toURI().toString());
        // Asynchronous listeners get the events in order, so the marker's comes after all got off.jar's.
        ctx.installBundle(jar(new File(dir, "marker.jar"), bundle("com.example.marker")).toURI().toString());
        // Fails if the marker's event has not arrived within 10 seconds.
        assertTrue(marker.await(10, TimeUnit.SECONDS));
        // Taken while the component is still disabled and compared only after enabling, so a
        // failed equality still leaves the component enabled for the tests that follow.
        Map<String, Long> disabled = stamps(data);
        call(call(scr, "enableComponent", description), "getValue");
        assertEquals("not written while disabled", stored, disabled);
        // Once enabled, the manager must index off.jar, which was installed while it was disabled.
        assertGetach("[BC-OFF]", "com.example.off.O");
    }

    /**
     * Returns two header lines ending in a newline, so callers append more headers.
     */
    private static String bundle(String symbolicName) {
        return "Bundle-ManifestVersion: 2\nBundle-SymbolicName: " + symbolicName + "\n";
    }

    /**
     * Searched on each call because a restart makes new Bundle objects.
     */
    private static Bundle manager() {
        for (Bundle b : ctx.getBundles()) {
            if ("com.sap.js.ach.manager".equals(b.getSymbolicName())) {
                return b;
            }
        }
        throw new AssertionError("no manager bundle");
    }

    private static Map<String, Long> stamps(File data) {
        Map<String, Long> stamps = new HashMap<String, Long>();
        // Only the folder's direct entries are stamped.
        for (File f : data.listFiles()) {
            stamps.put(f.getName(), f.lastModified());
        }
        return stamps;
    }

    /** Waits for a service matching the filter and gets it; it is held until the framework stops. */
    private static Object service(String filter) throws Exception {
        // The tracker has no customizer and is opened only to wait for a match.
        ServiceTracker<Object, Object> tracker = new ServiceTracker<Object, Object>(ctx,
                ctx.createFilter(filter), null);
        tracker.open();
        try {
            // Waits at most 10 seconds.
            tracker.waitForService(10000);
            // The service is got through ctx rather than the tracker, so closing the tracker does
            // not release it.
            return ctx.getService(tracker.getServiceReference());
        } finally {
            tracker.close();
        }
    }

    /**
     * The first public method with the name is invoked, with no check of parameter types, so the
     * target's methods must not be overloaded by that name.
     */
    private static Object call(Object target, String name, Object... args) throws Exception {
        for (Method m : target.getClass().getMethods()) {
            if (m.getName().equals(name)) {
                // Lets a public method declared by a class not accessible from here still be
                // invoked.
                m.setAccessible(true);
                return m.invoke(target, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    private static String[] field(String provider, String logger) throws Exception {
        // Each field provider is found by its component name and asked for its values for one
        // logger name.
        return (String[]) call(service(COMPONENT + provider + ")"), "getFieldValues", logger);
    }

    /** Runs a console command of the command provider and returns what it printed. */
    private static String console(String command, String... args) throws Exception {
        // The arguments are handed out one by one through nextArgument.
        final Iterator<String> arguments = Arrays.asList(args).iterator();
        final StringBuilder out = new StringBuilder();
        // The proxy stands in for the console's CommandInterpreter, and each command writes its
        // output through it.
        Object ci = Proxy.newProxyInstance(EquinoxIT.class.getClassLoader(),
                new Class<?>[] { CommandInterpreter.class }, (proxy, m, a) -> {
                    if (m.getName().equals("nextArgument")) {
                        // Once the arguments run out it returns null, as the no-argument getach
                        // case relies on.
                        return arguments.hasNext() ? arguments.next() : null;
                    }
                    // Any other method appends its first argument, or nothing when called without
                    // arguments; println adds a newline, so println("[BC-APP]") gives
                    // "[BC-APP]\n".
                    out.append(a == null ? "" : a[0]).append(m.getName().equals("println") ? "\n" : "");
                    return null;
                });
        // Command methods carry a leading underscore, so getach is invoked as _getach.
        call(service(COMPONENT + "ACHCommandProvider)"), "_" + command, ci);
        return out.toString();
    }

    /** Bundle events reach the manager asynchronously, so the answer is awaited. */
    private static void assertGetach(String expected, String logger) throws Exception {
        // A 10-second deadline, polled every 50 ms.
        long end = System.currentTimeMillis() + 10000;
        String got = console("getach", logger);
        while (!got.equals(expected + "\n") && System.currentTimeMillis() < end) {
            Thread.sleep(50);
            got = console("getach", logger);
        }
        // The logger name is the failure message, and the last answer read is the one reported.
        assertEquals(logger, expected + "\n", got);
    }
}
