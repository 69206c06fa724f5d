/*
 * Drives the guarantee entry of several bill forms through an in-memory view. It covers the
 * contract picker, how amounts, ratios and rates follow one another across rows, loading stored
 * uses, and the operation hooks. Setup gives two orgs, CNY and USD with exchange rates both ways,
 * a plain and a credit variety, and two audited North Co. contracts of 5000: GC-A (ensure, CNY)
 * and GC-B (mortgage, USD). Many tests depend on the last row taking the rest of the business
 * amount or ratio, so the order rows are chosen in matters.
 */
package kd.tmc.fbp.formplugin.common.guaranteeuse;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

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
import kd.bos.servicehelper.operation.SaveServiceHelper;

class GuaranteeUseBizEntryPluginTest {

    private DynamicObject north, south, cny, usd, plain, credit, gcA, gcB;

    @BeforeEach
    void seed() {
        DataStore.clear();
        north = save(obj("bos_org", "name", "North Co."));
        south = save(obj("bos_org", "name", "South Co."));
        cny = save(obj("bd_currency", "number", "CNY", "amtprecision", 2));
        usd = save(obj("bd_currency", "number", "USD", "amtprecision", 2));
        // Rates are effective from the epoch, so any bill date finds them.
        save(obj("bd_exrate", "sourcecurrency", cny, "targetcurrency", usd, "rate", new BigDecimal("0.14"), "effectdate", new Date(0)));
        save(obj("bd_exrate", "sourcecurrency", usd, "targetcurrency", cny, "rate", new BigDecimal("7.1"), "effectdate", new Date(0)));
        plain = save(obj("gm_guaranteevarieties", "creditguarantee", false));
        credit = save(obj("gm_guaranteevarieties", "creditguarantee", true));
        gcA = gc("GC-A", "C", "ensure", cny, plain, north);
        gcB = gc("GC-B", "C", "mortgage", usd, plain, north);
    }

    @Test
    void pickerOffersAuditedContractsOfTheDebtorAndWaysNotChosenYet() {
        // Each of these contracts misses one condition for the picker: not audited, wrong debtor,
        // pledge way, credit variety.
        gc("GC-SAVED", "A", "ensure", cny, plain, north);
        gc("GC-SOUTH", "C", "ensure", cny, plain, south);
        gc("GC-PLEDGE", "C", "pledge", cny, plain, north);
        gc("GC-CREDIT", "C", "ensure", cny, credit, north);
        FormView v = open("cfm_loancontractbill", null);
        BasedataEdit f7 = v.getControl("gcontract");
        assertNull(f7.pick(0));
        v.getModel().setValue("org", north);
        assertNull(f7.pick(0));
        // The picker asks for the debtor first and then the ways, and offers nothing until both
        // are set.
        assertEquals(List.of("tip: 请先选择“借款人”。", "tip: 请先选择担保方式。"), v.getNotifications());
        v.getModel().setValue("guarantee", ",2,4,");
        assertEquals(List.of("GC-A", "GC-B"), billnos(f7.pick(0)));
        choose(v, 0, gcA);
        v.getModel().createNewEntryRow("entry_gcontract");
        // Once row 0 holds GC-A, row 1 is offered only GC-B.
        assertEquals(List.of("GC-B"), billnos(f7.pick(1)));
    }

    @Test
    void choosingContractsFillsTheRowsAndTheLastGetsTheRest() {
        FormView v = bill("1000");
        choose(v, 0, gcA);
        v.getModel().setValue("gamount", new BigDecimal("600"), 0);
        choose(v, 1, gcB);
        // Row 1 is the last row, so it takes the 400 left of 1000.
        assertEquals(List.of("600", "400"), col(v, "gamount"));
        assertEquals(List.of("60", "40"), col(v, "gratio"));
        // Row 0 shares the bill's CNY and gets rate 1; row 1's USD contract gets the CNY to USD
        // rate of 0.14.
        assertEquals(List.of("1", "0.14"), col(v, "gexchrate"));
        assertEquals(List.of("5000", "5000"), col(v, "gcontractamount"));
        assertEquals("USD", ((DynamicObject) v.getModel().getValue("gcontractcurrency", 1)).getString("number"));
        // Only the foreign-currency row allows the rate to be edited.
        assertEquals(List.of(false, true), List.of(v.isEnabled("gexchrate", 0), v.isEnabled("gexchrate", 1)));
        assertEquals(List.of(false, false), List.of(v.getModel().getValue("gcreditguarantee", 0), v.getModel().getValue("gcreditguarantee", 1)));
    }

    @Test
    void amountEditSetsTheRatioAndTheLastRowTakesTheRestOfHundred() {
        FormView v = bill("900");
        choose(v, 0, gcA);
        v.getModel().setValue("gamount", new BigDecimal("300"), 0);
        choose(v, 1, gcB);
        v.getModel().setValue("gamount", new BigDecimal("300"), 1);
        choose(v, 2, gc("GC-C", "C", "ensure", cny, plain, north));
        // 300 / 900 gives 33.3333333333 at ten decimals. The last row takes 100 minus the other
        // two, which is 33.3333333334, so the ratios sum to exactly 100.
        assertEquals(List.of("33.3333333333", "33.3333333333", "33.3333333334"), col(v, "gratio"));
        v.getModel().setValue("gamount", new BigDecimal("400"), 2);
        // 300 + 300 + 400 = 1000 exceeds 900, so a tip is shown.
        assertEquals(List.of("tip: 担保金额之和大于业务金额"), v.getNotifications());
        v.getModel().setValue("gamount", new BigDecimal("300"), 2);
        // Restoring 300 brings back the same ratios, with the rest on the last row.
        assertEquals(List.of("33.3333333333", "33.3333333333", "33.3333333334"), col(v, "gratio"));
    }

    @Test
    void ratioEditAndBusinessAmountChangeLeaveTheRestToTheLastRow() {
        FormView v = bill("999.99");
        choose(v, 0, gcA);
        v.getModel().setValue("gratio", new BigDecimal("50"), 0);
        choose(v, 1, gcB);
        v.getModel().setValue("gratio", new BigDecimal("60"), 1);
        // 50 + 60 exceeds 100, so a tip is shown.
        assertEquals(List.of("tip: 担保比例之和超过100%。"), v.getNotifications());
        v.getModel().setValue("gratio", new BigDecimal("50"), 1);
        // 50% of 999.99 is 499.995, rounded to 500. The last row takes 999.99 - 500 = 499.99
        // rather than its own 50%.
        assertEquals(List.of("500", "499.99"), col(v, "gamount"));
        v.getModel().setValue("amount", new BigDecimal("1999.99"));
        // 50% of 1999.99 rounds to 1000, and the last row takes the 999.99 left.
        assertEquals(List.of("1000", "999.99"), col(v, "gamount"));
    }

    @Test
    void zeroBusinessAmountGivesZeroRatiosAndAmounts() {
        FormView v = bill("1000");
        choose(v, 0, gcA);
        v.getModel().setValue("amount", BigDecimal.ZERO);
        // With a zero business amount, ratios and amounts derived from either side stay 0.
        assertEquals(List.of("0"), col(v, "gratio"));
        v.getModel().setValue("gamount", new BigDecimal("500"), 0);
        assertEquals(List.of("0"), col(v, "gratio"));
        v.getModel().setValue("gratio", new BigDecimal("50"), 0);
        assertEquals(List.of("0"), col(v, "gamount"));
    }

    @Test
    void creditGuaranteeRowsAreLeftOutOfTheRest() {
        FormView v = bill("1000");
        choose(v, 0, gc("GC-CREDIT", "C", "ensure", cny, credit, north));
        choose(v, 1, gcA);
        v.getModel().setValue("gamount", new BigDecimal("400"), 1);
        assertEquals(List.of(true, false), List.of(v.getModel().getValue("gcreditguarantee", 0), v.getModel().getValue("gcreditguarantee", 1)));
        // The credit row keeps 1000 at 100% after row 1 is set to 400, so it is not counted when
        // the rest is spread.
        assertEquals(List.of("1000", "400"), col(v, "gamount"));
        assertEquals(List.of("100", "40"), col(v, "gratio"));
    }

    @Test
    void creditLimitSplitAndSyncCreditLimitTakeTheirOwnBusinessAmounts() {
        DynamicObject limit = save(obj("cfm_creditlimit", "billno", "CL-1"));
        DynamicObject gcCredit = gc("GC-CREDIT", "C", "ensure", cny, credit, north);
        save(obj("gm_guaranteeuse", "gcontract", gcCredit, "gratio", new BigDecimal("100"), "gsrcbillid", limit.getPkValue()));
        save(obj("gm_guaranteeuse", "gcontract", gcA, "gratio", new BigDecimal("100"), "gsrcbillid", limit.getPkValue()));
        FormView v = bill("1000");
        v.getModel().setValue("loantype", "sl");
        share(v, limit, "800");
        choose(v, 0, gcCredit);
        v.getModel().setValue("gamount", new BigDecimal("400"), 0);
        // For an sl contract the base is the limit's 800 share, so 400 / 800 = 50.
        assertEquals(List.of("50"), col(v, "gratio"));
        v.getModel().setValue("loantype", "");
        v.getModel().setValue("synccreditlimit", limit);
        v.getModel().setValue("syncdrawamount", new BigDecimal("400"));
        choose(v, 1, gcA);
        v.getModel().setValue("gamount", new BigDecimal("100"), 1);
        // With a sync credit limit the base is syncdrawamount, so 100 / 400 = 25.
        assertEquals(List.of("50", "25"), col(v, "gratio"));
        v.getModel().setValue("syncdrawamount", new BigDecimal("800"));
        // Raising the draw to 800 keeps row 1's 25% and rescales its amount to 200.
        assertEquals("200", col(v, "gamount").get(1));
    }

    @Test
    void lastRowOfACreditLimitSplitTakesTheLimitsCreditRatioLessTheRest() {
        DynamicObject limit1 = save(obj("cfm_creditlimit", "billno", "CL-1")), limit2 = save(obj("cfm_creditlimit", "billno", "CL-2"));
        save(obj("cfm_credituse", "sourcebillid", limit1.getPkValue(), "sourcetype", "cfm_creditlimit", "creditratio", new BigDecimal("80")));
        DynamicObject gcCredit = gc("GC-CREDIT", "C", "ensure", cny, credit, north);
        save(obj("gm_guaranteeuse", "gcontract", gcCredit, "gratio", new BigDecimal("60"), "gsrcbillid", limit1.getPkValue()));
        save(obj("gm_guaranteeuse", "gcontract", gcCredit, "gratio", new BigDecimal("40"), "gsrcbillid", limit2.getPkValue()));
        save(obj("gm_guaranteeuse", "gcontract", gcA, "gratio", new BigDecimal("73"), "gsrcbillid", limit1.getPkValue()));
        FormView v = bill("1500");
        v.getModel().setValue("loantype", "sl");
        share(v, limit1, "1000");
        share(v, limit2, "500");
        choose(v, 0, gcCredit);
        choose(v, 1, gcA);
        v.getModel().setValue("gratio", new BigDecimal("73"), 1);
        v.getModel().setValue("gratio", new BigDecimal("30"), 0);
        // With row 0 at 30% of 1500 = 450, the last row of the limit split ends at 530.
        assertEquals(List.of("450", "530"), col(v, "gamount"));
    }

    @Test
    void clearingARatioChecksTheStatusOfTheEditedRow() {
        FormView v = open("cfm_loancontractbill", loanBill().getPkValue());
        // Editing a comment on the settled row is allowed.
        assertTrue(v.postBack("gcomment", "settled", 1));
        assertFalse(v.postBack("gratio", null, 0));
        // The cleared ratio on row 0 is refused with a required-field tip.
        assertEquals(List.of("tip: “担保比例(%)”不能为空。"), v.getNotifications());
    }

    @Test
    void creditLimitPickerOffersCreditVarietiesOfAnyDebtor() {
        gc("GC-CREDIT", "C", "ensure", cny, credit, south);
        FormView v = open("cfm_creditlimit", null);
        v.getModel().setValue("guaranteeway", ",ensure,");
        // Any debtor is offered here, but only the credit-variety contract, so GC-A is left out.
        assertEquals(List.of("GC-CREDIT"), billnos(((BasedataEdit) v.getControl("gcontract")).pick(0)));
    }

    @Test
    void waysAllSelectsEveryWayOnNumberAndCharacterForms() {
        FormView v = open("cfm_loan_apply", null);
        v.getModel().setValue("guarantee", ",2,");
        v.getModel().setValue("guarantee", ",1,2,");
        // Adding way 1 to a selection selects every way from 1 to 5; way 1 alone stays as it is.
        assertEquals(",1,2,3,4,5,", v.getModel().getValue("guarantee"));
        v.getModel().setValue("guarantee", ",1,");
        assertEquals(",1,", v.getModel().getValue("guarantee"));
        v = open("cfm_creditlimit", null);
        v.getModel().setValue("guaranteeway", ",all,");
        // ,all, expands to every named way and keeps all itself.
        assertEquals(",all,ensure,ensuamt,mortgage,pledge,", v.getModel().getValue("guaranteeway"));
    }

    @Test
    void currencyChangeSetsRatesAndDebtorChangeClearsTheRows() {
        FormView v = bill("1000");
        choose(v, 0, gcA);
        choose(v, 1, gcB);
        v.getModel().setValue("currency", usd);
        // With the bill in USD, the CNY contract gets the USD to CNY rate of 7.1 and the USD
        // contract gets 1.
        assertEquals(List.of("7.1", "1"), col(v, "gexchrate"));
        v.getModel().setValue("org", south);
        // Changing the debtor clears every guarantee row.
        assertEquals(0, v.getModel().getEntryRowCount("entry_gcontract"));
    }

    @Test
    void savedBillLoadsItsStoredGuaranteeUses() {
        DynamicObject bill = loanBill();
        use(bill, gc("GC-C", "C", "ensure", cny, plain, north), "0", "0", "0");
        FormView v = open("cfm_loancontractbill", bill.getPkValue());
        assertEquals(List.of("600", "400", "0"), col(v, "gamount"));
        // Each stored use yields a row with its own gstatus, in the order the uses were saved.
        assertEquals(List.of("A", "B", "C"), v.getModel().getEntryEntity("entry_gcontract").stream().map(r -> r.getString("gstatus")).collect(Collectors.toList()));
        assertEquals("GC-B", ((DynamicObject) v.getModel().getValue("gcontract", 1)).getString("billno"));
        // Loading the stored rows does not mark the model as changed.
        assertFalse(v.getModel().getDataChanged());
    }

    @Test
    void submitAboveAvailableDutyAsksAndYesResubmits() {
        DynamicObject bill = loanBill();
        // Another audited use has already taken 4500 of debt balance on GC-A.
        save(obj("gm_guaranteeuse", "gcontract", gcA, "gdebtbalance", new BigDecimal("4500"), "gexchrate", BigDecimal.ONE, "billstatus", "C"));
        FormView v = open("cfm_loancontractbill", bill.getPkValue());
        // The first submit stops on a confirmation and returns no result.
        assertNull(v.invokeOperation("submit"));
        assertEquals(List.of("担保信息第1行分录中的担保金额已经超出被担保金额，是否继续提交？"), v.getConfirms());
        v.answerConfirm(MessageBoxResult.Yes);
        // Answering Yes submits again, leaving the bill in status B.
        assertEquals("B", BusinessDataServiceHelper.loadSingle(bill.getPkValue(), "cfm_loancontractbill").getString("billstatus"));
    }

    @Test
    void operationsCarryTheFormAndAddguaentryNeedsItsFields() {
        FormView v = open("cfm_loancontractbill", null);
        OperateOption save = OperateOption.create(), unaudit = OperateOption.create();
        assertTrue(v.invokeOperation("save", save).isSuccess());
        v.invokeOperation("unaudit", unaudit);
        // save adds op_from_edit_form to the options; unaudit carries only formId.
        assertEquals(Map.of("formId", "cfm_loancontractbill", "op_from_edit_form", "cfm_loancontractbill"), save.getVariables());
        assertEquals(Map.of("formId", "cfm_loancontractbill"), unaudit.getVariables());
        v.getModel().setValue("guarantee", ",2,");
        assertNull(v.invokeOperation("addguaentry"));
        // addguaentry needs the contract amount and the currency before it runs.
        assertEquals(List.of("tip: 请录入“合同金额”、“币别”。"), v.getNotifications());
        v.getModel().setValue("amount", BigDecimal.TEN);
        v.getModel().setValue("currency", cny);
        assertTrue(v.invokeOperation("addguaentry").isSuccess());
    }

    @Test
    void originalContractsOfTheSourceBillStay() {
        // The apply references the saved loan bill, whose use of GC-A makes row 0 an original row;
        // the GC-C row is new.
        DynamicObject apply = obj("cfm_contract_apply", "loancontractbill", loanBill(), "org", north, "currency", cny, "amount", BigDecimal.TEN);
        for (DynamicObject gc : new DynamicObject[]{gcA, gc("GC-C", "C", "ensure", cny, plain, north)}) {
            DynamicObject row = apply.getDynamicObjectCollection("entry_gcontract").addNew();
            row.set("gcontract", gc);
            row.set("gratio", new BigDecimal("50"));
        }
        FormView v = open("cfm_contract_apply", save(apply).getPkValue());
        assertFalse(v.deleteEntryRows("entry_gcontract", 0));
        v.getModel().setValue("gcontract", gcB, 0);
        assertEquals("GC-A", ((DynamicObject) v.getModel().getValue("gcontract", 0)).getString("billno"));
        // Rows from the source may not be deleted or switched to another contract, and a new row's
        // status may not be changed.
        assertFalse(v.postBack("gstatus", "C", 1));
        assertEquals(List.of("tip: 原担保信息【GC-A】不能删除。", "tip: 原担保合同【GC-A】不能修改。", "tip: 新增的担保的“担保状态”不能修改。"), v.getNotifications());
        assertTrue(v.postBack("gstatus", "C", 0));
        // Setting the original row to C drops its ratio to 0.
        assertEquals(List.of("0", "50"), col(v, "gratio"));
        // The new row can still be deleted.
        assertTrue(v.deleteEntryRows("entry_gcontract", 1));
    }

    // LC-001 of North Co. for 1000 CNY with stored uses GC-A 600 (60%) and GC-B 400 (40%, settled).
    private DynamicObject loanBill() {
        DynamicObject bill = save(obj("cfm_loancontractbill", "billno", "LC-001", "org", north, "currency", cny, "amount", new BigDecimal("1000"), "guarantee", ",2,4,"));
        use(bill, gcA, "600", "60", "600");
        use(bill, gcB, "400", "40", "0");
        return bill;
    }

    private void use(DynamicObject bill, DynamicObject gc, String amount, String ratio, String balance) {
        // Each stored use has exchange rate 1 and is linked to the bill by gsrcbillid.
        save(obj("gm_guaranteeuse", "gcontract", gc, "gamount", new BigDecimal(amount), "gratio", new BigDecimal(ratio),
                "gexchrate", BigDecimal.ONE, "gdebtbalance", new BigDecimal(balance), "gsrcbillid", bill.getPkValue()));
    }

    private DynamicObject gc(String billno, String status, String way, DynamicObject ccy, DynamicObject variety, DynamicObject org) {
        DynamicObject gc = obj("gm_guaranteecontract", "billno", billno, "billstatus", status, "guaranteeway", way,
                "amount", new BigDecimal("5000"), "currency", ccy, "guarantee", variety, "guaranteevarieties", variety);
        // The guaranteed-org entry makes org the contract's debtor, which the picker filters on.
        gc.getDynamicObjectCollection("entry_guaranteedorg").addNew().set("b_guaranteedorg", org);
        return save(gc);
    }

    // A new loan contract of North Co. in CNY, ways ,2,4,.
    private FormView bill(String amount) {
        FormView v = open("cfm_loancontractbill", null);
        IDataModel m = v.getModel();
        m.setValue("org", north);
        m.setValue("currency", cny);
        m.setValue("amount", new BigDecimal(amount));
        m.setValue("guarantee", ",2,4,");
        return v;
    }

    // A bank's share of the business amount under a credit limit.
    private static void share(FormView v, DynamicObject limit, String amount) {
        DynamicObject bank = v.getModel().getEntryEntity("banksyndicate_entry").addNew();
        bank.set("e_creditlimit", limit);
        bank.set("e_shareamount", new BigDecimal(amount));
    }

    private static void choose(FormView v, int row, DynamicObject gc) {
        // Adds one row only when the index is past the end, so rows must be chosen in index order.
        if (v.getModel().getEntryRowCount("entry_gcontract") <= row) {
            v.getModel().createNewEntryRow("entry_gcontract");
        }
        v.getModel().setValue("gcontract", gc, row);
    }

    private static List<String> col(FormView v, String key) {
        return v.getModel().getEntryEntity("entry_gcontract").stream()
                .map(r -> r.getBigDecimal(key).stripTrailingZeros().toPlainString()).collect(Collectors.toList());
    }

    private static List<String> billnos(List<DynamicObject> rows) {
        return rows.stream().map(r -> r.getString("billno")).collect(Collectors.toList());
    }

    private static FormView open(String formId, Object pk) {
        // A primary key opens the saved bill; without one a new, empty form is opened.
        FormShowParameter p = pk == null ? new FormShowParameter() : new BillShowParameter();
        p.setFormId(formId);
        if (pk != null) {
            ((BillShowParameter) p).setPkId(pk);
        }
        return FormView.open(p);
    }

    private static DynamicObject obj(String entity, Object... values) {
        DynamicObject obj = BusinessDataServiceHelper.newDynamicObject(entity);
        for (int i = 0; i < values.length; i += 2) {
            obj.set((String) values[i], values[i + 1]);
        }
        return obj;
    }

    private static DynamicObject save(DynamicObject obj) {
        SaveServiceHelper.save(new DynamicObject[]{obj});
        return obj;
    }
}
