/*
 * Runs HandshakeTask over check records saved through CheckRecord.saveRecord, whose value joins an
 * epoch-millisecond time and a serial with #. The first test switches the cached tenant_type
 * between true and false and checks which records remain. The second test checks how a stop record
 * is handled when its serial has a newer record.
 */
package kd.bos.license.handshake.task;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import kd.bos.cache.ThreadCache;
import kd.bos.host.HostTestSupport;
import kd.bos.license.service.cache.LicenseCacheMrg;

/**
 * No licence can be decrypted here (no snapshot, no key), so the task has no licence to report and
 * sends nothing: a due retry record is consumed, a tampered one is ignored, a public tenant skips.
 */
class HandshakeTaskTest extends HostTestSupport {
    private static final String TASK = "kd.bos.license.handshake.task.HandshakeTask";

    @Test
    void consumesDueRecordsWithoutLicencesIgnoresTamperedOnesAndSkipsPublicTenants() throws Exception {
        LicenseCacheMrg.clearAllCache();
        ThreadCache.clear();
        sql("delete from T_Lic_CheckRecord", "delete from T_Lic_HandshakeRecord", "delete from t_lic_snapshot");
        // One day back in milliseconds makes both retry records due.
        long yesterday = System.currentTimeMillis() - 24 * 60 * 60 * 1000L;
        for (String sn : new String[] {"SN1", "SN2"}) {
            run("kd.bos.license.handshake.record.CheckRecord#saveRecord [\"HandshakeFailAndRetry\",\"" + yesterday + "#" + sn + "\"]");
        }
        // Breaks the stored signature of SN2's record only.
        sql("update T_Lic_CheckRecord set fsign = 'tampered' where fvalue like '%#SN2'");
        String records = "select fvalue from T_Lic_CheckRecord order by fvalue";

        // tenant_type true marks a public tenant, so the task leaves both records.
        run("kd.bos.license.service.cache.LicenseCacheMrg#putCache [\"tenant_type_t1\",\"tenant_type\",\"true\"]");
        run(TASK);
        assertEquals(2, query(records).size());

        // With tenant_type false the task processes the records.
        run("kd.bos.license.service.cache.LicenseCacheMrg#putCache [\"tenant_type_t1\",\"tenant_type\",\"false\"]");
        run(TASK);
        assertEquals("[{\"fvalue\":\"" + yesterday + "#SN2\"}]", kd.bos.host.Host.sql(records));
        assertEquals("[]", kd.bos.host.Host.sql("select fid from T_Lic_HandshakeRecord"));
        assertEquals("[]", kd.bos.host.Host.sql("select fid from t_lic_snapshot"));
    }

    @Test
    void leavesAStopRecordThatANewerRecordOfItsSerialReplaced() throws Exception {
        LicenseCacheMrg.clearAllCache();
        sql("delete from T_Lic_CheckRecord");
        run("kd.bos.license.service.cache.LicenseCacheMrg#putCache [\"tenant_type_t1\",\"tenant_type\",\"false\"]");
        String stop = "kd.bos.license.handshake.record.CheckRecord#saveRecord [\"HandshakeSuccessAndStop\",\"1700000000000#";
        run(stop + "SN6\"]");
        // The Next record for SN6 is 100000 ms newer than its stop record.
        run("kd.bos.license.handshake.record.CheckRecord#saveRecord [\"HandshakeSuccessAndNext\",\"1700000100000#SN6\"]");
        String records = "select fkey, fvalue from T_Lic_CheckRecord";

        run(TASK);
        // A stop is reported back and clears every record of its serial; SN6's stop was replaced.
        assertEquals("[{\"fkey\":\"HandshakeSuccessAndStop\",\"fvalue\":\"1700000000000#SN6\"}]",
            kd.bos.host.Host.sql(records));

        sql("delete from T_Lic_CheckRecord");
        run(stop + "SN7\"]");
        run(TASK);
        // SN7's stop has no newer record, so the run clears it.
        assertEquals("[]", kd.bos.host.Host.sql(records));
    }
}
