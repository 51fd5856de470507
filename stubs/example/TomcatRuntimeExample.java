/*
 * Stand-in for the runtime that starts components through InternalComponentLifecycle, and for the
 * logging framework that reads LoggingFieldProviders; neither can be had here. It plays their part
 * in the Tomcat-style start (see README.md) and nothing more.
 */
package example;

import com.sap.core.js.logging.LoggingFieldProvider;
import com.sap.core.services.accessor.lifecycle.InternalComponentLifecycle;
import com.sap.js.ach.manager.impl.ACHFieldProvider;
import com.sap.js.ach.manager.impl.BundleNameFieldProvider;
import com.sap.js.ach.manager.tomcat.ACHLifecycle;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;

/**
 * Starts the Tomcat-style ACH manager and prints the "ACH" and "BundleName" fields of the logger
 * names given as arguments.
 */
public class TomcatRuntimeExample {

    /**
     * Loads this class again through a URLClassLoader over the class path, as a web application
     * loader would load the product, and calls {@link #run(String[])} there.
     */
    public static void main(String[] args) throws Exception {
        String[] entries = System.getProperty("java.class.path").split(File.pathSeparator);
        URL[] urls = new URL[entries.length];
        for (int i = 0; i < entries.length; i++) {
            urls[i] = new File(entries[i]).toURI().toURL();
        }
        ClassLoader loader = new URLClassLoader(urls, ClassLoader.getSystemClassLoader().getParent());
        loader.loadClass(TomcatRuntimeExample.class.getName()).getMethod("run", String[].class)
                .invoke(null, (Object) args);
    }

    public static void run(String[] loggerNames) {
        InternalComponentLifecycle lifecycle = new ACHLifecycle();
        lifecycle.start();
        LoggingFieldProvider[] providers = { new ACHFieldProvider(), new BundleNameFieldProvider() };
        for (String loggerName : loggerNames) {
            for (LoggingFieldProvider provider : providers) {
                System.out.println(loggerName + " " + provider.getFieldNames()[0] + ": "
                        + String.join(",", provider.getFieldValues(loggerName)));
            }
        }
        lifecycle.stop();
    }
}
