/*
 * Expiry reminders after a licence change.
 */
package kd.bos.license.util;

import kd.bos.license.handshake.record.CheckRecord;

public class LicenseExpireUtil {

    private LicenseExpireUtil() {
    }

    /**
     * Forgets that the thirty-day expiry reminder was shown, so that reminders follow the dates
     * of the licence just applied.
     */
    public static void updateExpireNoticeStatus() {
        CheckRecord.removeRecord("HasNoticeInThirtyDays");
    }
}
