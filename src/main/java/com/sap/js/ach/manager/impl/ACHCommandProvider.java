/*
 * Registers two OSGi console commands over the bound ACHManager: listach prints the bundle info,
 * the package store and every bundle configuration, and getach prints the components of one
 * logger. The manager arrives through addAchManager and is cleared by removeAchManager, so both
 * commands rely on a manager being bound when they run.
 */
package com.sap.js.ach.manager.impl;

import com.sap.js.ach.manager.ACHManager;

import java.util.concurrent.ConcurrentHashMap;

import org.eclipse.osgi.framework.console.CommandInterpreter;
import org.eclipse.osgi.framework.console.CommandProvider;

public class ACHCommandProvider implements CommandProvider {

    private ACHManager achManager;

    public void _listach(final CommandInterpreter ci) {

        ci.println("Packages Configured by Bundle ACH Configuration");
        ci.println("-----------------------------------------------");
        ci.print(achManager.getACHBundleInfo().toString());
        ci.println();

        ci.println("Package Configured by Package ACH Configuration");
        ci.println("-----------------------------------------------");
        ci.print(achManager.getACHPackageStore().toString());
        ci.println();

        ci.println("Bundle Configuration");
        ci.println("--------------------");
        // Holds the bundle info's monitor while walking its configurations, so the listing is not
        // taken in the middle of a change made by code that synchronizes on the same object.
        synchronized (achManager.getACHBundleInfo()) {
            ConcurrentHashMap<String, ACHConfig> cfgs =
                    achManager.getACHBundleInfo().getACHConfigurations();
            for (ACHConfig ach : cfgs.values()) {
                ci.print(new StringBuilder(String.valueOf(ach.getBundleName())).append(" -> ")
                        .append(ach.getAchComponent()).toString());
                // Any type other than BUNDLE_CONFIGURED, that is BUNDLE_THRIRD_PARTY, is shown as
                // coming from a config file.
                if (ach.getConfigType() == ACHConfig.ConfigType.BUNDLE_CONFIGURED) {
                    ci.println(" (BUNDLE CONFIGURED)");
                } else {
                    ci.println(" (CONFIG FILE)");
                }
            }
        }

    }

    /**
     * Retrieve ACH components for the given logger using command
     * getach
     * 
     * @param ci
     */
    public void _getach(final CommandInterpreter ci) {

        // Only the first argument is read; further ones are ignored.
        String loggername = ci.nextArgument();
        if (loggername != null) {
            ci.println(getList(achManager.getACHComponents(loggername)));
        } else {
            ci.println("The argument is null. Write logger name as command argument.");
        }

    }

    @Override
    public String getHelp() {

        final StringBuilder b = new StringBuilder();

        // Each help line ends with the platform line separator.
        b.append("---LJS ACH Components---")
                .append(System.getProperty("line.separator"))
                .append("\tlistach - list ACH Components")
                .append(System.getProperty("line.separator"))
                .append("\tgetach <logger name> - return ACH component of <logger>")
                .append(System.getProperty("line.separator"));

        return b.toString();
    }

    /**
     * Given a list of aches, return a bracketed string separated with ,
     * e.g. [groovy.1,groovy.2]
     * 
     * @param achs
     *            the list of aches
     * @return the aches string
     */
    String getList(String[] achs) {
        // Null and empty arrays both give "[]"; otherwise {"a","b"} builds "[a,b," and the
        // trailing comma is dropped to give "[a,b]".
        if (achs == null || achs.length == 0) {
            return "[]";
        }

        final StringBuilder b = new StringBuilder();
        b.append("[");
        for (String ach : achs) {
            b.append(ach).append(",");
        }
        // delete the last comma
        b.deleteCharAt(b.length() - 1);
        b.append("]");
        return b.toString();

    }

    protected void addAchManager(ACHManager achManager) {
        this.achManager = achManager;
    }

    /**
     * Clears the reference whatever manager is passed.
     */
    protected void removeAchManager(ACHManager achManager) {
        this.achManager = null;
    }

}
