// Stand-in for the host platform's ORM: maps entity metadata onto the host database tables (query, load, save, delete).
package kd.bos.orm;

import java.lang.reflect.Array;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;

/**
 * Property paths: {@code prop}, {@code ref.prop} (joins the target), {@code ref.id} / {@code ref_id} (the key column),
 * {@code entry.prop} (one row per entry row), sub-entry paths with or without their entry. Values are converted to the
 * column's SQL type ('1'/'0' for booleans in text columns, numbers as text and back). Save inserts rows whose id is
 * unset or absent, updates the others, and rewrites the entries it carries; multilanguage texts go to
 * {@code <table>_l}.
 */
public class ORM {
    private static final Set<String> OPERATORS = new LinkedHashSet<>(Arrays.asList("=", "<>", "!=", "<", "<=", ">",
            ">=", "like", "not like"));
    private static final int CHUNK = 1000;
    private static final Map<String, Map<String, Integer>> COLUMN_TYPES = new ConcurrentHashMap<>();

    public static ORM create() {
        return new ORM();
    }

    public DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters) {
        return queryRows(entityName, selectFields, filters);
    }

    // ---- stand-in internals used by the service helpers and DynamicObject ----

    public static DynamicObjectType type(String entityName) {
        DynamicObjectType type = EntityMetadataCache.getDataEntityType(entityName);
        if (type == null) {
            throw new IllegalArgumentException("unknown entity " + entityName);
        }
        return type;
    }

    /** Flat rows keyed by the select strings. */
    public static DynamicObjectCollection queryRows(String entityName, String selectFields, QFilter[] filters) {
        DynamicObjectType t = type(entityName);
        Sql q = new Sql();
        List<String> keys = new ArrayList<>();
        StringBuilder select = new StringBuilder();
        for (String field : selectFields.split(",")) {
            String key = field.trim();
            if (!key.isEmpty()) {
                keys.add(key);
                select.append(select.length() == 0 ? "" : ", ").append(column(q, t, "t0", "", key.split("\\."), 0)[0]);
            }
        }
        String where = where(q, t, filters);
        return DB.query(DBRoute.base, "SELECT " + select + " FROM " + t.table + " t0" + q.joins + where,
                q.params.toArray(), rs -> {
                    DynamicObjectCollection rows = new DynamicObjectCollection(t);
                    while (rs.next()) {
                        DynamicObject row = new DynamicObject(null);
                        for (int i = 0; i < keys.size(); i++) {
                            row.set(keys.get(i), value(rs, i + 1));
                        }
                        rows.add(row);
                    }
                    return rows;
                });
    }

    /** Whole objects (entries, multilanguage texts, references one level deep), optionally ordered by properties. */
    public static DynamicObject[] load(String entityName, QFilter[] filters, String orderBy) {
        DynamicObjectType t = type(entityName);
        Sql q = new Sql();
        String where = where(q, t, filters);
        String idSql = "SELECT t0." + t.pk + " FROM " + t.table + " t0" + q.joins + where;
        return loadWhere(t, idSql, q.params.toArray(), orderBy, 1).toArray(new DynamicObject[0]);
    }

    /** The target of a reference set by id, or null when the id is blank or not found. */
    public static DynamicObject loadReference(DynamicObjectType.Ref ref, Object id) {
        if (blank(id)) {
            return null;
        }
        List<DynamicObject> found = loadWhere(type(ref.entity), "?", new Object[] {id}, null, 0);
        return found.isEmpty() ? null : found.get(0);
    }

    public static Object[] save(DynamicObject[] objects) {
        for (DynamicObject obj : objects) {
            DynamicObjectType t = obj.getDataEntityType();
            Object pk = obj.getPkValue();
            boolean exists = !blank(pk) && exists(t.table, t.pk, pk);
            if (blank(pk)) {
                obj.set("id", newId(t));
            }
            writeRow(t, obj, null, 0, exists);
            writeMl(t, obj);
            writeEntries(t, obj);
        }
        return objects;
    }

    /** Deletes the matching objects with their entries and multilanguage rows; returns their number. */
    public static int delete(String entityName, QFilter[] filters) {
        DynamicObjectType t = type(entityName);
        Sql q = new Sql();
        String where = where(q, t, filters);
        List<Object> ids = DB.query(DBRoute.base, "SELECT DISTINCT t0." + t.pk + " FROM " + t.table + " t0" + q.joins
                + where, q.params.toArray(), rs -> {
                    List<Object> list = new ArrayList<>();
                    while (rs.next()) {
                        list.add(rs.getObject(1));
                    }
                    return list;
                });
        for (int from = 0; from < ids.size(); from += CHUNK) {
            Object[] chunk = ids.subList(from, Math.min(ids.size(), from + CHUNK)).toArray();
            String in = String.join(",", Collections.nCopies(chunk.length, "?"));
            for (DynamicObjectType e : t.entries.values()) {
                deleteEntry(e, in, chunk);
            }
            if (!t.ml.isEmpty()) {
                DB.execute(DBRoute.base, "DELETE FROM " + t.table + "_l WHERE fid IN (" + in + ")", chunk);
            }
            for (String table : secondaryTables(t)) {
                DB.execute(DBRoute.base, "DELETE FROM " + table + " WHERE " + t.pk + " IN (" + in + ")", chunk);
            }
            DB.execute(DBRoute.base, "DELETE FROM " + t.table + " WHERE " + t.pk + " IN (" + in + ")", chunk);
        }
        return ids.size();
    }

    // ---- SQL of property paths and filters ----

    /** Joins of one statement, keyed by property path, and its parameters. */
    private static final class Sql {
        private final StringBuilder joins = new StringBuilder();
        private final Map<String, String> aliases = new HashMap<>();
        private final List<Object> params = new ArrayList<>();

        private String join(String key, String table, String left, String column) {
            return aliases.computeIfAbsent(key, k -> {
                String alias = "t" + (aliases.size() + 1);
                joins.append(" LEFT JOIN ").append(table).append(' ').append(alias).append(" ON ").append(alias)
                        .append('.').append(column).append(" = ").append(left);
                return alias;
            });
        }
    }

    /** {SQL expression, table, column} of the path p[i..] on type t at alias a; table is null for a text expression. */
    private static String[] column(Sql q, DynamicObjectType t, String a, String key, String[] p, int i) {
        String s = p[i];
        boolean last = i == p.length - 1;
        if (last && "id".equals(s)) {
            return new String[] {a + "." + t.pk, t.table, t.pk};
        } else if (last && t.fields.containsKey(s)) {
            return field(q, t, a, key, t.fields.get(s));
        } else if (last && t.ml.containsKey(s)) {
            return new String[] {ml(t, a, t.ml.get(s)), null, null};
        }
        DynamicObjectType.Ref ref = t.refs.get(s);
        if (ref == null && last && s.endsWith("_id") && t.refs.containsKey(s.substring(0, s.length() - 3))) {
            return new String[] {a + "." + t.refs.get(s.substring(0, s.length() - 3)).column, t.table,
                    t.refs.get(s.substring(0, s.length() - 3)).column};
        }
        if (ref != null) {
            if (last || i + 2 == p.length && "id".equals(p[i + 1])) {
                return new String[] {a + "." + ref.column, t.table, ref.column};
            } else if (i + 2 == p.length && ref.columns.containsKey(p[i + 1])) {
                return new String[] {a + "." + ref.columns.get(p[i + 1]), t.table, ref.columns.get(p[i + 1])};
            }
            DynamicObjectType target = type(ref.entity);
            String alias = q.join(key + "." + s, target.table, a + "." + ref.column, target.pk);
            return column(q, target, alias, key + "." + s, p, i + 1);
        }
        DynamicObjectType entry = t.entries.get(s);
        if (entry != null) {
            String alias = q.join(key + "." + s, entry.table, a + "." + t.pk, entry.fk);
            return last ? new String[] {alias + "." + entry.pk, entry.table, entry.pk}
                    : column(q, entry, alias, key + "." + s, p, i + 1);
        }
        for (DynamicObjectType e : t.entries.values()) {
            if (e.findEntry(s) != null) {
                String alias = q.join(key + "." + e.getName(), e.table, a + "." + t.pk, e.fk);
                return column(q, e, alias, key + "." + e.getName(), p, i);
            }
        }
        throw new IllegalArgumentException("unknown property " + String.join(".", p) + " of " + t.getName());
    }

    /** A column of the type's table, or of a 1:1 secondary table when written as {@code table.column}. */
    private static String[] field(Sql q, DynamicObjectType t, String a, String key, String column) {
        int dot = column.indexOf('.');
        if (dot < 0) {
            return new String[] {a + "." + column, t.table, column};
        }
        String table = column.substring(0, dot);
        String alias = q.join(key + "@" + table, table, a + "." + t.pk, t.pk);
        return new String[] {alias + "." + column.substring(dot + 1), table, column.substring(dot + 1)};
    }

    /** The zh_CN text, else the text of any locale. */
    private static String ml(DynamicObjectType t, String a, String column) {
        String text = "(SELECT MAX(l." + column + ") FROM " + t.table + "_l l WHERE l.fid = " + a + "." + t.pk;
        return "COALESCE(" + text + " AND l.flocaleid = 'zh_CN'), " + text + "))";
    }

    private static String where(Sql q, DynamicObjectType t, QFilter[] filters) {
        StringBuilder sb = new StringBuilder();
        if (filters != null) {
            for (QFilter f : filters) {
                if (f != null) {
                    sb.append(sb.length() == 0 ? " WHERE " : " AND ").append(filter(q, t, f));
                }
            }
        }
        return sb.toString();
    }

    private static String filter(Sql q, DynamicObjectType t, QFilter f) {
        String[] c = column(q, t, "t0", "", f.getProperty().trim().split("\\."), 0);
        String cp = f.getCP().trim().toLowerCase(Locale.ROOT);
        String sql;
        if ("in".equals(cp) || "not in".equals(cp)) {
            List<Object> values = values(f.getValue());
            if (values.isEmpty()) {
                sql = "in".equals(cp) ? "1 = 0" : "1 = 1";
            } else {
                sql = c[0] + ("in".equals(cp) ? " IN (" : " NOT IN (")
                        + String.join(",", Collections.nCopies(values.size(), "?")) + ")";
                for (Object v : values) {
                    q.params.add(param(c[1], c[2], v));
                }
            }
        } else if (f.getValue() == null && "=".equals(cp)) {
            sql = c[0] + " IS NULL";
        } else if (OPERATORS.contains(cp)) {
            sql = c[0] + " " + cp + " ?";
            q.params.add(param(c[1], c[2], f.getValue()));
        } else {
            throw new IllegalArgumentException("unsupported filter operator " + cp);
        }
        for (Object[] nest : f.getNests()) {
            sql = "(" + sql + ") " + nest[0] + " " + filter(q, t, (QFilter) nest[1]);
        }
        return "(" + sql + ")";
    }

    private static List<Object> values(Object value) {
        List<Object> list = new ArrayList<>();
        if (value instanceof Collection) {
            list.addAll((Collection<?>) value);
        } else if (value != null && value.getClass().isArray()) {
            for (int i = 0; i < Array.getLength(value); i++) {
                list.add(Array.get(value, i));
            }
        } else {
            list.add(value);
        }
        return list;
    }

    // ---- values ----

    /** The value as the column stores it. */
    private static Object param(String table, String column, Object v) {
        if (v instanceof DynamicObject) {
            v = ((DynamicObject) v).getPkValue();
        } else if (v instanceof ILocaleString || v instanceof Character) {
            v = v.toString();
        } else if (v instanceof LocalDate) {
            v = Timestamp.valueOf(((LocalDate) v).atStartOfDay());
        } else if (v instanceof LocalDateTime) {
            v = Timestamp.valueOf((LocalDateTime) v);
        }
        if (v == null || table == null) {
            return v;
        }
        switch (columnTypes(table).getOrDefault(column.toLowerCase(Locale.ROOT), Types.OTHER)) {
            case Types.CHAR: case Types.VARCHAR: case Types.LONGVARCHAR: case Types.CLOB:
            case Types.NCHAR: case Types.NVARCHAR: case Types.LONGNVARCHAR: case Types.NCLOB:
                return v instanceof Boolean ? ((Boolean) v ? "1" : "0") : v instanceof Number ? v.toString() : v;
            case Types.BIGINT: case Types.INTEGER: case Types.SMALLINT: case Types.TINYINT: case Types.DECIMAL:
            case Types.NUMERIC:
                return v instanceof Boolean ? ((Boolean) v ? 1 : 0) : v instanceof String && ((String) v).trim()
                        .isEmpty() ? null : v;
            default:
                return v;
        }
    }

    private static Object value(ResultSet rs, int i) throws SQLException {
        Object v = rs.getObject(i);
        return v instanceof Clob ? rs.getString(i) : v instanceof Blob ? rs.getBytes(i) : v;
    }

    private static Map<String, Integer> columnTypes(String table) {
        return COLUMN_TYPES.computeIfAbsent(table.toLowerCase(Locale.ROOT), name -> DB.query(DBRoute.base,
                "SELECT * FROM " + name + " WHERE 1 = 0", null, rs -> {
                    ResultSetMetaData md = rs.getMetaData();
                    Map<String, Integer> types = new HashMap<>();
                    for (int i = 1; i <= md.getColumnCount(); i++) {
                        types.put(md.getColumnLabel(i).toLowerCase(Locale.ROOT), md.getColumnType(i));
                    }
                    return types;
                }));
    }

    private static boolean blank(Object v) {
        return v == null || v instanceof Number && ((Number) v).longValue() == 0L || v.toString().trim().isEmpty();
    }

    private static Object newId(DynamicObjectType t) {
        return t.stringPk ? DB.genStringId(t.table) : (Object) DB.genGlobalLongId();
    }

    private static boolean exists(String table, String pk, Object id) {
        return DB.query(DBRoute.base, "SELECT 1 FROM " + table + " WHERE " + pk + " = ?",
                new Object[] {param(table, pk, id)}, ResultSet::next);
    }

    private static Set<String> secondaryTables(DynamicObjectType t) {
        Set<String> tables = new LinkedHashSet<>();
        for (String column : t.fields.values()) {
            if (column.indexOf('.') > 0) {
                tables.add(column.substring(0, column.indexOf('.')));
            }
        }
        return tables;
    }

    // ---- load ----

    /** Objects of type t whose id is in idSql (a sub-select or ? list over params). */
    private static List<DynamicObject> loadWhere(DynamicObjectType t, String idSql, Object[] params, String orderBy,
            int refDepth) {
        List<DynamicObject> objects = readRows(t, "m." + t.pk + " IN (" + idSql + ")", params, orderBy, null);
        if (!objects.isEmpty()) {
            readMl(t, objects, idSql, params);
            readEntries(t, objects, idSql, params);
            if (refDepth > 0) {
                resolveRefs(objects, refDepth - 1);
            }
        }
        return objects;
    }

    /** Rows of one table with every mapped column; fks receives each row's parent id when given. */
    private static List<DynamicObject> readRows(DynamicObjectType t, String cond, Object[] params, String orderBy,
            List<Object> fks) {
        Sql q = new Sql();
        List<String> props = new ArrayList<>();
        List<String> exprs = new ArrayList<>();
        props.add("id");
        exprs.add("m." + t.pk);
        t.fields.forEach((prop, col) -> {
            props.add(prop);
            exprs.add(field(q, t, "m", "", col)[0]);
        });
        t.refs.forEach((prop, ref) -> {
            props.add(prop);
            exprs.add("m." + ref.column);
            ref.columns.forEach((sub, col) -> {
                props.add(prop + "." + sub);
                exprs.add("m." + col);
            });
        });
        if (t.fk != null) {
            exprs.add("m." + t.fk);
        }
        StringBuilder order = new StringBuilder();
        if (orderBy != null && !orderBy.trim().isEmpty()) {
            for (String item : orderBy.split(",")) {
                String[] parts = item.trim().split("\\s+");
                order.append(order.length() == 0 ? " ORDER BY " : ", ")
                        .append(column(q, t, "m", "", parts[0].split("\\."), 0)[0])
                        .append(parts.length > 1 && "desc".equalsIgnoreCase(parts[1]) ? " DESC" : "");
            }
        } else if (t.fk != null) {
            order.append(" ORDER BY ").append(columnTypes(t.table).containsKey("fseq") ? "m.fseq, " : "")
                    .append("m.").append(t.pk);
        }
        String sql = "SELECT " + String.join(", ", exprs) + " FROM " + t.table + " m" + q.joins + " WHERE " + cond
                + order;
        return DB.query(DBRoute.base, sql, params, rs -> {
            List<DynamicObject> rows = new ArrayList<>();
            while (rs.next()) {
                DynamicObject row = new DynamicObject(t);
                Map<String, Object> values = row.getDataStorage();
                for (int i = 0; i < props.size(); i++) {
                    values.put(props.get(i), value(rs, i + 1));
                }
                t.refs.forEach((prop, ref) -> {
                    if (!ref.columns.isEmpty()) {
                        DynamicObject target = new DynamicObject(type(ref.entity));
                        target.set("id", values.get(prop));
                        ref.columns.keySet().forEach(sub -> target.set(sub, values.remove(prop + "." + sub)));
                        boolean empty = target.getDataStorage().values().stream().allMatch(v -> v == null);
                        values.put(prop, empty ? null : target);
                    }
                });
                if (fks != null) {
                    fks.add(rs.getObject(props.size() + 1));
                }
                rows.add(row);
            }
            return rows;
        });
    }

    private static void readMl(DynamicObjectType t, List<DynamicObject> objects, String idSql, Object[] params) {
        if (t.ml.isEmpty()) {
            return;
        }
        Map<String, DynamicObject> byId = new HashMap<>();
        for (DynamicObject obj : objects) {
            byId.put(String.valueOf(obj.getPkValue()), obj);
            t.ml.keySet().forEach(prop -> obj.set(prop, new LocaleString()));
        }
        List<String> props = new ArrayList<>(t.ml.keySet());
        DB.query(DBRoute.base, "SELECT fid, flocaleid, " + String.join(", ", t.ml.values()) + " FROM " + t.table
                + "_l WHERE fid IN (" + idSql + ")", params, rs -> {
                    while (rs.next()) {
                        DynamicObject obj = byId.get(rs.getString(1));
                        for (int i = 0; i < props.size(); i++) {
                            if (obj != null && rs.getString(i + 3) != null) {
                                ((LocaleString) obj.get(props.get(i))).put(rs.getString(2), rs.getString(i + 3));
                            }
                        }
                    }
                    return null;
                });
    }

    private static void readEntries(DynamicObjectType t, List<DynamicObject> parents, String idSql, Object[] params) {
        Map<String, DynamicObject> byId = new HashMap<>();
        for (DynamicObject parent : parents) {
            byId.put(String.valueOf(parent.getPkValue()), parent);
            t.entries.keySet().forEach(parent::getDynamicObjectCollection);
        }
        for (DynamicObjectType e : t.entries.values()) {
            List<Object> fks = new ArrayList<>();
            List<DynamicObject> rows = readRows(e, "m." + e.fk + " IN (" + idSql + ")", params, null, fks);
            for (int i = 0; i < rows.size(); i++) {
                byId.get(String.valueOf(fks.get(i))).getDynamicObjectCollection(e.getName()).add(rows.get(i));
            }
            if (!rows.isEmpty() && !e.entries.isEmpty()) {
                readEntries(e, rows, "SELECT x." + e.pk + " FROM " + e.table + " x WHERE x." + e.fk + " IN (" + idSql
                        + ")", params);
            }
        }
    }

    /** Replaces reference ids by the loaded targets, one query per target entity and chunk of ids. */
    private static void resolveRefs(List<DynamicObject> objects, int refDepth) {
        List<Object[]> slots = new ArrayList<>();
        collectRefs(objects, slots);
        Map<String, Set<Object>> idsByEntity = new LinkedHashMap<>();
        for (Object[] slot : slots) {
            idsByEntity.computeIfAbsent(((DynamicObjectType.Ref) slot[1]).entity, k -> new LinkedHashSet<>())
                    .add(((DynamicObject) slot[0]).getDataStorage().get((String) slot[2]));
        }
        Map<String, DynamicObject> targets = new HashMap<>();
        idsByEntity.forEach((entity, ids) -> {
            List<Object> list = new ArrayList<>(ids);
            for (int from = 0; from < list.size(); from += CHUNK) {
                Object[] chunk = list.subList(from, Math.min(list.size(), from + CHUNK)).toArray();
                for (DynamicObject target : loadWhere(type(entity), String.join(",", Collections.nCopies(chunk.length,
                        "?")), chunk, null, refDepth)) {
                    targets.put(entity + "|" + target.getPkValue(), target);
                }
            }
        });
        for (Object[] slot : slots) {
            Map<String, Object> values = ((DynamicObject) slot[0]).getDataStorage();
            DynamicObject target = targets.get(((DynamicObjectType.Ref) slot[1]).entity + "|" + values.get(
                    (String) slot[2]));
            if (target != null) {
                values.put((String) slot[2], target);
            }
        }
    }

    /** {object, ref, property} of every reference held as an id in the objects and their entries. */
    private static void collectRefs(List<DynamicObject> objects, List<Object[]> slots) {
        for (DynamicObject obj : objects) {
            DynamicObjectType t = obj.getDataEntityType();
            t.refs.forEach((prop, ref) -> {
                Object v = obj.getDataStorage().get(prop);
                if (ref.columns.isEmpty() && !blank(v) && !(v instanceof DynamicObject)) {
                    slots.add(new Object[] {obj, ref, prop});
                }
            });
            t.entries.keySet().forEach(e -> collectRefs(obj.getDynamicObjectCollection(e), slots));
        }
    }

    // ---- save ----

    /** Inserts or updates the row (and its secondary-table rows) from the properties the object carries. */
    private static void writeRow(DynamicObjectType t, DynamicObject obj, Object parentId, int seq, boolean exists) {
        Map<String, Object> values = obj.getDataStorage();
        Map<String, Map<String, Object>> tables = new LinkedHashMap<>();
        Map<String, Object> main = new LinkedHashMap<>();
        tables.put(t.table, main);
        main.put(t.pk, obj.getPkValue());
        if (t.fk != null) {
            main.put(t.fk, parentId);
            if (columnTypes(t.table).containsKey("fseq")) {
                main.put("fseq", seq);
            }
        }
        t.fields.forEach((prop, col) -> {
            if (values.containsKey(prop)) {
                int dot = col.indexOf('.');
                String table = dot < 0 ? t.table : col.substring(0, dot);
                tables.computeIfAbsent(table, k -> new LinkedHashMap<>(Collections.singletonMap(t.pk,
                        obj.getPkValue()))).put(col.substring(dot + 1), values.get(prop));
            }
        });
        t.refs.forEach((prop, ref) -> {
            if (values.containsKey(prop)) {
                Object v = values.get(prop);
                main.put(ref.column, v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v);
                if (v instanceof DynamicObject) {
                    ref.columns.forEach((sub, col) -> main.put(col, ((DynamicObject) v).get(sub)));
                }
            }
        });
        tables.forEach((table, cols) -> {
            boolean update = table.equals(t.table) ? exists : exists(table, t.pk, obj.getPkValue());
            List<String> names = new ArrayList<>();
            List<Object> params = new ArrayList<>();
            cols.forEach((col, v) -> {
                Object p = param(table, col, v);
                if (update ? !col.equals(t.pk) : p != null) {
                    names.add(col);
                    params.add(p);
                }
            });
            if (update && !names.isEmpty()) {
                params.add(param(table, t.pk, obj.getPkValue()));
                DB.execute(DBRoute.base, "UPDATE " + table + " SET " + String.join(" = ?, ", names) + " = ? WHERE "
                        + t.pk + " = ?", params.toArray());
            } else if (!update) {
                DB.execute(DBRoute.base, "INSERT INTO " + table + " (" + String.join(", ", names) + ") VALUES ("
                        + String.join(", ", Collections.nCopies(names.size(), "?")) + ")", params.toArray());
            }
        });
    }

    /** Rewrites the object's `<table>_l` rows when it carries a multilanguage property. */
    private static void writeMl(DynamicObjectType t, DynamicObject obj) {
        Map<String, Object> values = obj.getDataStorage();
        if (t.ml.keySet().stream().noneMatch(values::containsKey)) {
            return;
        }
        Object id = param(t.table, t.pk, obj.getPkValue());
        DB.execute(DBRoute.base, "DELETE FROM " + t.table + "_l WHERE fid = ?", new Object[] {id});
        Map<String, Map<String, String>> texts = new LinkedHashMap<>();
        t.ml.forEach((prop, col) -> {
            Object v = values.get(prop);
            Map<String, String> byLocale = v instanceof ILocaleString ? (ILocaleString) v
                    : v == null ? Collections.emptyMap() : Collections.singletonMap(LocaleString.ZH_CN, v.toString());
            byLocale.forEach((locale, text) -> texts.computeIfAbsent(locale, k -> new LinkedHashMap<>())
                    .put(col, text));
        });
        texts.forEach((locale, cols) -> {
            List<Object> params = new ArrayList<>(Arrays.asList(DB.genStringId(t.table + "_l"), id, locale));
            params.addAll(cols.values());
            DB.execute(DBRoute.base, "INSERT INTO " + t.table + "_l (fpkid, fid, flocaleid, " + String.join(", ",
                    cols.keySet()) + ") VALUES (?, ?, ?" + ", ?".repeat(cols.size()) + ")", params.toArray());
        });
    }

    /** Replaces the stored rows of each entry the object carries by its current rows. */
    private static void writeEntries(DynamicObjectType t, DynamicObject obj) {
        for (DynamicObjectType e : t.entries.values()) {
            if (!obj.getDataStorage().containsKey(e.getName())) {
                continue;
            }
            deleteEntry(e, "?", new Object[] {obj.getPkValue()});
            int seq = 0;
            for (DynamicObject row : obj.getDynamicObjectCollection(e.getName())) {
                if (blank(row.getPkValue())) {
                    row.set("id", newId(e));
                }
                writeRow(e, row, obj.getPkValue(), ++seq, false);
                writeEntries(e, row);
            }
        }
    }

    private static void deleteEntry(DynamicObjectType e, String parentIds, Object[] params) {
        for (DynamicObjectType sub : e.entries.values()) {
            deleteEntry(sub, "SELECT x." + e.pk + " FROM " + e.table + " x WHERE x." + e.fk + " IN (" + parentIds + ")",
                    params);
        }
        DB.execute(DBRoute.base, "DELETE FROM " + e.table + " WHERE " + e.fk + " IN (" + parentIds + ")", params);
    }
}
