/*
 * Supplies a single "ACH" logging field whose values are the ACH components of a logger, taken
 * from the bound ACHManager or, when none is bound, from the Tomcat manager instance.
 */
package com.sap.js.ach.manager.impl;

import com.sap.core.js.logging.LoggingFieldProvider;
import com.sap.js.ach.manager.ACHManager;
import com.sap.js.ach.manager.tomcat.TomcatACHManagerImpl;

public class ACHFieldProvider implements LoggingFieldProvider {

    ACHManager achManager = null;

    public String[] getFieldDescriptions() {
        return new String[] { "This field shows ACH(CSN) component of logger." };
    }

    public String[] getFieldNames() {
        return new String[] { "ACH" };
    }

    public String[] getFieldValues(final String loggerName) {

        String[] aches = getAchManager().getACHComponents(loggerName);
        // A null or empty lookup becomes one empty string, so the field always has a value.
        if (aches != null && aches.length > 0) {
            return aches;
        } else {
            return new String[] { "" };
        }
    }

    protected void addAchManager(ACHManager achManager) {
        this.achManager = achManager;
    }

    protected void removeAchManager(ACHManager achManager) {
        this.achManager = null;
    }

    private ACHManager getAchManager() {
        // The fallback instance is kept in the field until removeAchManager clears it.
        if (achManager == null) {
            achManager = TomcatACHManagerImpl.getInstance();
        }
        return achManager;
    }
}
