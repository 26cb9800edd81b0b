package com.welbenex.pgm;

import com.welbenex.ebp.EBPConfig;

import java.io.File;
import java.util.Map;

/**
 * The JCL libraries: folders or single files named by the jcllib.NAME settings.
 */
public class Utils {

    /**
     * @param existingOnly true: only the libraries that exist
     * @return the libraries by setting name, sorted by name
     */
    public static Map<String, String> JCLLibPropertyMap(boolean existingOnly) {
        Map<String, String> libraries = EBPConfig.getAll("jcllib.");
        if (existingOnly) {
            // Removing through values() drops the whole entry from the returned map.
            libraries.values().removeIf(path -> !new File(path).exists());
        }
        return libraries;
    }

    /**
     * @param existingOnly true: only the libraries that exist
     * @return the libraries' paths, sorted by setting name
     */
    public static String[] JCLLib(boolean existingOnly) {
        // The paths keep the map's order; the setting names are dropped.
        return JCLLibPropertyMap(existingOnly).values().toArray(new String[0]);
    }
}
