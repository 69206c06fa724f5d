/*
 * Tests the guarantee checks that run on save or submit, by two routes. One runs the submit
 * operation on lc_lettercredit bills and gets a list of messages for each failing primary key,
 * while the other bills go through. The other calls the validator directly with a batch and an
 * edit-form flag, and gets one joined string per failing bill. Before each test the store is
 * emptied and refilled with one org whose isrelatedebt parameter is on, and with two audited
 * contracts, GC-1 by ensure and GC-M by mortgage.
 */
package kd.tmc.fbp.business.validate.guaranteeuse;

import static kd.tmc.fbp.business.Seed.obj;
import static kd.tmc.fbp.business.Seed.save;
import static kd.tmc.fbp.business.Seed.withGuarantees;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.DataStore;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.parameter.AppParameterServiceHelper;

class GuaranteeUseSaveOrSubmitValidatorTest {

    /**
     * The %s takes the contract's billno, not its N- guarantee number.
     */
    private static final String MISMATCH = "担保合同【%s】的担保方式与单据不匹配。";
    private static final String FILL_IN = "担保方式为保证、抵押、质押时，请先填写担保信息。";

    private DynamicObject org;
    private DynamicObject plain;
    private DynamicObject ensure;
    private DynamicObject mortgage;

    @BeforeEach
    void seed() {
        DataStore.clear();
        org = save(obj("bos_org", "name", "North Co."));
        // With this parameter on, a bill whose ways need guarantee rows but has only an empty
        // amount fails with FILL_IN.
        AppParameterServiceHelper.setParameter("gm", (Long) org.getPkValue(), "isrelatedebt", true);
        plain = save(obj("gm_guaranteevarieties", "creditguarantee", false));
        ensure = contract("GC-1", "ensure", "C", plain);
        mortgage = contract("GC-M", "mortgage", "C", plain);
    }

    /**
     * Each bill carries a single fault, so a bill that fails shows exactly which rule it hit.
     */
    @Test
    void b6SubmitReportsEachBillsGuaranteeFaults() {
        DynamicObject ok = lc("LC-OK", ",2,", ensure, "500.00", "50");
        DynamicObject way = lc("LC-WAY", ",4,", ensure, "500.00", "50");
        DynamicObject zero = lc("LC-ZERO", ",2,", ensure, "500.00", "0");
        // Each row is 300.00 at 30 on a 1000.00 bill, so the ratios agree and only the repeated
        // GC-1 is reported, named by its N- number.
        DynamicObject dup = lc("LC-DUP", ",2,", ensure, "300.00", "30", ensure, "300.00", "30", contract("GC-2", "ensure", "C", plain), "300.00", "30");
        DynamicObject none = lc("LC-NONE", ",7,2,", ensure, "500.00", "50");
        // A row with no contract is reported by its row number, counted from 1.
        DynamicObject noContract = lc("LC-NOGC", ",2,", null, "500.00", "50");
        // Way list ,7, with no rows passes, while ,7,2, on the bill above is refused.
        DynamicObject alone = lc("LC-7", ",7,");

        OperationResult result = submit(OperateOption.create(), ok, way, zero, dup, none, alone, noContract);

        assertEquals(Map.of(way.getPkValue(), List.of(String.format(MISMATCH, "GC-1")), zero.getPkValue(), List.of(FILL_IN),
                dup.getPkValue(), List.of("担保信息中担保合同N-GC-1存在重复。"),
                none.getPkValue(), List.of("无担保及其他担保方式不能同时存在。"), noContract.getPkValue(), List.of("第1行，担保单据编号不能为空。")),
                result.getErrors());
        // Only the bills without faults are submitted, and they come back in the order they were
        // passed.
        assertEquals(List.of(ok.getPkValue(), alone.getPkValue()), result.getSuccessPkIds());
        assertEquals("B", BusinessDataServiceHelper.loadSingle(ok.getPkValue(), "lc_lettercredit").getString("billstatus"));

        // The direct call reports only the way, zero and dup bills, so the conflict on the none
        // bill shows up only through the operation.
        assertEquals(Map.of(way.getPkValue(), String.format(MISMATCH, "GC-1"), zero.getPkValue(), FILL_IN,
                dup.getPkValue(), "担保信息中担保合同N-GC-1存在重复。"), batch(false, ok, way, zero, dup, none, alone));
    }

    @Test
    void optionsSkipTheChecksOrTheStoredGuaranteeUses() {
        DynamicObject bill = lc("LC-1", ",2,", ensure, "500.00", "50");
        // A stored use for this bill names GC-M, a mortgage contract, while the bill's own row
        // names GC-1.
        save(obj("gm_guaranteeuse", "gsrcbillid", bill.getPkValue(), "gcontract", mortgage, "gamount", new BigDecimal("500.00"),
                "gratio", new BigDecimal("50"), "gexchrate", BigDecimal.ONE));

        // The mismatch names GC-M, so a plain submit checks the stored uses rather than the bill's
        // own rows.
        assertEquals(Map.of(bill.getPkValue(), List.of(String.format(MISMATCH, "GC-M"))), submit(OperateOption.create(), bill).getErrors());
        // With op_from_edit_form set, the bill's own GC-1 row is checked and matches way ,2,.
        assertTrue(submit(option("op_from_edit_form"), bill).isSuccess());
        // With _ignore_validate_gc set, even a ,4, bill with an ensure contract passes.
        assertTrue(submit(option("_ignore_validate_gc"), lc("LC-2", ",4,", ensure, "500.00", "50")).isSuccess());
    }

    @Test
    void emptyAmountAndRateAndRatioOffTheAmountAreReportedPerRow() {
        // Rows take four values here. Row 1 has amount 0.00, which counts as empty. Row 2 has rate
        // 0, which counts as an empty rate. On row 3, 400.00 / 1000.00 = 40 against a ratio of 50.
        DynamicObject bill = withGuarantees(lcBill("LC-1", ",2,"), 4, ensure, "0.00", "50", "1",
                contract("GC-2", "ensure", "C", plain), "500.00", "50", "0", contract("GC-3", "ensure", "C", plain), "400.00", "50", "1");
        // This bill has no amount, so 500.00 cannot match its 50 ratio.
        DynamicObject noAmount = withGuarantees(obj("lc_lettercredit", "billno", "LC-2", "org", org, "guarantee", ",2,"), 3, ensure, "500.00", "50");

        // Faults of several rows of one bill are joined into one string, in row order.
        assertEquals(Map.of(bill.getPkValue(), "第1行，担保金额不能为空。第2行，折算汇率不能为空。"
                + "第3行，担保合同N-GC-3所在分录行中担保金额除以单据业务金额所得与担保比例不匹配。",
                noAmount.getPkValue(), "第1行，担保合同N-GC-1所在分录行中担保金额除以单据业务金额所得与担保比例不匹配。"), batch(true, bill, noAmount));
    }

    @Test
    void contractsMustBeAuditedAndOpenUnlessCreditGuarantees() {
        DynamicObject closed = contract("GC-X", "ensure", "C", plain);
        closed.set("bizstatus", "closed");
        save(closed);
        DynamicObject credit = contract("GC-CR", "mortgage", "A", save(obj("gm_guaranteevarieties", "creditguarantee", true)));
        // The credit-variety row is neither audited nor matched against its ratio (0.00 at 40),
        // yet it is not reported.
        DynamicObject bill = lc("LC-1", ",2,", contract("GC-D", "ensure", "A", plain), "300.00", "30", closed, "300.00", "30",
                credit, "0.00", "40");

        assertEquals(Map.of(bill.getPkValue(), "第1行，担保合同N-GC-D非审核状态。第2行，担保合同N-GC-X业务状态已是关闭状态。"), batch(true, bill));
    }

    @Test
    void entriesFollowTheGuaranteeWayAndTheRelateDebtParameter() {
        // With the parameter off, a ,2, bill with no rows passes, where FILL_IN was raised with it
        // on.
        AppParameterServiceHelper.setParameter("gm", (Long) org.getPkValue(), "isrelatedebt", false);
        DynamicObject noEntries = lc("LC-1", ",2,");
        DynamicObject otherWay = lc("LC-2", ",3,", ensure, "500.00", "50");

        // Way list ,3, does not allow a row on a plain contract.
        assertEquals(Map.of(otherWay.getPkValue(), "担保方式不包含保证、抵押、质押时，“担保信息”不允许存在非额度担保信息。"),
                batch(false, noEntries, otherWay));
    }

    @Test
    void letterOfGuaranteeApplicationsMatchWaysByName() {
        // These applications list ways by name; a change application with no rows fails with
        // FILL_IN.
        DynamicObject change = guaApply("GA-1", "change", "ensure");
        DynamicObject pledge = guaApply("GA-2", "new", "pledge", ensure, "500.00", "50");
        // The wrapped name ,ensure, matches an ensure contract, so this bill passes.
        DynamicObject matching = guaApply("GA-3", "new", ",ensure,", ensure, "500.00", "50");

        assertEquals(Map.of(change.getPkValue(), FILL_IN, pledge.getPkValue(), String.format(MISMATCH, "GC-1")),
                batch(false, change, pledge, matching));
    }

    @Test
    void bankSyndicateShareOfTheCreditLimitIsTheRatioBase() {
        DynamicObject limit1 = save(obj("cfm_creditlimit", "billno", "CL-1"));
        DynamicObject limit2 = save(obj("cfm_creditlimit", "billno", "CL-2"));
        // CL-1 carries a stored use of GC-1 at 50.
        save(obj("gm_guaranteeuse", "gsrcbillid", limit1.getPkValue(), "gcontract", ensure, "gratio", new BigDecimal("50")));
        DynamicObject syndicated = loanContract("L-1", "sl", limit1, limit2);
        DynamicObject single = loanContract("L-2", "", limit1, limit2);

        // For the sl contract the base is CL-1's 400.00 share, and 200.00 / 400.00 = 50 matches.
        // The single contract uses its 1000.00 amount, and 200.00 / 1000.00 = 20 does not.
        assertEquals(Map.of(single.getPkValue(), "第1行，担保合同N-GC-1所在分录行中担保金额除以单据业务金额所得与担保比例不匹配。"),
                batch(false, syndicated, single));
    }

    @Test
    void amountsSavedWithoutDecimalsMatchTheirRatio() {
        // 250 / 1000 = 25 must match even though no scale is given.
        DynamicObject bill = withGuarantees(obj("lc_lettercredit", "billno", "LC-1", "org", org, "amount", new BigDecimal("1000"),
                "guarantee", ",2,"), 3, ensure, "250", "25");

        assertTrue(submit(OperateOption.create(), bill).isSuccess());
    }

    @Test
    void syncDrawLoanContractsTakeTheDrawAmountUnlessTheProductOccupiesTheContract() {
        DynamicObject occupying = save(obj("cfm_productfactory", "isloancommit", true));
        DynamicObject[] bills = new DynamicObject[2];
        for (int i = 0; i < 2; i++) {
            // Bill L-0 has no product, so its base is the 1000.00 sync draw, and 250.00 / 1000.00
            // = 25 matches. Bill L-1's product has isloancommit set, so its base is 2000.00,
            // giving 12.5 against 25.
            bills[i] = withGuarantees(obj("cfm_loancontractbill", "billno", "L-" + i, "org", org, "amount", new BigDecimal("2000.00"),
                    "guarantee", ",2,", "issyncdraw", true, "syncdrawamount", new BigDecimal("1000.00"), "productfactory", i == 0 ? null : occupying),
                    3, ensure, "250.00", "25");
        }

        assertEquals(Map.of(bills[1].getPkValue(), "第1行，担保合同N-GC-1所在分录行中担保金额除以单据业务金额所得与担保比例不匹配。"), batch(false, bills));
    }

    // A loan contract of 1000.00 whose two banks share 400.00 / 600.00 under the two limits, guaranteed 200.00 at 50%.
    private DynamicObject loanContract(String billno, String loanType, DynamicObject limit1, DynamicObject limit2) {
        DynamicObject bill = obj("cfm_loancontractbill", "billno", billno, "org", org, "amount", new BigDecimal("1000.00"),
                "loantype", loanType);
        DynamicObject row = bill.getDynamicObjectCollection("banksyndicate_entry").addNew();
        row.set("e_bank_id", 1L);
        row.set("e_creditlimit", limit1);
        row.set("e_shareamount", new BigDecimal("400.00"));
        row = bill.getDynamicObjectCollection("banksyndicate_entry").addNew();
        row.set("e_bank_id", 2L);
        row.set("e_creditlimit", limit2);
        row.set("e_shareamount", new BigDecimal("600.00"));
        return withGuarantees(bill, 3, ensure, "200.00", "50");
    }

    private DynamicObject contract(String billno, String way, String status, DynamicObject variety) {
        // Guarantee numbers are the billno with an N- prefix, which is why messages name N-GC-1.
        return save(obj("gm_guaranteecontract", "billno", billno, "guaranteeno", "N-" + billno, "billstatus", status,
                "guaranteeway", way, "guarantee", variety));
    }

    private DynamicObject lcBill(String billno, String ways) {
        return obj("lc_lettercredit", "billno", billno, "org", org, "amount", new BigDecimal("1000.00"), "guarantee", ways);
    }

    private DynamicObject lc(String billno, String ways, Object... rows) {
        // Rows are given as triples: contract, amount and ratio.
        return withGuarantees(lcBill(billno, ways), 3, rows);
    }

    private DynamicObject guaApply(String billno, String bizType, String ways, Object... rows) {
        return withGuarantees(obj("gm_letterofguaapply", "billno", billno, "org", org, "amount", new BigDecimal("1000.00"),
                "biztype", bizType, "guaranteeway", ways), 3, rows);
    }

    private static OperateOption option(String variable) {
        OperateOption option = OperateOption.create();
        // The option carries the string "true", not a boolean.
        option.setVariableValue(variable, "true");
        return option;
    }

    private static OperationResult submit(OperateOption option, DynamicObject... bills) {
        Object[] pks = Arrays.stream(bills).map(DynamicObject::getPkValue).toArray();
        // The entity is always lc_lettercredit, so only bills of that entity can be passed.
        return OperationServiceHelper.executeOperate("submit", "lc_lettercredit", pks, option);
    }

    private static Map<Long, String> batch(boolean fromEdit, DynamicObject... bills) {
        // Returns a joined message per failing bill's primary key; passing bills have no entry.
        return new GuaranteeUseSaveOrSubmitValidator().validate(bills, fromEdit);
    }
}
