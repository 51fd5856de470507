package com.sap.js.ach.manager.tomcat;

import com.sap.core.services.accessor.lifecycle.InternalComponentLifecycle;

/**
 * ACHLifecycle starts up the ACH Manager when the component is started.
 * 
 */
public class ACHLifecycle implements InternalComponentLifecycle {

    public void start() {
        // Forces class initialization, which runs the full scan once.
        TomcatACHManagerImpl.getInstance();
    }

    public void stop() {

    }
}
