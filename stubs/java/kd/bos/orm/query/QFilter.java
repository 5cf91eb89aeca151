// Stand-in for the host platform's query filter: `property cp value`, chained with and/or, turned into SQL by the ORM.
package kd.bos.orm.query;

import java.util.ArrayList;
import java.util.List;

public class QFilter {
    private final String property;
    private final String cp;
    private final Object value;
    /** Chained filters, each with "AND" or "OR", applied left to right. */
    private final List<Object[]> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp;
        this.value = value;
    }

    public QFilter and(QFilter filter) {
        nests.add(new Object[] {"AND", filter});
        return this;
    }

    public QFilter or(QFilter filter) {
        nests.add(new Object[] {"OR", filter});
        return this;
    }

    public QFilter or(String property, String cp, Object value) {
        return or(new QFilter(property, cp, value));
    }

    public QFilter[] toArray() {
        return new QFilter[] {this};
    }

    public String getProperty() {
        return property;
    }

    public String getCP() {
        return cp;
    }

    public Object getValue() {
        return value;
    }

    /** Stand-in internal: the chained filters as {"AND"|"OR", QFilter}. */
    public List<Object[]> getNests() {
        return nests;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(property + " " + cp + " " + value);
        for (Object[] nest : nests) {
            sb.insert(0, "(").append(") ").append(nest[0]).append(" (").append(nest[1]).append(")");
        }
        return sb.toString();
    }
}
