/*
 * Checks saveBlackListByFeatures. For the given feature numbers it writes each entry marked
 * fisblack '1' from their app, cloud and entity lists into t_meta_grayblacklist. It throws for an
 * empty list.
 */
package kd.bos.license.gray;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.lang.reflect.InvocationTargetException;

import org.junit.jupiter.api.Test;

import kd.bos.host.Host;
import kd.bos.host.HostTestSupport;

class UpdateGrayBlackListTest extends HostTestSupport {
    /**
     * The arguments follow as a JSON list that holds the list of feature numbers.
     */
    private static final String SAVE = "kd.bos.license.gray.UpdateGrayBlackList#saveBlackListByFeatures ";

    @Test
    void savesTheBlackEntriesOfTheGivenFeaturesAndRefusesAnEmptyList() throws Exception {
        // F1 has black app app9; F2 has black cloud cloud1, black entity ent1 under app1, and app
        // app1 with fisblack '0'.
        sql("delete from t_meta_grayblacklist", "delete from t_lic_grayfeature", "delete from t_lic_grayfeaturescheme",
                "delete from t_lic_grayfeatschecld", "delete from t_lic_grayfeatscheapp", "delete from t_lic_grayfeatscheobj",
                "insert into t_lic_grayfeaturescheme (fid, fnumber) values (1, 'F1')",
                "insert into t_lic_grayfeaturescheme (fid, fnumber) values (2, 'F2')",
                "insert into t_lic_grayfeatscheapp (fentryid, fid, fappid, fappnum, fproduct, fisblack) values (11, 1, 'A9', 'app9', 1, '1')",
                "insert into t_lic_grayfeatschecld (fentryid, fid, fcloudid, fcloudnum, fproduct, fisblack) values (21, 2, 'C1', 'cloud1', 1, '1')",
                "insert into t_lic_grayfeatscheapp (fentryid, fid, fappid, fappnum, fproduct, fisblack) values (22, 2, 'A1', 'app1', 1, '0')",
                "insert into t_lic_grayfeatscheobj (fentryid, fid, fappid, fappnum, fentityid, fentitynum, fproduct, fisblack)"
                        + " values (23, 2, 'A1', 'app1', 'E1', 'ent1', 1, '1')");

        run(SAVE + "[[\"F1\", \"F2\"]]");
        // Rows are ordered by type. app1 is absent because it is not black, and only the entity
        // keeps its app number.
        assertEquals("[{\"ftype\":\"app\",\"fnumber\":\"app9\",\"fappnumber\":null},{\"ftype\":\"cloud\",\"fnumber\":\"cloud1\",\"fappnumber\":null},"
                + "{\"ftype\":\"entity\",\"fnumber\":\"ent1\",\"fappnumber\":\"app1\"}]",
                Host.sql("select ftype, fnumber, fappnumber from t_meta_grayblacklist order by ftype"));
        // run wraps the thrown exception, and its cause holds the empty-feature message.
        assertEquals("特性编码为空。", assertThrows(InvocationTargetException.class, () -> run(SAVE + "[[]]")).getCause().getMessage());
    }
}
