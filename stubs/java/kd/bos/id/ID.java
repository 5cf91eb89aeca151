// Stand-in for the host platform's id service: unique ids from the same generator as DB.
package kd.bos.id;

import kd.bos.db.DB;

public class ID {
    public static String genStringId() {
        return DB.genStringId("");
    }

    public static long[] genLongIds(int count) {
        return DB.genLongIds("", count);
    }
}
