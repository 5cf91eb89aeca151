// Stand-in for the host platform's data set: a cursor over rows fetched by DB.queryDataSet.
package kd.bos.algo;

import java.util.Iterator;

public interface DataSet extends Iterable<Row>, Iterator<Row>, AutoCloseable {
    /** True when no row is left; does not consume a row. */
    boolean isEmpty();

    @Override
    void close();
}
