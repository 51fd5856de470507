package com.sap.js.ach.manager.impl;

import java.io.Serializable;
import java.net.URL;

/**
 * Helper class for reading ACH configuration for bundle.
 */
abstract class ArchiveResourceLoader implements Serializable {

    /**
     * Keep fixed. Changing it makes instances of subclasses serialized earlier unreadable by Java
     * serialization.
     */
    private static final long serialVersionUID = 1L;

	/**
	 * This method is responsible for retrieving resource identified by
	 * <code>resourceName</code> from the archive represented by the
	 * <code>archive</code>
	 * 
	 * @param archive
	 *            The object representing archive from which resource needs to be
	 *            retrieved. Supported object type can be
	 *            <code>org.osgi.framework.Bundle</code> currently.
	 * @param resourceName
	 *            The resource name to be retrieved.
	 * @return The URL to resource within <code>archive</code>.
	 */
	protected abstract URL getResource(Object archive, String resourceName);

	/**
	 * Returns information about the archive represented by the object.
	 * 
	 * @param archive
	 *            The object representing archive. Supported object type can be
	 *            <code>org.osgi.framework.Bundle</code> currently.
	 * @return The information string about the archive which can be used for
	 *         debugging purpose.
	 */
	protected abstract String getInfo(Object archive);

}
