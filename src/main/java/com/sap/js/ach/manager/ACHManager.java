package com.sap.js.ach.manager;

import com.sap.js.ach.manager.impl.BaseACHInfo;
import com.sap.js.ach.manager.impl.BaseACHPackageStore;

/**
 * Console commands and the logging field provider resolve ACH components by logger name through
 * this interface. The bundle info and the package store are exposed so that the console can list
 * them.
 */
public interface ACHManager {

    /**
     * Return the ACH component string for specific package.
     * 
     * @param packageName
     *            name of the package
     * @return ACH component string corresponding to given package.
     */
    public String[] getACHComponents(String packageName);

    /*
     * Method to return list of all the bundle a particular ACHComponent.
     */
    public String[] getBundleNames(String achComponent);

    /**
     * Return the ACH Bundle Information
     */
    public BaseACHInfo getACHBundleInfo();

    /**
     * Return the ACH PackageStore
     */
    public BaseACHPackageStore getACHPackageStore();

}
