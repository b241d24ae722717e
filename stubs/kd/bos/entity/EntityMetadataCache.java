/*
 * Stand-in for the host platform's metadata cache: entity types by name, kept in memory. An
 * unknown name gives a new empty type, which is kept, so what its records learn stays known.
 */
package kd.bos.entity;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class EntityMetadataCache {

    private static final Map<String, MainEntityType> TYPES = new ConcurrentHashMap<>();

    public static MainEntityType getDataEntityType(String name) {
        return TYPES.computeIfAbsent(name, MainEntityType::new);
    }
}
