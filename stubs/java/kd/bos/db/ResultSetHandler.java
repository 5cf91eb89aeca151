// Stand-in for the host platform's result-set callback: turns the live ResultSet of a query into a value.
package kd.bos.db;

import java.sql.ResultSet;

public interface ResultSetHandler<T> {
    T handle(ResultSet rs) throws Exception;
}
