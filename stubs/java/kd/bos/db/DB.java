// Stand-in for the host platform's database access: runs SQL with `?` parameters on the host database over JDBC.
package kd.bos.db;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.tx.TX;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.host.HostDatabase;

public class DB {
    /** Seeded from the clock so that ids stay unique across restarts (1024 ids per millisecond of downtime). */
    private static final AtomicLong IDS = new AtomicLong(System.currentTimeMillis() << 10);

    private interface Work<T> {
        T run(PreparedStatement ps) throws Exception;
    }

    /**
     * In this stub the route is ignored and every statement runs on the single host database,
     * whereas the platform's DB sends it to the database that the given route names.
     */
    public static <T> T query(DBRoute route, String sql, Object[] params, ResultSetHandler<T> handler) {
        return run(sql, params, ps -> {
            try (ResultSet rs = ps.executeQuery()) {
                return handler.handle(rs);
            }
        });
    }

    public static <T> T query(DBRoute route, String sql, ResultSetHandler<T> handler) {
        return query(route, sql, null, handler);
    }

    public static <T> T query(DBRoute route, SqlBuilder sql, ResultSetHandler<T> handler) {
        return query(route, sql.getSql(), sql.getParams(), handler);
    }

    public static boolean execute(DBRoute route, String sql) {
        return execute(route, sql, null);
    }

    public static boolean execute(DBRoute route, String sql, Object[] params) {
        return run(sql, params, ps -> {
            ps.execute();
            return Boolean.TRUE;
        });
    }

    public static boolean execute(DBRoute route, SqlBuilder sql) {
        return execute(route, sql.getSql(), sql.getParams());
    }

    public static int[] executeBatch(DBRoute route, String sql, List<Object[]> paramsList) {
        if (paramsList == null || paramsList.isEmpty()) {
            return new int[0];
        }
        return run(sql, null, ps -> {
            for (Object[] params : paramsList) {
                bind(ps, params);
                ps.addBatch();
            }
            return ps.executeBatch();
        });
    }

    /** Fetches every row at once; the data set stays usable after the connection is gone. */
    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql, Object[] params) {
        return query(route, sql, params, rs -> {
            ResultSetMetaData md = rs.getMetaData();
            List<Row> rows = new ArrayList<>();
            while (rs.next()) {
                Map<String, Object> values = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
                for (int i = 1; i <= md.getColumnCount(); i++) {
                    values.put(md.getColumnLabel(i), rs.getObject(i));
                }
                rows.add(new MapRow(values));
            }
            return new ListDataSet(rows);
        });
    }

    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql) {
        return queryDataSet(algoKey, route, sql, null);
    }

    public static DataSet queryDataSet(String algoKey, DBRoute route, SqlBuilder sql) {
        return queryDataSet(algoKey, route, sql.getSql(), sql.getParams());
    }

    public static long genGlobalLongId() {
        return IDS.incrementAndGet();
    }

    public static long genLongId(String table) {
        return IDS.incrementAndGet();
    }

    public static long[] genLongIds(String table, int count) {
        long[] ids = new long[count];
        for (int i = 0; i < count; i++) {
            ids[i] = IDS.incrementAndGet();
        }
        return ids;
    }

    public static String genStringId(String table) {
        return Long.toString(IDS.incrementAndGet(), 36).toUpperCase();
    }

    /** Runs on the thread's transaction connection, or on a new auto-commit connection closed afterwards. */
    private static <T> T run(String sql, Object[] params, Work<T> work) {
        Connection txCon = TX.currentConnection();
        Connection con = txCon != null ? txCon : HostDatabase.newConnection();
        try (PreparedStatement ps = con.prepareStatement(strip(sql))) {
            bind(ps, params);
            return work.run(ps);
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new KDException(e, BosErrorCode.sQLConnection, e.getMessage() + " SQL: " + sql);
        } finally {
            if (txCon == null) {
                try {
                    con.close();
                } catch (SQLException ignored) {
                    // closing a finished auto-commit connection
                }
            }
        }
    }

    private static String strip(String sql) {
        String s = sql.trim();
        while (s.endsWith(";")) {
            s = s.substring(0, s.length() - 1).trim();
        }
        return s;
    }

    private static void bind(PreparedStatement ps, Object[] params) throws SQLException {
        if (params == null) {
            return;
        }
        for (int i = 0; i < params.length; i++) {
            Object v = params[i];
            if (v instanceof java.util.Date && !(v instanceof java.sql.Date || v instanceof java.sql.Time
                    || v instanceof Timestamp)) {
                v = new Timestamp(((java.util.Date) v).getTime());
            } else if (v instanceof Character) {
                v = v.toString();
            }
            ps.setObject(i + 1, v);
        }
    }

    private static class MapRow implements Row {
        private final Map<String, Object> values;

        MapRow(Map<String, Object> values) {
            this.values = values;
        }

        private Object value(String field) {
            if (!values.containsKey(field)) {
                throw new IllegalArgumentException("no field " + field + " in row " + values.keySet());
            }
            return values.get(field);
        }

        @Override
        public Long getLong(String field) {
            Object v = value(field);
            if (v == null) {
                return null;
            }
            return v instanceof Number ? ((Number) v).longValue() : Long.valueOf(v.toString().trim());
        }

        @Override
        public String getString(String field) {
            Object v = value(field);
            return v == null ? null : v.toString();
        }
    }

    private static class ListDataSet implements DataSet {
        private final List<Row> rows;
        private int next;

        ListDataSet(List<Row> rows) {
            this.rows = rows;
        }

        @Override
        public boolean isEmpty() {
            return next >= rows.size();
        }

        @Override
        public boolean hasNext() {
            return next < rows.size();
        }

        @Override
        public Row next() {
            if (next >= rows.size()) {
                throw new java.util.NoSuchElementException();
            }
            return rows.get(next++);
        }

        @Override
        public java.util.Iterator<Row> iterator() {
            return this;
        }

        @Override
        public void close() {
            next = rows.size();
        }
    }
}
