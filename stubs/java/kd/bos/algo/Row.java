// Stand-in for the host platform's data-set row: values by column label, case-insensitive.
package kd.bos.algo;

public interface Row {
    Long getLong(String field);

    String getString(String field);
}
