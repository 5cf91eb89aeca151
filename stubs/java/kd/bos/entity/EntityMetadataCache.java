// Stand-in for the host platform's entity metadata cache: types read from license-entities.json, host-entities.json.
package kd.bos.entity;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

/**
 * Entity file format: {@code entity -> {table, [pk], [stringPk], fields{prop: column}, refs{prop: {column, entity,
 * [columns{targetProp: localColumn}]}}, ml{prop: column of <table>_l}, entries{entry -> same, with [pk], [fk]}}}, or
 * {@code {cloneOf: entity, tables{table: otherTable}}} for an entity with the same properties on other tables.
 */
public class EntityMetadataCache {
    private static final String[] FILES = {"/license-entities.json", "/host-entities.json"};
    private static Map<String, MainEntityType> types;

    /** The entity's main type, or null for an unknown entity. */
    public static MainEntityType getDataEntityType(String entityName) {
        return all().get(entityName);
    }

    private static synchronized Map<String, MainEntityType> all() {
        if (types == null) {
            JSONObject defs = new JSONObject(true);
            for (String file : FILES) {
                defs.putAll(read(file));
            }
            Map<String, MainEntityType> result = new HashMap<>();
            for (String name : defs.keySet()) {
                if (!(defs.get(name) instanceof JSONObject)) {
                    continue;
                }
                JSONObject def = defs.getJSONObject(name);
                Map<String, String> tables = Collections.emptyMap();
                if (def.containsKey("cloneOf")) {
                    tables = strings(def.getJSONObject("tables"));
                    def = defs.getJSONObject(def.getString("cloneOf"));
                }
                String table = def.getString("table");
                MainEntityType type = new MainEntityType(name, tables.getOrDefault(table, table),
                        def.containsKey("pk") ? def.getString("pk") : "fid", def.getBooleanValue("stringPk"));
                fill(type, def, tables, 1);
                result.put(name, type);
            }
            types = result;
        }
        return types;
    }

    private static void fill(DynamicObjectType type, JSONObject def, Map<String, String> tables, int depth) {
        type.fields.putAll(strings(def.getJSONObject("fields")));
        type.ml.putAll(strings(def.getJSONObject("ml")));
        JSONObject refs = def.getJSONObject("refs");
        if (refs != null) {
            for (String prop : refs.keySet()) {
                JSONObject ref = refs.getJSONObject(prop);
                type.refs.put(prop, new DynamicObjectType.Ref(ref.getString("column"), ref.getString("entity"),
                        strings(ref.getJSONObject("columns"))));
            }
        }
        JSONObject entries = def.getJSONObject("entries");
        if (entries != null) {
            for (String name : entries.keySet()) {
                JSONObject e = entries.getJSONObject(name);
                String table = e.getString("table");
                DynamicObjectType entry = new DynamicObjectType(name, tables.getOrDefault(table, table),
                        e.containsKey("pk") ? e.getString("pk") : (depth == 1 ? "fentryid" : "fdetailid"),
                        e.containsKey("fk") ? e.getString("fk") : type.pk, false);
                fill(entry, e, tables, depth + 1);
                type.entries.put(name, entry);
            }
        }
    }

    private static Map<String, String> strings(JSONObject obj) {
        Map<String, String> map = new LinkedHashMap<>();
        if (obj != null) {
            obj.forEach((k, v) -> map.put(k, String.valueOf(v)));
        }
        return map;
    }

    private static JSONObject read(String file) {
        try (InputStream in = EntityMetadataCache.class.getResourceAsStream(file)) {
            if (in == null) {
                return new JSONObject();
            }
            return JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8), Feature.OrderedField);
        } catch (IOException e) {
            throw new IllegalStateException("cannot read entity metadata " + file, e);
        }
    }
}
