/*
 * Bundle-backed package store: it reads the package ACH header of each given bundle, parses the
 * files it names and merges the definitions. Resources and display names are resolved through OSGi
 * bundles.
 */
package com.sap.js.ach.manager.impl;

import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.osgi.framework.Bundle;

/**
 * This is the OSGi bundle based implementation of the
 * {@link BaseACHPackageStore}
 */
class ACHPackageStore extends BaseACHPackageStore {

    private static final long serialVersionUID = 1L;

	public ACHPackageStore(Bundle[] bundles) {
		init(bundles);
	}

	private void init(Bundle[] bundles) {
		for (Bundle bundle : bundles) {
			String files = bundle.getHeaders().get(
					Constants.ACH_PACKAGE_HEADER);
			// A fresh map per bundle, so each bundle's definitions are merged separately; the
			// files are resolved through the first bundle of the array.
			Map<String, Set<String>> achDefMap = new HashMap<String, Set<String>>();
			parsePackageACHFiles(files, bundles[0], achDefMap);
			initAllACHDef(achDefMap);
		}
	}

	@Override
	protected String getInfo(Object object) {
		if (object instanceof Bundle) {
			Bundle bundle = (Bundle) object;
			// Same "name(id)" format as the bundle info; anything that is not a Bundle gives null.
			return new StringBuilder(String.valueOf(bundle.getSymbolicName())).append("(")
					.append(bundle.getBundleId()).append(")").toString();
		}
		return null;
	}

	@Override
	protected URL getResource(Object object, String resource) {
		if (object instanceof Bundle) {
			Bundle bundle = (Bundle) object;
			return bundle.getResource(resource);
		}
		return null;
	}

}
