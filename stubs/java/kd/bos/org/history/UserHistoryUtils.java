// Stand-in for the host platform's user history: no user history is kept here, so saving does nothing.
package kd.bos.org.history;

import java.util.List;

public class UserHistoryUtils {

    public static void saveUserHistory(List<Long> userIds) {
    }
}
