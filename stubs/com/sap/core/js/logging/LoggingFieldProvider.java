/*
 * Stand-in for an interface of the logging framework, which cannot be had here. It holds only the
 * members that this project's field providers implement.
 */
package com.sap.core.js.logging;

/**
 * Supplies extra fields, by name, for the log records of a logger.
 */
public interface LoggingFieldProvider {

    String[] getFieldDescriptions();

    String[] getFieldNames();

    String[] getFieldValues(String loggerName);
}
