/*
 * Drives surety features through opened bill views and bill lists. The seed saves letters of
 * credit, credit limits, surety bills linked to debts through entry rows, an append bill, a
 * release bill and two arrival bills. The first tests cover the surety entry on a debt bill,
 * through DebtEdit. The later ones cover list operations that open or flag surety records, and an
 * arrival bill whose downstream release bills block unaudit. Each test checks results through the
 * views' notifications, the forms shown, the child views, and records reloaded from the store.
 */
package kd.tmc.fbp.formplugin.common.surety;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.field.FieldEdit;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.DataStore;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/** Surety row on debt bills, surety actions on bill lists, repay bill form, repay bill list. */
class SuretyJobsTest {

    /** The calling app's subclass: the debt bill is the form's letter of credit. */
    public static class DebtEdit extends AbstractSuretyRepayEntryEdit {
        /**
         * The base class reads the debt bill from here, and in this subclass it is whatever the
         * lettercredit field of the current entity holds.
         */
        @Override
        protected DynamicObject getDebitBill() {
            return getModel().getDataEntity().getDynamicObject("lettercredit");
        }

        @Override
        protected String getDebitCurrencyProp() {
            return "currency";
        }
    }

    private DynamicObject cny, lc1, lc2, lc3, cl1, cl2, sb1, ar1, ar2;

    @BeforeEach
    void seed() {
        // Clears the store so every test starts from exactly this seed.
        DataStore.clear();
        cny = save("bd_currency", "number", "CNY");
        DynamicObject usd = save("bd_currency", "number", "USD");
        lc1 = save("lc_lettercredit", "billno", "LC1", "currency", cny);
        lc2 = save("lc_lettercredit", "billno", "LC2", "currency", usd);
        lc3 = save("lc_lettercredit", "billno", "LC3", "currency", cny);
        cl1 = save("cfm_creditlimit", "billno", "CL1");
        cl2 = save("cfm_creditlimit", "billno", "CL2");
        // SB1 is the only status C, enabled surety bill linked to a CNY debt, and it carries
        // amount 900, so it is the one that shows up on lc1.
        sb1 = save(link(obj("fbd_suretybill", "billno", "SB1", "billstatus", "C", "enable", true, "currency", cny, "amount", 900), lc1));
        // SB2 is CNY while lc2 is USD, which sets up the currency mismatch.
        save(link(obj("fbd_suretybill", "billno", "SB2", "billstatus", "C", "enable", true, "currency", cny), lc2));
        // SB3 is status A, so lc3 gets no surety row.
        save(link(obj("fbd_suretybill", "billno", "SB3", "billstatus", "A", "enable", true, "currency", cny), lc3));
        DynamicObject sb4 = obj("fbd_suretybill", "billno", "SB4", "enable", true);
        // SB4 links a credit limit through entry_credit instead of the entry rows that link adds,
        // and it has no billstatus.
        sb4.getDynamicObjectCollection("entry_credit").addNew().set("creditbillid", cl1.getPkValue());
        save(sb4);
        save(link(obj("fbd_surety_append", "billno", "SA1"), lc1));
        save(link(obj("fbd_suretyreleasebill", "billno", "SR1"), lc1));
        // ar1 is an arrival under lc1 with number N1 and 500 CNY, and ar2 has no letter of credit.
        ar1 = save("lc_arrival", "billno", "AR1", "lettercredit", lc1, "arrivalno", "N1", "arrivalamount", 500, "arrivalcurrency", cny);
        ar2 = save("lc_arrival", "billno", "AR2");
    }

    @Test
    void f8DebtBillShowsItsSuretyAndOffsetsInTheSameCurrency() {
        FormView v = bill("lc_payment_test", save("lc_payment_test", "lettercredit", lc1).getPkValue());
        DynamicObject row = v.getModel().getEntryRowEntity("entry_surety", 0);
        assertEquals("SB1", row.getDynamicObject("suretybill").getString("billno"));
        // compareTo ignores scale, so 900 read back with any number of decimals still equals 0.
        assertEquals(0, new BigDecimal(900).compareTo(row.getBigDecimal("suretyamount")));
        assertFalse(v.isEnabled("suretyamount", 0));
        assertTrue(v.isEnabled("suretyrepayamt", 0));
        assertTrue(v.isVisible("issuretyrepay"));
        assertFalse(v.isVisible("advconap_surety"));
        v.getModel().setValue("issuretyrepay", true);
        assertTrue(v.isVisible("advconap_surety"));
        assertTrue(((FieldEdit) v.getControl("suretyrepayamt")).isMustInput());
        ((EntryGrid) v.getControl("entry_surety")).hyperLinkClick("suretybill", 0);
        BillShowParameter p = (BillShowParameter) v.getShownForms().get(0);
        assertEquals(List.of("fbd_suretybill", sb1.getPkValue(), OperationStatus.VIEW), List.of(p.getFormId(), p.getPkId(), p.getStatus()));
    }

    @Test
    void f8OffsetRules() {
        // A refill keeps the amount entered; switching off clears the rows
        FormView v = bill("lc_payment_test", save("lc_payment_test", "lettercredit", lc1).getPkValue());
        // The offset amount is entered before the flag is switched on, and the refill that follows
        // keeps it.
        v.getModel().setValue("suretyrepayamt", 300, 0);
        v.getModel().setValue("issuretyrepay", true);
        assertEquals(0, new BigDecimal(300).compareTo((BigDecimal) v.getModel().getValue("suretyrepayamt", 0)));
        v.getModel().setValue("issuretyrepay", false);
        // Switching the flag off removes every surety row and drops the must-input rule.
        assertEquals(0, v.getModel().getEntryRowCount("entry_surety"));
        assertFalse(((FieldEdit) v.getControl("suretyrepayamt")).isMustInput());
        // Another currency: error, flag back off
        v = bill("lc_payment_test", save("lc_payment_test", "lettercredit", lc2).getPkValue());
        v.getModel().setValue("issuretyrepay", true);
        assertEquals(List.of("error: 债务单据币种与保证金币种不一致，不能进行抵扣。"), v.getNotifications());
        // After the currency mismatch error, the flag is set back to false and the offset panel
        // stays hidden.
        assertFalse((Boolean) v.getModel().getValue("issuretyrepay"));
        assertFalse(v.isVisible("advconap_surety"));
        // Only an audited surety bill counts
        v = bill("lc_payment_test", save("lc_payment_test", "lettercredit", lc3).getPkValue());
        assertFalse(v.isVisible("issuretyrepay"));
        assertEquals(0, v.getModel().getEntryRowCount("entry_surety"));
    }

    @Test
    void f9SuretyConfirmFromTheListOpensTheSuretyBillAndFlagsTheBill() {
        FormView v = FormView.open(list("lc_lettercredit"));
        ((BillList) v.getControl("billlistap")).select(lc1.getPkValue());
        OperateOption option = OperateOption.create();
        // The operation leaves the list's form id in the option, opens SB1, and saves issurety as
        // true on lc1.
        assertTrue(v.invokeOperation("suretyconfigm", option).isSuccess());
        assertEquals("lc_lettercredit", option.getVariableValue("formId"));
        assertEquals("SB1", opened(v, 0));
        assertTrue(reload(lc1).getBoolean("issurety"));
    }

    @Test
    void f9ListRules() {
        FormView v = FormView.open(list("lc_lettercredit"));
        BillList bl = v.getControl("billlistap");
        for (String op : new String[]{"suretyconfigm", "suretyappend", "suretyrelease", "viewsurety"}) {
            // With no row selected, each of the four operations returns null, and only one tip is
            // recorded across all four.
            assertNull(v.invokeOperation(op), op);
        }
        assertEquals(List.of("tip: 未关联保证金。"), v.getNotifications());
        bl.select(lc1.getPkValue());
        v.invokeOperation("suretyappend");
        v.invokeOperation("suretyrelease");
        v.invokeOperation("viewsurety");
        // Append and release open SA1 and SR1, and viewsurety opens a list, the third child view,
        // showing only SB1.
        assertEquals(List.of("SA1", "SR1"), List.of(opened(v, 0), opened(v, 1)));
        assertEquals(List.of("SB1"), rows(v.getChildViews().get(2).getControl("billlistap")));
        // A disabled surety bill is not confirmed, and the bill keeps its flag
        sb1.set("enable", false);
        SaveServiceHelper.save(new DynamicObject[]{sb1});
        v.invokeOperation("suretyconfigm");
        // With SB1 disabled, confirm opens nothing new, so the count stays at the three forms
        // shown above, and lc1 is not flagged.
        assertEquals(3, v.getShownForms().size());
        assertFalse(reload(lc1).getBoolean("issurety"));
        // Credit limits are linked by entry_credit; submit flags only the linked ones
        v = FormView.open(list("cfm_creditlimit"));
        ((BillList) v.getControl("billlistap")).select(cl1.getPkValue(), cl2.getPkValue());
        OperateOption option = OperateOption.create();
        v.invokeOperation("submit", option);
        assertEquals("cfm_creditlimit", option.getVariableValue("op_from_list_form"));
        // Submitting both credit limits flags only cl1, because only cl1 is named in SB4's
        // entry_credit.
        assertEquals(List.of(true, false), List.of(reload(cl1).getBoolean("issurety"), reload(cl2).getBoolean("issurety")));
    }

    @Test
    void f10RepayBillListsItsAuditedReleasesAndRefusesUnaudit() {
        // Two releases point at ar1, and only the status C one, R1, is listed on the repay bill.
        release("R1", ar1, "C");
        release("R2", ar1, "A");
        FormView v = bill("lc_arrival", ar1.getPkValue());
        BillList releases = v.getControl("suretyreleaselistap");
        assertEquals(List.of("R1"), rows(releases));
        releases.hyperLinkClick("billno", 0);
        assertEquals("R1", opened(v, 0));
        assertEquals(OperationStatus.VIEW, v.getShownForms().get(0).getStatus());
        assertNull(v.invokeOperation("unaudit"));
        // R1 counts as a downstream bill, so unaudit returns null with a tip.
        assertEquals(List.of("tip: 已有下游单据，不允许反审核。"), v.getNotifications());
    }

    @Test
    void f10WithoutReleasesOrNew() {
        FormView v = bill("lc_arrival", ar2.getPkValue());
        assertEquals(List.of(), rows(v.getControl("suretyreleaselistap")));
        // ar2 has no release, so its list is empty and unaudit succeeds.
        assertTrue(v.invokeOperation("unaudit").isSuccess());
        release("R1", ar1, "C");
        FormShowParameter p = new FormShowParameter();
        p.setFormId("lc_arrival");
        // A new, unsaved arrival form lists no releases, even though R1 now exists for ar1.
        assertEquals(List.of(), rows(FormView.open(p).getControl("suretyreleaselistap")));
    }

    @Test
    void f11SuretyRepayDialogRunsTheOperationOnCloseAndOnlyOnce() {
        FormView v = FormView.open(list("lc_arrival"));
        ((BillList) v.getControl("billlistap")).select(ar1.getPkValue());
        assertTrue(v.invokeOperation("suretyrepay").isSuccess());
        Map<String, Object> params = v.getShownForms().get(0).getCustomParams();
        // The dialog receives lc1 as the source, ar1 as the business bill, lc1's currency and
        // ar1's arrival number.
        assertEquals(List.of(lc1.getPkValue(), "lc_arrival", ar1.getPkValue(), cny.getPkValue(), "N1"),
                List.of(params.get("srcId"), params.get("srcEntity"), params.get("bizId"), params.get("srcCurrencyId"), params.get("bizno")));
        FormView d = v.getChildViews().get(0);
        int r = d.getModel().createNewEntryRow("entry");
        d.getModel().setValue("deducttype", "amount", r);
        // The dialog hands back a valueMap keyed by SB1's pk with one entry row whose deducttype
        // is amount. The operation runs when the dialog closes, not when the data is returned.
        d.returnDataToParent(Map.of("valueMap", Map.of(sb1.getPkValue(), d.getModel().getEntryRowEntity("entry", r))));
        d.close();
        assertEquals(List.of("success: 保证金抵扣成功，对应保证金单据已完成存出。"), v.getNotifications());
        release("R1", ar1, "C");
        // Once a status C release exists for ar1, a second suretyrepay returns null and adds a tip
        // as the second notification.
        assertNull(v.invokeOperation("suretyrepay"));
        assertEquals("tip: 已使用过保证金抵扣，不允许再次使用保证金抵扣。", v.getNotifications().get(1));
    }

    @Test
    void f11ListRules() {
        FormView v = FormView.open(list("lc_arrival"));
        BillList bl = v.getControl("billlistap");
        // Unlike the lc_lettercredit list, this list adds no notification when nothing is
        // selected.
        assertNull(v.invokeOperation("suretyrepay"));
        assertNull(v.invokeOperation("unaudit"));
        assertEquals(List.of(), v.getNotifications());
        // Without a linked surety bill or release
        bl.select(ar2.getPkValue());
        v.invokeOperation("cancelsuretyrepay");
        assertNull(v.invokeOperation("viewsurety"));
        // For ar2, cancel finds no surety record and viewsurety finds no linked surety bill, and
        // each adds its own tip.
        assertEquals(List.of("tip: 不存在保证金抵扣记录。", "tip: 未关联保证金。"), v.getNotifications());
        // With them: both lists open, cancel runs on the focused row of two selected, unaudit of a selection holding a repaid bill is refused
        release("R1", ar1, "C");
        bl.select(ar1.getPkValue());
        v.invokeOperation("viewsurety");
        // viewsurety on ar1 opens two lists: the surety bills first, then the releases.
        assertEquals(List.of("SB1"), rows(v.getChildViews().get(0).getControl("billlistap")));
        assertEquals(List.of("R1"), rows(v.getChildViews().get(1).getControl("billlistap")));
        bl.select(ar1.getPkValue(), ar2.getPkValue());
        // With ar1 and ar2 selected in that order, cancel runs and reports success.
        v.invokeOperation("cancelsuretyrepay");
        bl.select(ar2.getPkValue(), ar1.getPkValue());
        // Reversing the order still refuses unaudit, because ar1, which has a release, is in the
        // selection.
        assertNull(v.invokeOperation("unaudit"));
        // The two notifications before these come from the ar2 steps, so the slice starts at index
        // 2.
        assertEquals(List.of("success: 取消保证金抵扣成功。", "tip: 已有下游单据，不允许反审核。"), v.getNotifications().subList(2, 4));
    }

    private static DynamicObject obj(String entity, Object... kv) {
        DynamicObject o = BusinessDataServiceHelper.newDynamicObject(entity);
        // Pairs are read as property name then value, and an odd count throws
        // ArrayIndexOutOfBoundsException.
        for (int i = 0; i < kv.length; i += 2) {
            o.set((String) kv[i], kv[i + 1]);
        }
        return o;
    }

    private static DynamicObject save(Object first, Object... kv) {
        // Accepts either an already built object, in which case kv is ignored, or an entity name
        // followed by pairs, then saves and returns the object.
        DynamicObject o = first instanceof DynamicObject ? (DynamicObject) first : obj((String) first, kv);
        SaveServiceHelper.save(new DynamicObject[]{o});
        return o;
    }

    private static DynamicObject link(DynamicObject bill, DynamicObject debt) {
        // Each call adds one entry row naming the debt by pk and by entity name, the pair the
        // surety lookups match on.
        DynamicObject row = bill.getDynamicObjectCollection("entry").addNew();
        row.set("debtbillid", debt.getPkValue());
        row.set("debttype", debt.getDataEntityType().getName());
        return bill;
    }

    private static void release(String billno, DynamicObject repayBill, String status) {
        // The release points back at the repay bill by pk and fixes its type to lc_arrival.
        save("fbd_suretyreleasebill", "billno", billno, "billstatus", status, "repaybillid", repayBill.getPkValue(), "repaybilltype", "lc_arrival");
    }

    private static DynamicObject reload(DynamicObject o) {
        // Reads the record back from the store by pk and entity name, so the assertions see what
        // an operation saved.
        return BusinessDataServiceHelper.loadSingle(o.getPkValue(), o.getDataEntityType().getName());
    }

    private static FormView bill(String formId, Object pk) {
        BillShowParameter p = new BillShowParameter();
        p.setFormId(formId);
        p.setPkId(pk);
        return FormView.open(p);
    }

    private static ListShowParameter list(String entity) {
        ListShowParameter p = new ListShowParameter();
        // Bill lists are opened through the bos_list form, with the listed entity given as the
        // bill form id.
        p.setFormId("bos_list");
        p.setBillFormId(entity);
        return p;
    }

    // The bill number of the i-th bill shown
    private static String opened(FormView v, int i) {
        // Works only when the i-th shown form is a BillShowParameter, and the bill is then loaded
        // by that form's id and pk.
        BillShowParameter p = (BillShowParameter) v.getShownForms().get(i);
        return BusinessDataServiceHelper.loadSingle(p.getPkId(), p.getFormId()).getString("billno");
    }

    private static List<String> rows(BillList list) {
        // Returns the bill number of each list row in the order the list holds them.
        return list.getListRows().stream().map(d -> d.getString("billno")).collect(Collectors.toList());
    }
}
