/*
 * Tests four data upgrade services against the tmc database route, checking their success counts,
 * result messages and the rows they write. Each test seeds tables with SQL, runs syncData and
 * reads rows back as space-joined strings. For the two services that call another app, the test
 * class registers itself as that app's service; its beforeExecuteSqlWithResult records each call,
 * or throws once the calls list holds "fail".
 */
package kd.tmc.fbp.business.opservice.init;

import static kd.tmc.fbp.business.Seed.obj;
import static kd.tmc.fbp.business.Seed.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.orm.DataStore;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.tmc.fbp.common.constant.DBRouteConst;
import kd.tmc.fbp.common.init.SyncDataResult;

class UpgradeServicesTest {

    /**
     * Shared between the tests and the registered service method: a test adds "fail" to make the
     * next call throw, and successful calls append a marker.
     */
    private final List<String> calls = new ArrayList<>();

    @BeforeEach
    void reset() {
        // Clears stored entity data before each test so objects seeded by one test do not leak
        // into the next.
        DataStore.clear();
    }

    @Test
    void b1WritesEachSourceBillsDebtorOrgAndCountsTheRowsWritten() {
        DynamicObject north = save(obj("bos_org", "name", "North Co."));
        DynamicObject loan = save(obj("cfm_loancontractbill", "billno", "LC-1", "org", north));
        DynamicObject debt = save(obj("gm_debt_register", "billno", "DR-1", "org", north));
        sql("create table t_gm_guaranteeuse (fid bigint, fgsrcbilltype varchar(50), fgsrcbillid bigint, fgdebtorg bigint, fgdebtorgtext varchar(100))");
        sql("create table t_gm_debtregister (fid bigint, freguaranteetype varchar(20), fguaranteedorg bigint, fguaranteedorgtext varchar(100))");
        // Row 1 has type ifm_loancontractbill, yet the expected output gives it the org of the cfm
        // loan contract saved above.
        sql("insert into t_gm_guaranteeuse (fid, fgsrcbilltype, fgsrcbillid) values (1, 'ifm_loancontractbill', ?)", loan.getPkValue());
        sql("insert into t_gm_guaranteeuse (fid, fgsrcbilltype, fgsrcbillid) values (2, 'gm_debt_register', ?)", debt.getPkValue());
        // Row 3 has no source at all and row 4 points at id 999, which does not exist, so both
        // stay null and are not counted.
        sql("insert into t_gm_guaranteeuse (fid, fgsrcbilltype, fgsrcbillid) values (3, null, null)");
        sql("insert into t_gm_guaranteeuse (fid, fgsrcbilltype, fgsrcbillid) values (4, 'cfm_loancontractbill', 999)");
        // For a debt register, the expected row takes the guaranteed org and its text from
        // t_gm_debtregister, not the bill's own org.
        sql("insert into t_gm_debtregister values (?, 'x', 9001, 'Guaranteed Ltd.')", debt.getPkValue());

        SyncDataResult result = new GuaranteeUseUpgradeService().syncData();

        // Rows 1 and 2 were written, and a null result means no failure message.
        assertEquals(2, result.getSuccessCount());
        assertNull(result.getResult());
        assertEquals("[1 " + north.getPkValue() + " North Co., 2 9001 Guaranteed Ltd., 3 null null, 4 null null]",
                rows("select fid, fgdebtorg, fgdebtorgtext from t_gm_guaranteeuse order by fid", "fid", "fgdebtorg", "fgdebtorgtext"));
    }

    @Test
    void b2FillsMissingCloseAndRepealDatesFromTheModifyTime() {
        sql("create table t_lc_lettercredit (fid bigint, fbillstatus varchar(1), fcreditstatus varchar(20), fmodifytime timestamp)");
        sql("create table t_lc_lettercredit_e (fid bigint, fclosecarddate timestamp, frepealdate timestamp)");
        // The letter credits cover a closed row, a repealed row, a closed row that already has a
        // date, and a closed row that is not audited.
        sql("insert into t_lc_lettercredit values (1, 'C', 'done_close', ?)", Timestamp.valueOf("2024-03-01 10:00:00"));
        sql("insert into t_lc_lettercredit values (2, 'C', 'done_repeal', ?)", Timestamp.valueOf("2024-04-02 11:00:00"));
        sql("insert into t_lc_lettercredit values (3, 'C', 'done_close', ?)", Timestamp.valueOf("2024-05-03 12:00:00"));
        sql("insert into t_lc_lettercredit values (4, 'B', 'done_close', ?)", Timestamp.valueOf("2024-06-04 13:00:00"));
        sql("insert into t_lc_lettercredit_e (fid) values (1), (2), (4)");
        // Letter credit 3 already has a close date, and the expected rows show it is kept rather
        // than overwritten.
        sql("insert into t_lc_lettercredit_e (fid, fclosecarddate) values (3, ?)", Timestamp.valueOf("2024-01-15 00:00:00"));

        // The count is 1 even though both row 1's close date and row 2's repeal date are filled,
        // so here the count is not the number of rows changed.
        assertEquals(1, new LetterCreditDataUpgradeService().syncData().getSuccessCount());
        // done_close rows take the modify time as their close date and done_repeal rows take it as
        // their repeal date; row 4, with status B, stays empty.
        assertEquals("[1 2024-03-01 10:00:00.0 null, 2 null 2024-04-02 11:00:00.0, 3 2024-01-15 00:00:00.0 null, 4 null null]",
                rows("select * from t_lc_lettercredit_e order by fid", "fid", "fclosecarddate", "frepealdate"));
    }

    @Test
    void b3CallsTheLcAppsUpgradeOrReportsWhyItCannot() {
        SyncDataResult absent = new LetterCreditSuretyUpgradeService().syncData();
        // With nothing registered, the result names the service, app lc and cloud tmc as
        // unavailable, and the count is 0.
        assertEquals("0 Service LetterCreditSuretyUpgradeService of app lc in cloud tmc is not available.", absent.getSuccessCount() + " " + absent.getResult());

        // The expected "4 args" marker means the service passed four arguments that concatenate to
        // an empty string.
        DispatchServiceHelper.register("tmc", "lc", "LetterCreditSuretyUpgradeService", this);
        SyncDataResult present = new LetterCreditSuretyUpgradeService().syncData();
        assertEquals("1 null [4 args]", present.getSuccessCount() + " " + present.getResult() + " " + calls);
    }

    @Test
    void b4CallsTheFbdAppsUpgradeAndReportsItsFailure() {
        // An unregistered fbd service gives a count of 0.
        assertEquals(0, new SuretyBillUpgradeService().syncData().getSuccessCount());

        DispatchServiceHelper.register("tmc", "fbd", "SuretyBillUpgradeService", this);
        // After "fail" is added, the registered method throws, and the exception message becomes
        // the result while the count stays 0.
        calls.add("fail");
        SyncDataResult failed = new SuretyBillUpgradeService().syncData();
        assertEquals("0 upgrade failed", failed.getSuccessCount() + " " + failed.getResult());
    }

    // The other app's upgrade service
    public void beforeExecuteSqlWithResult(String a, String b, String c, String d) {
        if (calls.contains("fail")) {
            throw new IllegalStateException("upgrade failed");
        }
        // A null argument concatenates as "null", so it records "?" rather than "4 args".
        calls.add((a + b + c + d).isEmpty() ? "4 args" : "?");
    }

    private static void sql(String sql, Object... params) {
        // All SQL runs on the tmc route, the same route the upgrade services are checked against.
        DB.execute(DBRouteConst.TMC, sql, params);
    }

    private static String rows(String sql, String... columns) {
        List<String> rows = new ArrayList<>();
        for (Row row : DB.queryDataSet("test", DBRouteConst.TMC, sql)) {
            List<String> values = new ArrayList<>();
            for (String c : columns) {
                // Each column is read as a string, so a null prints as "null" and timestamps keep
                // their trailing .0 fraction.
                values.add(row.getString(c));
            }
            rows.add(String.join(" ", values));
        }
        return rows.toString();
    }
}
