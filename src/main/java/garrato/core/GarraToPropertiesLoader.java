/*
 * Loads the classpath resource garrato.properties into one shared instance when the class
 * initializes. Each lookup checks the JVM system properties first and falls back to the file.
 */
package garrato.core;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Properties;

/**
 * The settings of the classpath resource garrato.properties; a JVM system property of the same
 * name wins.
 */
public final class GarraToPropertiesLoader {
    private static final GarraToPropertiesLoader INSTANCE = new GarraToPropertiesLoader();

    private final Properties properties = new Properties();

    private GarraToPropertiesLoader() {
        try (InputStream in = GarraToPropertiesLoader.class.getClassLoader().getResourceAsStream("garrato.properties")) {
            // Without the resource the file's table stays empty, so every setting comes from
            // system properties alone or is null.
            if (in != null) {
                properties.load(in);
            }
        } catch (IOException e) {
            // Wrapped unchecked because a static initializer cannot throw IOException, so a failed
            // read breaks class initialization.
            throw new UncheckedIOException(e);
        }
    }

    public static GarraToPropertiesLoader getInstance() {
        return INSTANCE;
    }

    public String getProperty(String name) {
        // The file's value serves as the default, so a setting present in neither place yields
        // null.
        return System.getProperty(name, properties.getProperty(name));
    }
}
