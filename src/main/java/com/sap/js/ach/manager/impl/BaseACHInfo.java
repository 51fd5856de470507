/*
 * Keeps the in-memory index from bundle configurations to ACH components and saves it to disk with
 * Java serialization. installBundle and removeBundle keep two maps in step: achConfigurations,
 * keyed by bundle name, and packageMapping, which maps each package and the bundle name itself to
 * the configs that claim it. Both methods mark the object dirty and advance lastUpdated.
 * storeACHInfo writes the whole object only when it is dirty, alternating between two files so the
 * previous copy survives, and readACHInfo loads the newer copy and falls back to the older one.
 * Third-party mappings are read from property files into a transient map and applied by
 * resyncThirdPartyConfiguration, which calls the subclass's indexBundle for bundles not yet
 * indexed.
 */
package com.sap.js.ach.manager.impl;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Logger;

public abstract class BaseACHInfo extends ArchiveResourceLoader {

    private static final long serialVersionUID = 1L;

    private final static Logger logger = Logger.getLogger(BaseACHInfo.class);

    /**
     * Highest update time seen so far; setLastUpdate only ever moves it forward.
     */
    private long lastUpdated = 0L;

    /**
     * Maps a package name, or a bundle name, to the configs that claim it. The inner sets are
     * plain HashSets changed only through addPackage and removePackage, which run inside the
     * synchronized install and remove methods.
     */
    private final ConcurrentHashMap<String, Set<ACHConfig>> packageMapping = new ConcurrentHashMap<String, Set<ACHConfig>>();

    /**
     * Maps a bundle name to its current config; there is at most one config per name, because
     * installBundle replaces any earlier one.
     */
    final protected ConcurrentHashMap<String, ACHConfig> achConfigurations = new ConcurrentHashMap<String, ACHConfig>();

    /**
     * Maps a bundle symbolic name to the ACH component named in the third-party property files.
     * The field is transient, so it is not serialized and is null after readACHInfo; every user
     * re-creates it before use.
     */
    private transient HashMap<String, String> thirdPartyACHMapping = new HashMap<String, String>();

    /**
     * Set by every change to the index and cleared by storeACHInfo. It starts true, so a fresh
     * instance is written at least once. It is serialized with the object, so a copy read back
     * carries false.
     */
    private boolean dirty = true;

    private void addPackage(String pkg, ACHConfig masterConfig) {
        // Adds the config to the package's existing set unless an equal one is already there;
        // otherwise it starts a new one-element set.
        Set<ACHConfig> achs = packageMapping.get(pkg);
        if (achs != null) {
            boolean found = false;
            for (ACHConfig ach : achs) {
                if (ach.equals(masterConfig)) {
                    found = true;
                    break;
                }
            }
            if (!found) {
                achs.add(masterConfig);
                packageMapping.put(pkg, achs);
            }
            return;
        }
        achs = new HashSet<ACHConfig>();
        achs.add(masterConfig);
        packageMapping.put(pkg, achs);
    }

    private void removePackage(String pkg, ACHConfig masterConfig) {
        Set<ACHConfig> achs = packageMapping.get(pkg);
        if (achs == null) {
            return;
        }
        achs.remove(masterConfig);
        // The key is dropped once its last config is gone, so getBundleNames falls through to the
        // parent package instead of stopping at an empty set.
        if (achs.size() == 0) {
            packageMapping.remove(pkg);
        } else {
            packageMapping.put(pkg, achs);
        }
    }

    /**
     * Matches the exact key only; an unknown key yields an empty set, not null.
     */
    Set<String> getACHComponent(String pkg) {
        return getACHStrings(packageMapping.get(pkg));
    }

    private Set<String> getACHStrings(Set<ACHConfig> cfgs) {
        if(cfgs == null) {
            return new HashSet<String>();
        }

        Set<String> comps = new HashSet<String>();
        for (ACHConfig c : cfgs) {
            comps.add(c.getAchComponent());
        }
        return comps;
    }

    long getLastUpdate() {
        return lastUpdated;
    }

    void setLastUpdate(long time) {
        // Keeps the maximum: with lastUpdated at 100, a call with 50 leaves 100 and a call with
        // 150 sets 150.
        if (lastUpdated < time) {
            lastUpdated = time;
        }
    }

    /*
     * serialization related stuff
     */

    private void writeToStream(OutputStream out) throws IOException {
        ObjectOutputStream os = new ObjectOutputStream(out);
        // Serializes the whole instance, including both index maps, lastUpdated and the dirty
        // flag; thirdPartyACHMapping is skipped because it is transient.
        os.writeObject(this);
    }

    private static BaseACHInfo readFromStream(InputStream in) throws IOException, ClassNotFoundException {
        ObjectInputStream ois = new ObjectInputStream(in);
        return (BaseACHInfo) ois.readObject();
    }

    /*
     * DEBUG
     */

    public String toString() {
        StringBuilder b = new StringBuilder();

        // TreeSet so that it is sorted
        TreeSet<String> ts = new TreeSet<String>();
        for (String pkg : packageMapping.keySet()) {
            ts.add(pkg);
        }

        for (String pkg : ts) {
            Set<ACHConfig> acs = packageMapping.get(pkg);
            Set<String> strs = getACHStrings(acs);
            b.append(pkg + " -> [");
            for (String ach : strs) {
                b.append(ach);
                b.append(",");
            }
            // Each line has the form pkg -> [comp1,comp2]; this removes the comma after the last
            // name.
            b.deleteCharAt(b.length() - 1);
            b.append("]").append(System.getProperty("line.separator"));
        }

        return b.toString();
    }

    /**
     * Each name in the comma-separated files argument is trimmed and loaded as properties through
     * PropertiesUtils, and a file that yields null is skipped. Each entry maps an ACH component
     * key to a comma-separated list of bundle symbolic names.
     */
    protected void parse3rdPartyBundleACHFiles(String files, Object object) {
        if( files == null) {
            return;
        }
        if (logger.isDebugEnabled()) {
            logger.debug("3rd party ACH bundle info configured inside the following file: " + getInfo(object));
        }

        // Re-created here because the transient field is null after deserialization.
        if (thirdPartyACHMapping == null) {
            thirdPartyACHMapping = new HashMap<String, String>();
        }

        String[] fileArray = files.split(",");
        for (String filename : fileArray) {
            Properties prop = PropertiesUtils.loadProperties(this, object, filename.trim());
            if (prop != null) {
                for (Map.Entry<Object, Object> entry : prop.entrySet()) {
                    cacheACHMappings(((String) entry.getKey()).trim(), ((String) entry.getValue()).trim());
                }
            }
        }
    }

    private void cacheACHMappings(String ach, String bundlesString) {
        // Inverts one entry: comp1=bundle.a, bundle.b stores bundle.a->comp1 and bundle.b->comp1
        // and skips blank names. A bundle listed under two components keeps whichever entry is
        // processed last.
        String[] bundles = bundlesString.split(",");
        for (String bsn : bundles) {
            if (bsn == null) {
                continue;
            }
            bsn = bsn.trim();
            if (bsn.equals("")) {
                continue;
            }
            thirdPartyACHMapping.put(bsn, ach);
        }
    }

    /*
     * write/read
     */
    public static void storeACHInfo(File base, BaseACHInfo info) {
        // Nothing has changed since the last store, so no file is touched.
        if (!info.dirty) {
            return;
        }
        // The flag is cleared before both the base check and the write, so neither a null base nor
        // a write error leaves it set.
        info.dirty = false;

        if (base == null) {
            return;
        }

        final File f1 = new File(base, Constants.ACH_FILE_PREFIX + 1);
        final File f2 = new File(base, Constants.ACH_FILE_PREFIX + 2);
        File storeAs = null;

        // The rotation keeps the latest write plus one earlier copy. When both files exist, the
        // older one is deleted, the newer one takes the older one's name, and the new data goes
        // under the newer one's name. For example, if .1 is newer, .2 is deleted, .1 becomes .2
        // and the write goes to .1; equal timestamps take the else branch.
        if (f1.exists() && f2.exists()) {
            if (f1.lastModified() > f2.lastModified()) {
                String newName = f2.getName();
                f2.delete();
                storeAs = new File(base, f1.getName());
                File renamed = new File(base, newName);
                f1.renameTo(renamed);
            } else {
                String newName = f1.getName();
                f1.delete();
                storeAs = new File(base, f2.getName());
                File renamed = new File(base, newName);
                f2.renameTo(renamed);
            }
        } else if (f1.exists() && !f2.exists()) {
            // Only .1 exists, so it stays as the earlier copy and the write goes to .2.
            storeAs = new File(base, Constants.ACH_FILE_PREFIX + 2);
        } else if (!f1.exists() && f2.exists()) {
            storeAs = new File(base, Constants.ACH_FILE_PREFIX + 1);
        } else {
            // No file exists yet, so writing starts with .1.
            storeAs = new File(base, Constants.ACH_FILE_PREFIX + 1);
        }

        if (logger.isDebugEnabled()) {
            logger.debug("Storing ACH Configuration due to a system update in " + storeAs.getName());
        }
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(storeAs);
            info.writeToStream(fos);
        } catch (IOException e) {
            if (logger.isInfoEnabled()) {
                logger.info("Unable to write ACH info file: " + storeAs.getName());
            }
        } finally {
            try {
                if (fos != null) {
                    fos.close();
                }
            } catch (IOException e) {
                // NOP
            }
        }
    }

    /**
     * reads the ACH Information from the file system. Note: We are trying to
     * read the files in order of last modified. If the newest one cannot be
     * read, we try to use the other one.
     */
    public static BaseACHInfo readACHInfo(File base) {
        BaseACHInfo info = null;
        final File f1 = new File(base, Constants.ACH_FILE_PREFIX + 1);
        final File f2 = new File(base, Constants.ACH_FILE_PREFIX + 2);
        File[] achFile = new File[2];

        // Orders the files newest first, and equal timestamps put .2 first. If neither file
        // exists, both slots stay null and the method returns null.
        if (f1.exists() && f2.exists()) {
            if (f1.lastModified() > f2.lastModified()) {
                achFile[0] = f1;
                achFile[1] = f2;
            } else {
                achFile[0] = f2;
                achFile[1] = f1;
            }
        } else if (f1.exists() && !f2.exists()) {
            achFile[0] = f1;
        } else if (!f1.exists() && f2.exists()) {
            achFile[0] = f2;
        }

        for (File f : achFile) {
            if (f == null) {
                continue;
            }

            FileInputStream fis = null;
            try {
                fis = new FileInputStream(f);
                // The first file that deserializes wins; on an I/O or class error the loop goes on
                // to the older copy.
                info = BaseACHInfo.readFromStream(fis);
                break;
            } catch (IOException io) {
                logger.error("Unable to read ACH info file: " + f.getName(), io);
            } catch (ClassNotFoundException cn) {
                logger.error("Unable to read ACH info file: " + f.getName(), cn);
            } finally {
                if (fis != null) {
                    try {
                        fis.close();
                    } catch (IOException e) {
                        // NOP
                    }
                }
            }
        }
        // The result is null when no file exists or when neither copy can be read; a returned
        // instance has a null thirdPartyACHMapping.
        return info;
    }

    /*
     * getters and setters
     */

    ConcurrentHashMap<String, ACHConfig> getACHConfigurations() {
        // Returns the live map, not a copy, so callers see later installs and removals.
        return achConfigurations;
    }

    /**
     * Also the live map; BaseACHManager reads it directly for bundle-name lookups.
     */
    ConcurrentHashMap<String, Set<ACHConfig>> getPackageMapping() {
        return packageMapping;
    }

    /**
     * Registers the config under its bundle name. It also maps each package and the bundle name
     * itself, so a lookup by bundle name resolves too. A config already stored under that name is
     * removed first, from the package sets too.
     */
    public synchronized void installBundle(ACHConfig masterConfig) {
        dirty = true;
        // The old config is removed first so that its package entries are cleared, and packages
        // dropped by the new version stop mapping to this bundle.
        ACHConfig replaced = achConfigurations.get(masterConfig.getBundleName());
        if (replaced != null) {
            removeConfiguration(replaced);
        }
        achConfigurations.put(masterConfig.getBundleName(), masterConfig);

        for (String pkg : masterConfig.getPackages()) {
            addPackage(pkg, masterConfig);
        }
        addPackage(masterConfig.getBundleName(), masterConfig);
        // lastUpdated takes the bundle's own update time, not the current time, and only if that
        // time is newer.
        setLastUpdate(masterConfig.getBundleUpdate());
    }

    synchronized void removeBundle(long bundleId) {
        // lastUpdated and dirty change even when no config has this id.
        setLastUpdate(System.currentTimeMillis());
        dirty = true;

        ACHConfig bundleAchConfig = null;
        // A linear scan is needed because achConfigurations is keyed by name, not id; the first
        // config found with the id is removed.
        for (ACHConfig c : achConfigurations.values()) {
            if (c.getBundleId() == bundleId) {
                bundleAchConfig = c;
                break;
            }
        }

        if (bundleAchConfig == null) {
            return;
        }
        removeConfiguration(bundleAchConfig);
    }

    /**
     * Removes this very config from achConfigurations and from the package sets.
     */
    private synchronized void removeConfiguration(ACHConfig bundleAchConfig) {
        dirty = true;
        // Removes by bundle name, so the config passed in must be the one currently stored under
        // that name.
        achConfigurations.remove(bundleAchConfig.getBundleName());
        for (String pkg : bundleAchConfig.getPackages()) {
            removePackage(pkg, bundleAchConfig);
        }
        removePackage(bundleAchConfig.getBundleName(), bundleAchConfig);
        setLastUpdate(System.currentTimeMillis());
    }

    public void resyncThirdPartyConfiguration() {

        // The field is null after deserialization. An empty map makes the first pass do nothing
        // and makes the second pass remove every third-party config.
        if (thirdPartyACHMapping == null) {
            thirdPartyACHMapping = new HashMap<String, String>();
        }

        for (String bundleSymbolicName : thirdPartyACHMapping.keySet()) {
            String ach = thirdPartyACHMapping.get(bundleSymbolicName);
            // achConfigurations is keyed by bundle name, so the symbolic name is used directly as
            // that key.
            ACHConfig achConf = achConfigurations.get(bundleSymbolicName);
            if (achConf == null) {
                // The bundle has no config yet, so the subclass decides how to create one.
                indexBundle(bundleSymbolicName, ach);
            } else if (!achConf.getAchComponent().equals(ach)) {
                //A bundle's own configuration overwrites the 3rd party one; otherwise the 3rd party one is applied
                if(achConf.getConfigType() == ACHConfig.ConfigType.BUNDLE_CONFIGURED) {
                    //we do not update that.
                    //we move to next bundle
                    if(logger.isInfoEnabled()) {
                        logger.info("Bundle " + achConf.getBundleName() + " is configured for ACH Component " + achConf.getAchComponent() + " which takes precedence over " + ach);
                    }
                    continue;
                } else {
                    // For any config type other than BUNDLE_CONFIGURED, the listed component
                    // replaces the stored one in place.
                    achConf.setAchComponent(ach);
                    dirty = true;
                }
            }
        }

        // Iterating a ConcurrentHashMap's values while removeConfiguration deletes from it does
        // not throw ConcurrentModificationException.
        for (ACHConfig conf : achConfigurations.values()) {
            if (conf.getConfigType() == ACHConfig.ConfigType.BUNDLE_THRIRD_PARTY) {
                if (!thirdPartyACHMapping.containsKey(conf.getBundleName())) {
                    removeConfiguration(conf);
                    if (logger.isInfoEnabled()) {
                        logger.info("Removed ACH mapping for bundle " + conf.getBundleName() + " because 3rd party configuration was removed");
                    }
                }
            }
        }
    }

    /**
     * Called for each third-party bundle that has no config yet, with the component taken from the
     * property files.
     */
    protected abstract void indexBundle(String bundleSymbolicName, String achComponent);

}
