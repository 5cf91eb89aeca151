// Stand-in for the host platform's SQL builder: SQL text plus its `?` parameters.
package kd.bos.db;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

public class SqlBuilder {
    private final StringBuilder sql = new StringBuilder();
    private final List<Object> params = new ArrayList<>();

    public SqlBuilder append(String text, Object... values) {
        sql.append(text);
        if (values != null) {
            Collections.addAll(params, values);
        }
        return this;
    }

    /** Writes ` field IN (?,..)` with a leading space, or the false predicate ` 1 = 0` for no values. */
    public SqlBuilder appendIn(String field, Object[] values) {
        return appendIn(field, values == null ? Collections.emptyList() : Arrays.asList(values));
    }

    public SqlBuilder appendIn(String field, Collection<?> values) {
        if (values == null || values.isEmpty()) {
            sql.append(" 1 = 0");
            return this;
        }
        sql.append(' ').append(field.trim()).append(" IN (");
        for (int i = 0; i < values.size(); i++) {
            sql.append(i == 0 ? "?" : ",?");
        }
        sql.append(')');
        params.addAll(values);
        return this;
    }

    public String getSql() {
        return sql.toString();
    }

    public Object[] getParams() {
        return params.toArray();
    }

    @Override
    public String toString() {
        return sql.toString();
    }
}
