/*
 * Splits large id collections into batches for SQL IN lists and bulk statements: a batch count for
 * a batch size, an even split into a given number of lists, and a split into Sets of at most a
 * given size.
 */
package kd.bos.license.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class BigCollHandleUtil {

    private BigCollHandleUtil() {
    }

    /**
     * Number of batches of batchSize needed for total elements, rounded up (5000, 12001 gives 3).
     */
    public static int getBatchCount(int batchSize, int total) {
        return (total + batchSize - 1) / batchSize;
    }

    /**
     * Splits the elements, in iteration order, into n lists whose sizes differ by at most one; the
     * first lists take the remainder. n below 1 counts as 1.
     */
    public static <T> List<List<T>> averageAssign(Collection<T> source, int n) {
        int parts = Math.max(n, 1);
        List<List<T>> result = new ArrayList<>(parts);
        List<T> all = new ArrayList<>(source);
        int size = all.size() / parts;
        int remainder = all.size() % parts;
        int from = 0;
        for (int i = 0; i < parts; i++) {
            int to = from + size + (i < remainder ? 1 : 0);
            result.add(new ArrayList<>(all.subList(from, to)));
            from = to;
        }
        return result;
    }

    /**
     * Splits the elements, in iteration order, into Sets of at most batchSize elements; an empty
     * source gives an empty list.
     */
    public static <T> List<Set<T>> splitIntoBatches(Collection<T> source, int batchSize) {
        List<Set<T>> result = new ArrayList<>(getBatchCount(batchSize, source.size()));
        Set<T> batch = null;
        for (T item : source) {
            if (batch == null || batch.size() >= batchSize) {
                batch = new HashSet<>(Math.min(batchSize, source.size()) * 4 / 3 + 1);
                result.add(batch);
            }
            batch.add(item);
        }
        return result;
    }
}
