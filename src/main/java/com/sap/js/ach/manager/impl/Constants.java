/*
 * Holds the ACH header names, the prefix of the two ACH info files and the size of each lookup
 * cache.
 */
package com.sap.js.ach.manager.impl;

public interface Constants {

    String ACH_HEADER_NAME = "SAP-ACH-Component";

    String ACH_FILE_PREFIX = "ACHInfo.";

    String BUNDLE_CLASSPATH = "Bundle-Classpath";

    String ACH_PACKAGE_HEADER = "Package-ACH-ComponentFiles";

    String ACH_3RD_PARTY_BUNDLE_HEADER = "Bundle-ACH-ComponentFiles";

    int CACHE_SIZE = 1000;
}
