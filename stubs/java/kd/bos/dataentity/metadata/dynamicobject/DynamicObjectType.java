// Stand-in for the host platform's entity type: one table of an entity (main, entry or sub-entry) and its columns.
package kd.bos.dataentity.metadata.dynamicobject;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Metadata read from the entity files by EntityMetadataCache. A column written as {@code table.column} lives in a 1:1
 * secondary table joined on the primary key; multilanguage columns live in {@code <table>_l}.
 */
public class DynamicObjectType {
    /** A reference property: foreign key column, target entity, and target properties copied in local columns. */
    public static class Ref {
        public final String column;
        public final String entity;
        public final Map<String, String> columns;

        public Ref(String column, String entity, Map<String, String> columns) {
            this.column = column;
            this.entity = entity;
            this.columns = columns;
        }
    }

    private final String name;
    public final String table;
    public final String pk;
    /** Column holding the parent's primary key; null for a main entity. */
    public final String fk;
    public final boolean stringPk;
    public final Map<String, String> fields = new LinkedHashMap<>();
    public final Map<String, Ref> refs = new LinkedHashMap<>();
    public final Map<String, String> ml = new LinkedHashMap<>();
    public final Map<String, DynamicObjectType> entries = new LinkedHashMap<>();

    public DynamicObjectType(String name, String table, String pk, String fk, boolean stringPk) {
        this.name = name;
        this.table = table;
        this.pk = pk;
        this.fk = fk;
        this.stringPk = stringPk;
    }

    public String getName() {
        return name;
    }

    /** The entry or sub-entry type with this name anywhere below this type, or null. */
    public DynamicObjectType findEntry(String entryName) {
        DynamicObjectType found = entries.get(entryName);
        for (DynamicObjectType e : entries.values()) {
            if (found == null) {
                found = e.findEntry(entryName);
            }
        }
        return found;
    }

    @Override
    public String toString() {
        return name;
    }
}
