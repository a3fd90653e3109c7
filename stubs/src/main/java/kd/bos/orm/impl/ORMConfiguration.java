// Stand-in for the platform's ORM configuration: reads the registered entity definition files and caches the entity types.
package kd.bos.orm.impl;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;

import kd.bos.dataentity.metadata.IDataEntityType;

public class ORMConfiguration {
    private static final Set<String> FILES = new CopyOnWriteArraySet<>();
    private static final Map<String, IDataEntityType> TYPES = new ConcurrentHashMap<>();
    private static Map<String, Properties> entities;

    /** Registers an entity definition file (a file path, else a class path resource). */
    public static void registerEntityFile(String path) {
        FILES.add(path);
        clearCache();
    }

    /** Drops the parsed files and types; the registered files are read again on the next lookup. */
    public static synchronized void clearCache() {
        entities = null;
        TYPES.clear();
    }

    /** The registered files by entity number, values without trailing " # comments". */
    public static synchronized Map<String, Properties> entityFiles() {
        if (entities == null) {
            Map<String, Properties> m = new HashMap<>();
            for (String f : FILES) {
                Properties p = new Properties();
                Path path = Paths.get(f);
                try (InputStream in = Files.exists(path) ? Files.newInputStream(path)
                        : ORMConfiguration.class.getClassLoader().getResourceAsStream(f)) {
                    if (in == null) {
                        throw new FileNotFoundException(f);
                    }
                    p.load(in);
                } catch (IOException e) {
                    throw new UncheckedIOException(e);
                }
                for (String k : p.stringPropertyNames()) {
                    p.setProperty(k, p.getProperty(k).replaceAll("\\s+#.*$", "").trim());
                }
                m.put(p.getProperty("number"), p);
            }
            entities = m;
        }
        return entities;
    }

    /** The header type of the entity; the second argument is not used here. */
    public static IDataEntityType innerGetDataEntityType(String entityNumber, Object unused) {
        return TYPES.computeIfAbsent(entityNumber, n -> {
            Properties p = entityFiles().get(n);
            if (p == null) {
                throw new IllegalArgumentException("No entity definition file registered for entity " + n);
            }
            return EntityType.parse(p);
        });
    }
}
