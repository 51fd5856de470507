/*
 * Loads a properties file that the given resource loader locates for the object. Every failure is
 * logged rather than thrown, and the opened stream is closed on every path.
 */
package com.sap.js.ach.manager.impl;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Properties;

import org.apache.log4j.Logger;

/**
 * Utilities to load properties from ACH archive
 * 
 */
class PropertiesUtils {

    private static final Logger logger = Logger.getLogger(PropertiesUtils.class);

    /**
     * Constructor made private to avoid instantiation
     */
    private PropertiesUtils() {
    }

    /**
     * Load properties
     * @return null if the properties cannot be loaded
     */
    static Properties loadProperties(ArchiveResourceLoader resourceLoader, Object object, String filename) {
        InputStream is = null;
        // Stays null unless a stream opens. It is created just before loading, so a load that
        // fails partway returns a partly filled, non-null object.
        Properties prop = null;

        try {
            URL url = resourceLoader.getResource(object, filename);
            if (url == null) {
                logger.error("could not find properties file: " + filename);
                return null;
            }
            is = url.openStream();
            if (is != null) {
                prop = new Properties();
                prop.load(is);
            }
        } catch (FileNotFoundException e) {
            // This catch comes before its parent IOException, so a missing entry gets the location
            // detail from getInfo.
            logger.error("ACH package file not found: " + filename + " in " + resourceLoader.getInfo(object));
        } catch (IOException e) {
            logger.error("exception while reading ACH package file: " + filename, e);
        } catch (Exception e) {
            logger.error("exception while reading ACH package file: " + filename, e);
        } finally {
            // Runs after success and after every caught failure alike.
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    if (logger.isDebugEnabled()) {
                        logger.debug("Cannot close the stream for ACH package file: " + filename, e);
                    }
                }
            }
        }
        // Null when no URL is found or the stream cannot be opened.
        return prop;
    }

}
