package com.welbenex.ebp;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.Properties;
import java.util.SortedMap;
import java.util.TreeMap;

/**
 * The EBP settings, read from the file named by the system property ebp.config, else from
 * ebp.properties on the classpath.
 */
public class EBPConfig {
    private static Properties settings;

    /**
     * Reads the settings anew; EBP does so when it starts.
     */
    public static synchronized void load() {
        Properties loaded = new Properties();
        String file = System.getProperty("ebp.config");
        try (InputStream in = file != null ? new FileInputStream(file) : EBPConfig.class.getResourceAsStream("/ebp.properties")) {
            if (in != null) {
                loaded.load(in);
            }
        } catch (IOException e) {
            throw new IllegalStateException("Issue with reading the settings " + e.getMessage(), e);
        }
        settings = loaded;
    }

    /**
     * @return the trimmed setting, or defaultValue when it is not set
     */
    public static synchronized String get(String name, String defaultValue) {
        if (settings == null) {
            load();
        }
        String value = settings.getProperty(name, defaultValue);
        return value == null ? null : value.trim();
    }

    /**
     * @return the settings whose names start with prefix, sorted by name
     */
    public static synchronized SortedMap<String, String> getAll(String prefix) {
        if (settings == null) {
            load();
        }
        SortedMap<String, String> found = new TreeMap<>();
        settings.stringPropertyNames().stream().filter(name -> name.startsWith(prefix)).forEach(name -> found.put(name, get(name, null)));
        return found;
    }

    public static Charset getDefaultJobCharset() {
        return Charset.forName(get("charset", "UTF-8"));
    }

    public static boolean enableEBPCosoleAPISecurity() {
        return Boolean.parseBoolean(get("consoleapisecurity", "false"));
    }

    public static String getNodeID() {
        return get("nodeid", "NODE1");
    }
}
