/*
 * Runs the business module's data upgrade services, an unaudit operation and the guarantee-use
 * save/submit validator on seeded data, printing what each returns. Each of b1 to b6 first clears
 * the store, then seeds orgs and bills with obj and save, or raw table rows with sql, so one run's
 * data does not reach the next. Table rows are printed through print, and operation outcomes
 * through printResult, which reloads bills to show their numbers and statuses.
 */
package kd.tmc.fbp.example;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import kd.bos.algo.Row;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.DataStore;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.parameter.AppParameterServiceHelper;
import kd.tmc.fbp.business.opservice.init.GuaranteeUseUpgradeService;
import kd.tmc.fbp.business.opservice.init.LetterCreditDataUpgradeService;
import kd.tmc.fbp.business.opservice.init.LetterCreditSuretyUpgradeService;
import kd.tmc.fbp.business.opservice.init.SuretyBillUpgradeService;
import kd.tmc.fbp.business.validate.guaranteeuse.GuaranteeUseSaveOrSubmitValidator;
import kd.tmc.fbp.common.constant.DBRouteConst;

/**
 * B1..B6: the business module's services and validators, called as the host calls them.
 */
public class BusinessJobs {

    /** B1: guarantee uses get the debtor org of their source bill. */
    public static void b1() {
        DataStore.clear();
        DynamicObject north = save(obj("bos_org", "number", "N01", "name", "North Co."));
        DynamicObject south = save(obj("bos_org", "number", "S01", "name", "South Co."));
        DynamicObject loan1 = save(obj("cfm_loancontractbill", "billno", "LC-001", "org", north));
        DynamicObject loan2 = save(obj("cfm_loancontractbill", "billno", "LC-002", "org", south));
        DynamicObject debt = save(obj("gm_debt_register", "billno", "DR-001", "org", north));
        // Both tables are created by hand with only the columns used here; fgdebtorg and
        // fgdebtorgtext start empty.
        sql("create table t_gm_guaranteeuse (fid bigint, fgsrcbilltype varchar(50), fgsrcbillid bigint, fgdebtorg bigint, fgdebtorgtext varchar(100))");
        sql("create table t_gm_debtregister (fid bigint, freguaranteetype varchar(20), fguaranteedorg bigint, fguaranteedorgtext varchar(100))");
        // There are four uses: a cfm loan contract, a source typed ifm_loancontractbill that
        // carries loan2's key, a debt register, and one with no source at all.
        sql("insert into t_gm_guaranteeuse (fid, fgsrcbilltype, fgsrcbillid) values (1, 'cfm_loancontractbill', ?)", loan1.getPkValue());
        sql("insert into t_gm_guaranteeuse (fid, fgsrcbilltype, fgsrcbillid) values (2, 'ifm_loancontractbill', ?)", loan2.getPkValue());
        sql("insert into t_gm_guaranteeuse (fid, fgsrcbilltype, fgsrcbillid) values (3, 'gm_debt_register', ?)", debt.getPkValue());
        sql("insert into t_gm_guaranteeuse (fid, fgsrcbilltype, fgsrcbillid) values (4, null, null)");
        // The debt register row is keyed by the register's pk and names guaranteed org 9001 with
        // its text, under guarantee type other.
        sql("insert into t_gm_debtregister values (?, 'other', 9001, 'Guaranteed Party Ltd.')", debt.getPkValue());
        System.out.println("result: " + new GuaranteeUseUpgradeService().syncData());
        // Printed in fid order so each use's debtor org can be matched to its source row.
        print("select * from t_gm_guaranteeuse order by fid", "fid", "fgsrcbilltype", "fgdebtorg", "fgdebtorgtext");
    }

    /** B2: closed / repealed letters of credit get their close card / repeal date. */
    public static void b2() {
        DataStore.clear();
        sql("create table t_lc_lettercredit (fid bigint, fbillstatus varchar(1), fcreditstatus varchar(20), fmodifytime timestamp)");
        sql("create table t_lc_lettercredit_e (fid bigint, fclosecarddate timestamp, frepealdate timestamp)");
        // Letters 1 and 3 are closed and 2 is repealed. Rows 1 and 2 of the extension table get no
        // dates, while letter 3's row already holds a close card date earlier than its modify
        // time.
        sql("insert into t_lc_lettercredit values (1, 'C', 'done_close', ?)", Timestamp.valueOf("2024-03-01 10:00:00"));
        sql("insert into t_lc_lettercredit values (2, 'C', 'done_repeal', ?)", Timestamp.valueOf("2024-04-02 11:00:00"));
        sql("insert into t_lc_lettercredit values (3, 'C', 'done_close', ?)", Timestamp.valueOf("2024-05-03 12:00:00"));
        sql("insert into t_lc_lettercredit_e (fid) values (1)");
        sql("insert into t_lc_lettercredit_e (fid) values (2)");
        sql("insert into t_lc_lettercredit_e (fid, fclosecarddate) values (3, ?)", Timestamp.valueOf("2024-01-15 00:00:00"));
        System.out.println("result: " + new LetterCreditDataUpgradeService().syncData());
        // Joins the main and extension tables on fid to show both dates beside the status.
        print("select lc.fid, fcreditstatus, fmodifytime, fclosecarddate, frepealdate from t_lc_lettercredit lc, t_lc_lettercredit_e lce"
                + " where lc.fid = lce.fid order by lc.fid", "fid", "fcreditstatus", "fmodifytime", "fclosecarddate", "frepealdate");
    }

    /** B3: the lc app's surety upgrade, without and with the lc app's service. */
    public static void b3() {
        DataStore.clear();
        // The first run has no lc service registered. The second runs after UpgradeApp is
        // registered under tmc/lc and prints a line if its method is reached.
        System.out.println("lc app absent: " + new LetterCreditSuretyUpgradeService().syncData());
        DispatchServiceHelper.register("tmc", "lc", "LetterCreditSuretyUpgradeService", new UpgradeApp("lc"));
        System.out.println("lc app present: " + new LetterCreditSuretyUpgradeService().syncData());
    }

    /** B4: the fbd app's surety bill upgrade, without and with the fbd app's service. */
    public static void b4() {
        DataStore.clear();
        // Same two runs as b3, for the fbd app's service.
        System.out.println("fbd app absent: " + new SuretyBillUpgradeService().syncData());
        DispatchServiceHelper.register("tmc", "fbd", "SuretyBillUpgradeService", new UpgradeApp("fbd"));
        System.out.println("fbd app present: " + new SuretyBillUpgradeService().syncData());
    }

    /** B5: unaudit of two loan bills, one with downstream pay bills. */
    public static void b5() {
        DataStore.clear();
        DynamicObject lb1 = save(obj("cfm_loanbill", "billno", "LB-001", "billstatus", "C"));
        DynamicObject lb2 = save(obj("cfm_loanbill", "billno", "LB-002", "billstatus", "C"));
        // PAY-001 gets two entry rows sourced from lb1 before it is saved, so its link lives in
        // the entry, not the header.
        DynamicObject pay1 = obj("cas_paybill", "billno", "PAY-001", "billstatus", "C");
        pay1.getDynamicObjectCollection("entry").addNew().set("e_sourcebillid", lb1.getPkValue());
        pay1.getDynamicObjectCollection("entry").addNew().set("e_sourcebillid", lb1.getPkValue());
        save(pay1);
        // PAY-002 links lb1 through the header, and PAY-003 links lb2. The three pay bills are in
        // statuses C, A and G.
        save(obj("cas_paybill", "billno", "PAY-002", "billstatus", "A", "sourcebillid", lb1.getPkValue()));
        save(obj("cas_paybill", "billno", "PAY-003", "billstatus", "G", "sourcebillid", lb2.getPkValue()));
        // Both loans are unaudited in one call. printResult lists the failed bills with their
        // messages, then the passed ones with their reloaded status.
        printResult("unaudit LB-001, LB-002", "cfm_loanbill", OperationServiceHelper.executeOperate("unaudit", "cfm_loanbill",
                new Object[]{lb1.getPkValue(), lb2.getPkValue()}, OperateOption.create()));
    }

    /** B6: guarantee checks on submit of letters of credit, then the same bills in batch. */
    public static void b6() {
        DataStore.clear();
        DynamicObject org = save(obj("bos_org", "number", "N01", "name", "North Co."));
        DynamicObject cny = save(obj("bd_currency", "number", "CNY", "name", "人民币", "amtprecision", 2));
        // Turns on the gm parameter isrelatedebt for this org before any bill is checked.
        AppParameterServiceHelper.setParameter("gm", (Long) org.getPkValue(), "isrelatedebt", true);
        DynamicObject variety = save(obj("gm_guaranteevarieties", "number", "GV01", "name", "保证", "creditguarantee", false));
        // A single audited ensure contract of 5000 in CNY, used by every row that has a contract.
        DynamicObject ensure = save(obj("gm_guaranteecontract", "billno", "GC-ENS", "guaranteeno", "GNO-ENS", "billstatus", "C",
                "guaranteeway", "ensure", "amount", new BigDecimal("5000.00"), "currency", cny, "guarantee", variety));
        // Every letter is 1000, and each differs from LC-OK in one point: the guarantee string
        // (LC-WAY, LC-NONE), a zero ratio, three identical rows of 300 at 30, a row without a
        // contract, or amount and ratio written without decimals (LC-INT).
        DynamicObject[] bills = {
                lc("LC-OK", org, ",2,", ensure, "500.00", "50"),
                lc("LC-WAY", org, ",4,", ensure, "500.00", "50"),
                lc("LC-RATIO", org, ",2,", ensure, "500.00", "0"),
                lc("LC-DUP", org, ",2,", ensure, "300.00", "30", ensure, "300.00", "30", ensure, "300.00", "30"),
                lc("LC-NONE", org, ",7,2,", ensure, "500.00", "50"),
                lc("LC-NOGC", org, ",2,", null, "500.00", "50"),
                lc("LC-INT", org, ",2,", ensure, "250", "25")};
        OperateOption option = OperateOption.create();
        // Keys come from the saved bills, so submit loads the bills back from the store.
        Object[] pks = Arrays.stream(bills).map(DynamicObject::getPkValue).toArray();
        printResult("submit", "lc_lettercredit", OperationServiceHelper.executeOperate("submit", "lc_lettercredit", pks, option));
        System.out.println("batch validate(bills, false):");
        // The same in-memory bills go straight to the validator with false, bypassing the
        // operation.
        validateInBatch(bills);
        // A product flagged isloancommit, used only by the second loan contract; the first has
        // none.
        DynamicObject occupying = save(obj("cfm_productfactory", "number", "PF01", "name", "合同占用贷款", "isloancommit", true));
        System.out.println("sync-draw loan contracts of 2000 drawing 1000, 250 at 25%, validate(bills, false):");
        validateInBatch(loan("LCB-SYNC", org, null, ensure, "250", "25"), loan("LCB-OCCUPY", org, occupying, ensure, "250", "25"));
    }

    // Prints each bill's message from the validator's batch check.
    private static void validateInBatch(DynamicObject... bills) {
        // Messages are keyed by bill pk as Long, so the cast below needs Long pks. A bill without
        // an entry prints (no message).
        Map<Long, String> messages = new GuaranteeUseSaveOrSubmitValidator().validate(bills, false);
        for (DynamicObject bill : bills) {
            System.out.println("  " + bill.getString("billno") + ": " + messages.getOrDefault((Long) bill.getPkValue(), "(no message)"));
        }
    }

    // A letter of credit of 1000 with entry rows (contract, amount, ratio)...
    private static DynamicObject lc(String billno, DynamicObject org, String guarantee, Object... rows) {
        return guaranteed(obj("lc_lettercredit", "billno", billno, "billstatus", "A", "org", org,
                "amount", new BigDecimal("1000"), "guarantee", guarantee), rows);
    }

    // A sync-draw loan contract of 2000 drawing 1000, on a product, with one row (contract, amount, ratio).
    private static DynamicObject loan(String billno, DynamicObject org, DynamicObject product, Object... row) {
        return guaranteed(obj("cfm_loancontractbill", "billno", billno, "billstatus", "A", "org", org, "amount", new BigDecimal("2000"),
                "issyncdraw", true, "syncdrawamount", new BigDecimal("1000"), "productfactory", product, "guarantee", ",2,"), row);
    }

    /**
     * Reads rows three values at a time: contract, amount text and ratio text; a length not
     * divisible by 3 throws. Amount and ratio keep the scale of their text, so 500.00 has scale 2
     * and 250 has scale 0. Each row gets exchange rate 1 and gstatus A, and the bill is saved with
     * its rows.
     */
    private static DynamicObject guaranteed(DynamicObject bill, Object... rows) {
        for (int i = 0; i < rows.length; i += 3) {
            DynamicObject row = bill.getDynamicObjectCollection("entry_gcontract").addNew();
            row.set("gcontract", rows[i]);
            row.set("gamount", new BigDecimal((String) rows[i + 1]));
            row.set("gratio", new BigDecimal((String) rows[i + 2]));
            row.set("gexchrate", BigDecimal.ONE);
            row.set("gstatus", "A");
        }
        return save(bill);
    }

    /** The other app's upgrade service as that app registers it. */
    public static class UpgradeApp {
        /**
         * Printed to tell the lc and fbd registrations apart.
         */
        private final String app;

        public UpgradeApp(String app) {
            this.app = app;
        }

        /**
         * Prints that it was reached and returns ok whatever the four arguments are.
         */
        public String beforeExecuteSqlWithResult(String a, String b, String c, String d) {
            System.out.println("  (" + app + " app: beforeExecuteSqlWithResult called)");
            return "ok";
        }
    }

    /**
     * Builds an unsaved object from key/value pairs; the array length must be even.
     */
    static DynamicObject obj(String entity, Object... values) {
        DynamicObject obj = BusinessDataServiceHelper.newDynamicObject(entity);
        for (int i = 0; i < values.length; i += 2) {
            obj.set((String) values[i], values[i + 1]);
        }
        return obj;
    }

    /**
     * Saves one object and returns the same instance, whose pk can then be read.
     */
    static DynamicObject save(DynamicObject obj) {
        SaveServiceHelper.save(new DynamicObject[]{obj});
        return obj;
    }

    /**
     * Runs on the TMC route with positional ? parameters.
     */
    private static void sql(String sql, Object... params) {
        DB.execute(DBRouteConst.TMC, sql, params);
    }

    // Prints each row as column=value.
    private static void print(String sql, String... columns) {
        // Each line starts with two spaces, one from the builder and one before the first column.
        // A null value prints as null.
        for (Row row : DB.queryDataSet("example", DBRouteConst.TMC, sql)) {
            StringBuilder sb = new StringBuilder(" ");
            for (String col : columns) {
                sb.append(' ').append(col).append('=').append(row.getString(col));
            }
            System.out.println(sb);
        }
    }

    /**
     * Errors and successes come back as pks, so each bill is loaded again; the status printed is
     * the one left after the operation.
     */
    private static void printResult(String action, String entity, OperationResult result) {
        System.out.println(action + ": success=" + result.isSuccess());
        for (Map.Entry<Object, List<String>> e : result.getErrors().entrySet()) {
            System.out.println("  " + BusinessDataServiceHelper.loadSingle(e.getKey(), entity).getString("billno") + ": " + e.getValue());
        }
        for (Object pk : result.getSuccessPkIds()) {
            DynamicObject bill = BusinessDataServiceHelper.loadSingle(pk, entity);
            System.out.println("  " + bill.getString("billno") + ": passed, billstatus=" + bill.getString("billstatus"));
        }
    }
}
