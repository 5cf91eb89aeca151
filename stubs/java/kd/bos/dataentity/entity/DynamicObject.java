// Stand-in for the host platform's data object: values of one entity, entry or query row, with coercing getters.
package kd.bos.dataentity.entity;

import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.ORM;

/**
 * Values are kept as set: a reference holds a raw id or a DynamicObject (loaded on first getDynamicObject). Getters
 * take a property, a path through references ({@code group.number}) or {@code <ref>_id}. Query rows have no type and
 * are keyed by the select strings.
 */
public class DynamicObject {
    private final DynamicObjectType type;
    private final Map<String, Object> values = new LinkedHashMap<>();

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    /** The stored values (stand-in internal, used by the ORM). */
    public Map<String, Object> getDataStorage() {
        return values;
    }

    public Object getPkValue() {
        return values.get("id");
    }

    public void set(String name, Object value) {
        if (type != null && !"id".equals(name) && !type.fields.containsKey(name) && !type.refs.containsKey(name)
                && !type.ml.containsKey(name) && !type.entries.containsKey(name)) {
            throw new IllegalArgumentException("no property " + name + " in " + type.getName());
        }
        values.put(name, value);
    }

    public Object get(String name) {
        if (values.containsKey(name) || type == null) {
            return values.get(name);
        }
        if (type.entries.containsKey(name)) {
            return getDynamicObjectCollection(name);
        }
        int dot = name.indexOf('.');
        if (dot > 0) {
            String head = name.substring(0, dot);
            String rest = name.substring(dot + 1);
            if ("id".equals(rest) && type.refs.containsKey(head)) {
                return refId(values.get(head));
            }
            DynamicObject ref = getDynamicObject(head);
            return ref == null ? null : ref.get(rest);
        }
        if (name.endsWith("_id") && type.refs.containsKey(name.substring(0, name.length() - 3))) {
            return refId(values.get(name.substring(0, name.length() - 3)));
        }
        return null;
    }

    public String getString(String name) {
        Object v = get(name);
        return v == null ? null : v instanceof DynamicObject ? String.valueOf(refId(v)) : v.toString();
    }

    public long getLong(String name) {
        Object v = refId(get(name));
        if (v == null) {
            return 0L;
        } else if (v instanceof Number) {
            return ((Number) v).longValue();
        } else if (v instanceof Boolean) {
            return (Boolean) v ? 1L : 0L;
        }
        String s = v.toString().trim();
        return s.isEmpty() ? 0L : Long.parseLong(s);
    }

    public int getInt(String name) {
        return (int) getLong(name);
    }

    public boolean getBoolean(String name) {
        Object v = get(name);
        if (v instanceof Boolean) {
            return (Boolean) v;
        } else if (v instanceof Number) {
            return ((Number) v).intValue() != 0;
        }
        return v != null && ("1".equals(v.toString().trim()) || "true".equalsIgnoreCase(v.toString().trim()));
    }

    public Date getDate(String name) {
        Object v = get(name);
        return v instanceof Date ? (Date) v : null;
    }

    /** The referenced object: loaded by its id on first use; null when unset or not found. */
    public DynamicObject getDynamicObject(String name) {
        Object v = type == null || values.containsKey(name) ? values.get(name) : get(name);
        if (v instanceof DynamicObject || v == null || type == null) {
            return v instanceof DynamicObject ? (DynamicObject) v : null;
        }
        DynamicObjectType.Ref ref = type.refs.get(name);
        DynamicObject target = ref == null ? null : ORM.loadReference(ref, v);
        if (target != null) {
            values.put(name, target);
        }
        return target;
    }

    /** The live rows of an entry (created empty on first use). */
    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        Object v = values.get(name);
        if (v instanceof DynamicObjectCollection) {
            return (DynamicObjectCollection) v;
        }
        DynamicObjectCollection rows = new DynamicObjectCollection(type == null ? null : type.entries.get(name));
        values.put(name, rows);
        return rows;
    }

    public ILocaleString getLocaleString(String name) {
        Object v = values.get(name);
        if (v instanceof ILocaleString) {
            return (ILocaleString) v;
        }
        LocaleString text = v == null ? new LocaleString() : new LocaleString(v.toString());
        values.put(name, text);
        return text;
    }

    private static Object refId(Object v) {
        return v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v;
    }

    @Override
    public String toString() {
        return (type == null ? "row" : type.getName()) + values;
    }
}
