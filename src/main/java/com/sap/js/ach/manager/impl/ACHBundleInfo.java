/*
 * Bundle-backed form of the ACH bundle information. It resolves configuration resources and
 * display names through OSGi bundles. It hands each third-party entry to ACHIndexer, which looks
 * the named bundle up among the installed bundles and installs a third-party configuration for it.
 */
package com.sap.js.ach.manager.impl;

import java.net.URL;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;

class ACHBundleInfo extends BaseACHInfo {

    private static final long serialVersionUID = 1L;

    /**
     * Package private constructor to prevent other classes from extending this
     * class.
     */
    ACHBundleInfo() {

    }

    /**
     * Drops every stored configuration whose bundle id no longer resolves in the context, e.g. a
     * bundle uninstalled while the framework was down.
     */
    void removePreviouslyUninstalledBundles(BundleContext ctx) {
        for (ACHConfig ach : this.achConfigurations.values()) {
            Bundle b = ctx.getBundle(ach.getBundleId());
            if (b == null) {
                removeBundle(ach.getBundleId());
            }
        }
    }

    void read3rdPartyBundleConfiguration(Bundle[] configBundles) {
        for (Bundle bundle : configBundles) {
            String files = bundle.getHeaders().get(
                    Constants.ACH_3RD_PARTY_BUNDLE_HEADER);
            // The header is read from each bundle, but the files it names are resolved through the
            // first bundle of the array.
            parse3rdPartyBundleACHFiles(files, configBundles[0]);
        }
    }

    @Override
    protected String getInfo(Object object) {
        if (object instanceof Bundle) {
            Bundle bundle = (Bundle) object;
            // Yields "name(id)", e.g. "x(12)"; a null symbolic name gives "null(12)", and any
            // object that is not a Bundle gives null.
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

    @Override
    protected void indexBundle(String bundleSymbolicName, String ach) {
        ACHIndexer.indexBundle(bundleSymbolicName, ach, this);
    }

}
