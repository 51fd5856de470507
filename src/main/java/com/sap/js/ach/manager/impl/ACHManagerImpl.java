/*
 * OSGi component that builds the ACH bundle information on activation and keeps it current from
 * bundle events. activate loads the persisted info or starts empty, applies third-party
 * configuration from this bundle and its fragments, re-indexes bundles changed since the last
 * stored update, resyncs, stores the result and builds the package store. Only after that does it
 * register itself as a bundle listener. Each install, uninstall or update event changes the info
 * under its monitor, stores it again and empties runtimeStore.
 */
package com.sap.js.ach.manager.impl;

import java.util.ArrayList;
import java.util.List;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.BundleEvent;
import org.osgi.framework.BundleListener;
import org.osgi.framework.wiring.BundleRevision;
import org.osgi.framework.wiring.BundleWire;
import org.osgi.framework.wiring.BundleWiring;
import org.osgi.service.component.ComponentContext;

/**
 * Default implementation of the {@link com.sap.js.ach.manager.ACHManager}
 */
public class ACHManagerImpl extends BaseACHManager implements BundleListener {

    private BundleContext bundleContext;

    protected final void activate(ComponentContext componentContext) {
        bundleContext = componentContext.getBundleContext();

        // The info is persisted in the root of this bundle's data area; null from reading means a
        // new, empty ACHBundleInfo.
        info = BaseACHInfo.readACHInfo(bundleContext.getDataFile(""));
        if (info == null) {
            info = new ACHBundleInfo();
        }

        Bundle[] achConfigBundles = getThirdPartyConfigurationFragments(bundleContext);

        ((ACHBundleInfo) info).read3rdPartyBundleConfiguration(achConfigBundles);

        // Runs after the third-party configuration is read, and only bundles modified later than
        // the stored last update are re-indexed.
        ACHIndexer.indexBundlesOnBundleStartup(
                bundleContext, (ACHBundleInfo) info);
        info.resyncThirdPartyConfiguration();
        BaseACHInfo.storeACHInfo(bundleContext.getDataFile(""), info);

        pkgStore = new ACHPackageStore(achConfigBundles);

        // Registered last, so no event reaches bundleChanged before info and pkgStore exist.
        bundleContext.addBundleListener(this);
    }

    protected final void deactivate(ComponentContext componentContext) {
        bundleContext.removeBundleListener(this);
    }

    private void clearRuntimeStore() {
        runtimeStore.clear();
    }

    @Override
    public void bundleChanged(BundleEvent event) {
        switch (event.getType()) {
        case BundleEvent.INSTALLED: {
            synchronized (info) {
                ACHIndexer.indexBundle(event.getBundle(), (ACHBundleInfo) info);
                BaseACHInfo.storeACHInfo(
                        bundleContext.getDataFile(""), info);
                clearRuntimeStore();
            }
            break;
        }
        case BundleEvent.UNINSTALLED: {
            synchronized (info) {
                info.removeBundle(event.getBundle()
                        .getBundleId());
                BaseACHInfo.storeACHInfo(
                        bundleContext.getDataFile(""), info);
                clearRuntimeStore();
            }
            break;
        }
        // The old entry is removed before re-indexing, so the bundle is indexed from its new
        // headers and classes as if freshly installed.
        case BundleEvent.UPDATED:
            synchronized (info) {
                info.removeBundle(event.getBundle()
                        .getBundleId());
                ACHIndexer.indexBundle(event.getBundle(), (ACHBundleInfo) info);
                BaseACHInfo.storeACHInfo(
                        bundleContext.getDataFile(""), info);
                clearRuntimeStore();
            }
            break;
        // Other event types, such as STARTED or RESOLVED, leave the info untouched.
        default:
            break;
        }
    }
    
    static Bundle[] getThirdPartyConfigurationFragments(BundleContext ctx) {
        Bundle bundle = ctx.getBundle();

        List<Bundle> fragments = new ArrayList<Bundle>();
        // Add this ACHManager bundle itself so that the package resources
        // configured by Package-ACH-ComponentFiles in the bundle are looked up
        // too; the attached fragments are added below.
        fragments.add(bundle);

        // Element 0 is always this bundle, which the ACH info and package store use to resolve
        // configuration files. Fragments attached through host wires follow it, and a missing
        // revision or wiring leaves just this bundle.
        BundleRevision bundleRevision = bundle.adapt(BundleRevision.class);
        if (bundleRevision != null) {
            BundleWiring bundleWiring = bundleRevision.getWiring();
            if (bundleWiring != null) {
                List<BundleWire> bundleWires = bundleWiring
                        .getProvidedWires("osgi.wiring.host");

                for (int i = 0; bundleWires != null
                        && i < bundleWires.size(); i++) {
                    fragments.add(bundleWires.get(i).getRequirerWiring()
                            .getRevision().getBundle());
                }
            }
        }

        return fragments.toArray(new Bundle[fragments.size()]);
    }
}
