package com.sap.js.ach.manager.impl;

import java.io.Serializable;
import java.util.Collections;
import java.util.Set;

/**
 * Simple class that contains the mapping of the packages of a bundle and an
 * ACH component's name.
 */
public class ACHConfig implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * BUNDLE_CONFIGURED comes from a bundle's own SAP-ACH-Component header. BUNDLE_THRIRD_PARTY
     * comes from a configuration that names the bundle by symbolic name.
     */
    public static enum ConfigType {
        BUNDLE_CONFIGURED, BUNDLE_THRIRD_PARTY
    }

    private String achComponent;

    private final Set<String> packages;

    private final long bundleId;

    private final long bundleUpdate;

    private final ConfigType configType;

    private final String bundleSymbolicName;

    String getBundleName() {
        return bundleSymbolicName;
    }

    public ACHConfig(final String ach, final Set<String> packages,
            final long id, final long bundleUpdate, final String bundleName,
            final ConfigType configType) {
        super();
        // A null component becomes "", so getAchComponent never returns null.
        String achLocal = ach;
        if (achLocal == null) {
            achLocal = "";
        }
        this.configType = configType;
        this.achComponent = achLocal;
        // This is a read-only view of the caller's set, so later changes to that set still show
        // through.
        this.packages = Collections.unmodifiableSet(packages);
        this.bundleId = id;
        this.bundleUpdate = bundleUpdate;
        this.bundleSymbolicName = bundleName;
    }

    String getAchComponent() {
        return achComponent;
    }

    /**
     * Leaves hashCode and equals unchanged, as both rest on the bundle symbolic name, so the
     * object stays where it is in hash-based collections.
     */
    void setAchComponent(final String ach) {
        this.achComponent = ach;
    }

    Set<String> getPackages() {
        return packages;
    }

    ConfigType getConfigType() {
        return configType;
    }

    long getBundleId() {
        return bundleId;
    }

	long getBundleUpdate() {
        return bundleUpdate;
    }

    @Override
    public int hashCode() {
        return bundleSymbolicName == null ? 0 : bundleSymbolicName.hashCode();
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }

        if (!(o instanceof ACHConfig)) {
            return false;
        }

        ACHConfig ach = (ACHConfig) o;

        if (bundleSymbolicName == null ? ach.bundleSymbolicName == null
                : bundleSymbolicName.equals(ach.bundleSymbolicName)) {
            return true;
        }
         return false;
    }
}
