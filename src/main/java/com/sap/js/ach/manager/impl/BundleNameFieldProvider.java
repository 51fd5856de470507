/*
 * Supplies a logging field named BundleName whose values are the bundle names an ACHManager finds
 * for a logger name, or the single value na when none are found. The manager is injected through
 * addAchManager; otherwise it is taken lazily from TomcatACHManagerImpl.getInstance().
 */
package com.sap.js.ach.manager.impl;

import com.sap.core.js.logging.LoggingFieldProvider;
import com.sap.js.ach.manager.ACHManager;
import com.sap.js.ach.manager.tomcat.TomcatACHManagerImpl;

public class BundleNameFieldProvider implements LoggingFieldProvider {

    private ACHManager achManager = null;

    @Override
    public String[] getFieldDescriptions() {
        return new String[] {"This field provides bundle name."};
    }

    @Override
    public String[] getFieldNames() {
        return new String[] {"BundleName"};
    }

    @Override
    public String[] getFieldValues(String loggerName) {
        String[] names = getAchManager().getBundleNames(loggerName);
        if (names != null && names.length > 0) {
            return names;
        }

        return new String[] {"na"};
    }

    protected void addAchManager(ACHManager achManager) {
        this.achManager = achManager;
    }

    protected void removeAchManager(ACHManager achManager) {
        // Clears the reference whatever manager is passed, so the next lookup falls back to the
        // Tomcat instance.
        this.achManager = null;
    }

    private ACHManager getAchManager() {
        // if no manager was set, fall back to the Tomcat manager instance
        if (achManager == null) {
            achManager = TomcatACHManagerImpl.getInstance();
        }
        return achManager;
    }
}
