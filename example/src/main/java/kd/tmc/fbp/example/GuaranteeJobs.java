/*
 * Runs the guarantee-contract entry of loan contracts, credit limits, loan applications and change
 * applications the way a user would, and prints what each step yields. Every public job starts
 * with seed(), either directly or through chosen() or syndicated(). seed() wipes the store and
 * rebuilds orgs, currencies, rates, varieties and guarantee contracts into the shared static
 * fields. loanBill() and syndicated() save bills together with gm_guaranteeuse records tied to
 * them through gsrcbillid, then reopen them by primary key. chosen() builds an unsaved bill row by
 * row instead. rows() prints every entry row so the effect of each edit can be compared.
 */
package kd.tmc.fbp.example;

import static kd.tmc.fbp.example.BusinessJobs.obj;
import static kd.tmc.fbp.example.BusinessJobs.save;

import java.math.BigDecimal;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.field.BasedataEdit;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.DataStore;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.tmc.fbp.common.util.DateUtils;

/**
 * F7: guarantee information on a loan contract (cfm_loancontractbill), a credit limit, a loan application (number
 * ways) and a contract change application (cfm_contract_apply), each with GuaranteeUseBizEntryPlugin, as a user works in them.
 */
public class GuaranteeJobs {
    /**
     * Reassigned on every seed(), so they always point at records of the current store; they are
     * null until the first seed() of a run.
     */
    static DynamicObject north, south, cny, usd, gcA, gcB, gcC, gcCredit;

    /** F7-picker: the contract picker without debtor, without way, then with both; then on a credit limit. */
    public static void picker() {
        seed();
        FormView v = open("cfm_loancontractbill", null);
        BasedataEdit f7 = v.getControl("gcontract");
        // pick(0) asks the contract picker what it offers for row 0 while org (the debtor) is
        // still empty.
        System.out.println("debtor empty: offered=" + f7.pick(0) + " " + v.getNotifications());
        v.getModel().setValue("org", north);
        // Notifications pile up on the view, so the message from this second pick is read at index
        // 1.
        System.out.println("way empty: offered=" + f7.pick(0) + " " + v.getNotifications().get(1));
        // Multi-select ways are stored as a comma-wrapped string; ",2,4," selects ways 2 and 4.
        v.getModel().setValue("guarantee", ",2,4,");
        System.out.println("North Co., ways ,2,4,: offered=" + billnos(f7.pick(0)));
        // A fresh credit-limit form with no debtor set, so only the way ",ensure," can narrow what
        // its picker offers.
        FormView limit = open("cfm_creditlimit", null);
        // Of the seeded contracts, GC-A, GC-C, GC-SAVED, GC-SOUTH and GC-CREDIT have way "ensure",
        // so the printout shows which of these pass the picker's other rules.
        limit.getModel().setValue("guaranteeway", ",ensure,");
        System.out.println("credit limit, no debtor, way ,ensure,: offered=" + billnos(((BasedataEdit) limit.getControl("gcontract")).pick(0)));
    }

    /** F7-choose: two contracts chosen; the second row gets what the first leaves. */
    public static void choose() {
        rows(chosen());
    }

    /** F7-recalc: amount, ratio, business currency, business amount and debtor edits. */
    public static void recalc() {
        FormView v = chosen();
        IDataModel m = v.getModel();
        // The third argument is the 0-based row index, so 1 is the second row (GC-B).
        m.setValue("gamount", new BigDecimal("500"), 1);
        System.out.println("row 2 amount -> 500: " + v.getNotifications());
        rows(v);
        m.setValue("gratio", new BigDecimal("50"), 0);
        System.out.println("row 1 ratio -> 50 (ratios total 100, row 2 takes the rest):");
        rows(v);
        // Switching the business currency to USD brings the seeded rates into play: 0.14 for CNY
        // to USD and 7.1 for USD to CNY.
        m.setValue("currency", usd);
        System.out.println("business currency -> USD:");
        rows(v);
        m.setValue("amount", new BigDecimal("999.99"));
        System.out.println("business amount -> 999.99 (row 2 takes the rest):");
        rows(v);
        // Only the row count is printed, which shows whether the rows survive a change of debtor.
        m.setValue("org", south);
        System.out.println("debtor -> South Co.: rows=" + m.getEntryRowCount("entry_gcontract"));
        // syndicated() seeds again and clears the store, so the view from chosen() is dropped and
        // v now shows LC-SL.
        v = syndicated();
        v.getModel().setValue("gratio", new BigDecimal("30"), 0);
        System.out.println("syndicated on CL-1 (share 1000, credit ratio 80) and CL-2 (500), GC-CREDIT split 60/40 on both,"
                + " GC-C on CL-1; GC-CREDIT ratio -> 30 (GC-C takes 800 - 270):");
        rows(v);
    }

    /** F7-ways: "all" chosen in the guarantee way of a number-way form. */
    public static void ways() {
        seed();
        FormView v = open("cfm_loan_apply", null);
        // The way is set twice in a row, so the second value is applied as an edit on top of
        // ",2,".
        v.getModel().setValue("guarantee", ",2,");
        v.getModel().setValue("guarantee", ",1,2,");
        System.out.println("ways ,2, -> ,1,2, gives " + v.getModel().getValue("guarantee"));
        v.getModel().setValue("guarantee", ",1,");
        System.out.println("then ,1, (all kept) stays " + v.getModel().getValue("guarantee"));
    }

    /** F7-reopen: a saved loan contract shows its stored guarantee uses. */
    public static void reopen() {
        seed();
        // The saved LC-001 is opened by primary key, so the form loads the two uses that
        // loanBill() stored for it.
        FormView v = open("cfm_loancontractbill", loanBill().getPkValue());
        rows(v);
        // getDataChanged shows whether merely loading the stored uses marked the model as edited.
        System.out.println("statuses: " + v.getModel().getEntryEntity("entry_gcontract").stream()
                .map(r -> r.getString("gstatus")).collect(Collectors.toList()) + ", data changed: " + v.getModel().getDataChanged());
        // postBack plays a client-side edit of row index 1; its result for the later ratio clear
        // on row 0 is printed next to the notifications.
        v.postBack("gcomment", "settled", 1);
        System.out.println("row 2 comment edited, then row 1 ratio cleared: " + v.postBack("gratio", null, 0) + " "
                + v.getNotifications() + ", row 1 ratio " + v.getModel().getValue("gratio", 0));
    }

    /** F7-submit: an amount above the contract's available duty asks first; addguaentry needs its fields. */
    public static void submit() {
        seed();
        // LC-001 uses 600 of GC-A. The 4500 held elsewhere leaves 5000 - 4500 = 500 on GC-A, below
        // that 600.
        DynamicObject bill = loanBill();
        // another bill's audited use holds 4500.00 of GC-A's 5000.00
        save(obj("gm_guaranteeuse", "gcontract", gcA, "gdebtbalance", new BigDecimal("4500"), "gexchrate", BigDecimal.ONE, "billstatus", "C", "gsrcbillid", 1L));
        FormView v = open("cfm_loancontractbill", bill.getPkValue());
        // The option is passed in so the variables the save operation sets on it can be printed.
        OperateOption saveOption = OperateOption.create();
        v.invokeOperation("save", saveOption);
        System.out.println("save: variables " + saveOption.getVariables());
        System.out.println("submit: result=" + v.invokeOperation("submit") + ", confirm: " + v.getConfirms());
        // Answering the pending confirm resumes submit, and billstatus is reloaded from the store
        // to see if it went through.
        v.answerConfirm(MessageBoxResult.Yes);
        System.out.println("answered Yes: billstatus=" + BusinessDataServiceHelper.loadSingle(bill.getPkValue(), "cfm_loancontractbill").getString("billstatus"));
        // A new bill with currency and way set but no amount and no entry rows, to see what
        // addguaentry reports.
        FormView n = open("cfm_loancontractbill", null);
        n.getModel().setValue("currency", cny);
        n.getModel().setValue("guarantee", ",2,");
        System.out.println("addguaentry without amount: result=" + n.invokeOperation("addguaentry") + " " + n.getNotifications());
    }

    /** F7-original: contracts the source loan contract already uses, on its change application. */
    public static void original() {
        seed();
        // Kept in memory until all its rows are built: GC-A and GC-C at 500 each, 50%, status A.
        // LC-001's own stored uses are GC-A and GC-B, so GC-C is new on this application.
        DynamicObject apply = obj("cfm_contract_apply", "loancontractbill", loanBill(), "org", north, "currency", cny, "amount", new BigDecimal("1000"));
        for (DynamicObject gc : new DynamicObject[]{gcA, gcC}) {
            DynamicObject row = apply.getDynamicObjectCollection("entry_gcontract").addNew();
            row.set("gcontract", gc);
            row.set("gamount", new BigDecimal("500"));
            row.set("gratio", new BigDecimal("50"));
            row.set("gstatus", "A");
        }
        FormView v = open("cfm_contract_apply", save(apply).getPkValue());
        // Notifications accumulate on this view, so later steps read their own message at indexes
        // 1 and 2.
        System.out.println("delete row 1 (GC-A): " + v.deleteEntryRows("entry_gcontract", 0) + " " + v.getNotifications());
        v.getModel().setValue("gcontract", gcB, 0);
        System.out.println("row 1 GC-A -> GC-B: " + v.getNotifications().get(1) + ", row 1 holds "
                + ((DynamicObject) v.getModel().getValue("gcontract", 0)).getString("billno"));
        System.out.println("row 2 (new GC-C) status -> C: " + v.postBack("gstatus", "C", 1) + " " + v.getNotifications().get(2));
        System.out.println("row 1 (GC-A) status -> C: " + v.postBack("gstatus", "C", 0) + ", ratio "
                + v.getModel().getValue("gratio", 0) + ", amount " + v.getModel().getValue("gamount", 0));
        System.out.println("delete row 2 (GC-C): " + v.deleteEntryRows("entry_gcontract", 1));
    }

    // A new loan contract of North Co. for 1000.00 CNY, ways ,2,4,: GC-A chosen, cut to 600, then GC-B.
    static FormView chosen() {
        seed();
        FormView v = open("cfm_loancontractbill", null);
        IDataModel m = v.getModel();
        m.setValue("org", north);
        m.setValue("currency", cny);
        m.setValue("amount", new BigDecimal("1000"));
        m.setValue("guarantee", ",2,4,");
        m.createNewEntryRow("entry_gcontract");
        m.setValue("gcontract", gcA, 0);
        // 600 of the 1000 business amount goes on row 0, so 400 remains for row 1.
        m.setValue("gamount", new BigDecimal("600"), 0);
        m.createNewEntryRow("entry_gcontract");
        // The picker for row 1 is read while row 0 already holds GC-A.
        System.out.println("row 2 picker offers " + billnos(((BasedataEdit) v.getControl("gcontract")).pick(1)));
        m.setValue("gcontract", gcB, 1);
        return v;
    }

    // LC-SL, a syndicated loan contract of 1500 on CL-1 (share 1000, credit ratio 80) and CL-2 (500), reopened:
    // the credit guarantee GC-CREDIT used on both limits (ratios 60/40) and GC-C on CL-1 (73%).
    static FormView syndicated() {
        seed();
        // Both limits are saved, but only CL-1 gets a cfm_credituse record with creditratio 80.
        DynamicObject cl1 = save(obj("cfm_creditlimit", "billno", "CL-1")), cl2 = save(obj("cfm_creditlimit", "billno", "CL-2"));
        save(obj("cfm_credituse", "sourcebillid", cl1.getPkValue(), "sourcetype", "cfm_creditlimit", "creditratio", new BigDecimal("80")));
        DynamicObject bill = obj("cfm_loancontractbill", "billno", "LC-SL", "billstatus", "A", "org", north, "currency", cny,
                "amount", new BigDecimal("1500"), "guarantee", ",2,4,", "loantype", "sl");
        long bank = 1;
        for (DynamicObject limit : new DynamicObject[]{cl1, cl2}) {
            DynamicObject share = bill.getDynamicObjectCollection("banksyndicate_entry").addNew();
            // Post-increment gives the two syndicate rows bank ids 1 and 2.
            share.set("e_bank_id", bank++);
            share.set("e_creditlimit", limit);
            // The two shares, 1000 and 500, sum to the bill amount of 1500.
            share.set("e_shareamount", new BigDecimal(limit == cl1 ? "1000" : "500"));
        }
        save(bill);
        // use() takes gsrcbillid from the object passed in, so these three uses are tied to the
        // limits' primary keys rather than to LC-SL.
        use(cl1, gcCredit, "600", "60", "1", "600");
        use(cl2, gcCredit, "200", "40", "1", "200");
        use(cl1, gcC, "730", "73", "1", "730");
        // LC-SL's own uses: ratios 27 and 73 add up to 100, and 405 is 27% of 1500.
        use(bill, gcCredit, "405", "27", "1", "405");
        use(bill, gcC, "730", "73", "1", "730");
        return open("cfm_loancontractbill", bill.getPkValue());
    }

    // The other apps' data: orgs, currencies, two rates, varieties and guarantee contracts.
    static void seed() {
        // Clears every stored record, so objects and views from an earlier seed() no longer match
        // the store.
        DataStore.clear();
        north = save(obj("bos_org", "number", "N01", "name", "North Co."));
        south = save(obj("bos_org", "number", "S01", "name", "South Co."));
        cny = save(obj("bd_currency", "number", "CNY", "name", "人民币", "amtprecision", 2));
        usd = save(obj("bd_currency", "number", "USD", "name", "美元", "amtprecision", 2));
        // One rate per direction, both effective from the same date.
        rate(cny, usd, "0.14");
        rate(usd, cny, "7.1");
        // The two varieties differ only in creditguarantee; GC-CREDIT is the only contract built
        // on the credit one.
        DynamicObject ens = save(obj("gm_guaranteevarieties", "number", "GV01", "name", "保证", "creditguarantee", false));
        DynamicObject crd = save(obj("gm_guaranteevarieties", "number", "GV02", "name", "信用担保", "creditguarantee", true));
        // Each contract differs from GC-A in a single attribute: GC-B is mortgage in USD, GC-SAVED
        // has status A, GC-SOUTH guarantees South Co., GC-PLEDGE is pledge and GC-CREDIT uses the
        // credit variety.
        gcA = gc("GC-A", "C", "ensure", "5000", cny, ens, north);
        gcB = gc("GC-B", "C", "mortgage", "2000", usd, ens, north);
        gcC = gc("GC-C", "C", "ensure", "3000", cny, ens, north);
        gc("GC-SAVED", "A", "ensure", "5000", cny, ens, north);
        gc("GC-SOUTH", "C", "ensure", "5000", cny, ens, south);
        gc("GC-PLEDGE", "C", "pledge", "5000", cny, ens, north);
        gcCredit = gc("GC-CREDIT", "C", "ensure", "5000", cny, crd, north);
    }

    // LC-001 (North Co., 1000.00 CNY) saved, with its stored uses: GC-A 600.00 (60%) and GC-B 400.00 (40%, settled).
    static DynamicObject loanBill() {
        // Does not seed; it reads north and cny, so a caller must run seed() first.
        DynamicObject bill = save(obj("cfm_loancontractbill", "billno", "LC-001", "billstatus", "A", "org", north, "currency", cny,
                "amount", new BigDecimal("1000"), "guarantee", ",2,4,"));
        use(bill, gcA, "600", "60", "1", "600");
        // GC-B is in USD, so the use carries rate 0.14 and a zero debt balance.
        use(bill, gcB, "400", "40", "0.14", "0");
        return bill;
    }

    private static void use(DynamicObject bill, DynamicObject gc, String amount, String ratio, String rate, String balance) {
        // Every use is saved with billstatus A, source type cfm_loancontractbill and source
        // business amount 1000 for each call. The amounts come in as strings so each BigDecimal
        // keeps the scale it is written with.
        save(obj("gm_guaranteeuse", "billstatus", "A", "gcontract", gc, "gamount", new BigDecimal(amount), "gratio", new BigDecimal(ratio),
                "gexchrate", new BigDecimal(rate), "gdebtbalance", new BigDecimal(balance), "gsrcbillid", bill.getPkValue(),
                "gsrcbilltype", "cfm_loancontractbill", "gsrcbillbizamount", new BigDecimal("1000")));
    }

    private static DynamicObject gc(String billno, String status, String way, String amount, DynamicObject ccy, DynamicObject variety, DynamicObject org) {
        // The same variety object fills both the guarantee and the guaranteevarieties fields, and
        // one guaranteed-org row links the debtor.
        DynamicObject gc = obj("gm_guaranteecontract", "billno", billno, "billstatus", status, "guaranteeway", way,
                "amount", new BigDecimal(amount), "currency", ccy, "guarantee", variety, "guaranteevarieties", variety);
        gc.getDynamicObjectCollection("entry_guaranteedorg").addNew().set("b_guaranteedorg", org);
        return save(gc);
    }

    private static void rate(DynamicObject from, DynamicObject to, String rate) {
        save(obj("bd_exrate", "sourcecurrency", from, "targetcurrency", to, "rate", new BigDecimal(rate),
                "effectdate", DateUtils.stringToDate("2024-01-01", "yyyy-MM-dd")));
    }

    private static FormView open(String formId, Object pk) {
        // A null pk opens a new blank form; otherwise a BillShowParameter carries the pk so the
        // stored bill loads.
        FormShowParameter p = pk == null ? new FormShowParameter() : new BillShowParameter();
        p.setFormId(formId);
        if (pk != null) {
            ((BillShowParameter) p).setPkId(pk);
        }
        return FormView.open(p);
    }

    private static List<String> billnos(List<DynamicObject> rows) {
        return rows.stream().map(r -> r.getString("billno")).collect(Collectors.toList());
    }

    private static void rows(FormView v) {
        // i is the 1-based label; i++ - 1 passes the 0-based index to isEnabled and then advances.
        // For example, the first row prints "row 1" and checks row 0.
        int i = 1;
        for (DynamicObject r : v.getModel().getEntryEntity("entry_gcontract")) {
            System.out.println("  row " + i + ": " + r.getDynamicObject("gcontract").getString("billno") + " amount=" + r.get("gamount")
                    + " ratio=" + r.get("gratio") + " contract=" + r.get("gcontractamount") + " " + r.getString("gcontractcurrency.number")
                    + " credit=" + r.get("gcreditguarantee") + " rate=" + r.get("gexchrate") + " rate editable=" + v.isEnabled("gexchrate", i++ - 1));
        }
    }
}
