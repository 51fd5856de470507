/*
 * Stand-in for an interface of the runtime that starts components, which cannot be had here. It
 * holds only the members that this project's lifecycle implements.
 */
package com.sap.core.services.accessor.lifecycle;

/**
 * Called by the runtime when a component is started and stopped.
 */
public interface InternalComponentLifecycle {

    void start();

    void stop();
}
