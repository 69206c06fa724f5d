/*
 * Runs the surety plug-ins of debt bills, their lists and repay bills, and prints what each step
 * shows. seed() wipes the store and saves letters of credit, credit limits and arrivals, plus
 * surety, append and release bills that point at debt bills through entry rows. f8 opens
 * letter-of-credit payments; f9 runs surety operations from the letter-of-credit and credit-limit
 * lists. f10 and f11 work on arrival bills as repay bills. The helpers read shown forms and child
 * views by the index at which each operation opened them, so the calls must keep their order.
 */
package kd.tmc.fbp.example;

import static kd.tmc.fbp.example.BusinessJobs.obj;
import static kd.tmc.fbp.example.BusinessJobs.save;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.bill.BillShowParameter;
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
import kd.tmc.fbp.formplugin.common.surety.AbstractSuretyRepayEntryEdit;
import kd.tmc.fbp.formplugin.common.surety.SuretyRepayListPlugin;

/**
 * F8..F11: the surety plug-ins on debt bills, bill lists and repay bills. The fbd app's bills (surety,
 * append, release) are seeded as that app would have saved them.
 */
public class SuretyJobs {

    /** The lc app's subclass on its payment form: the debt bill is the paid letter of credit. */
    public static class PaymentSuretyEdit extends AbstractSuretyRepayEntryEdit {
        @Override
        protected DynamicObject getDebitBill() {
            // The debt bill is the payment's lettercredit reference; getDebitCurrencyProp names
            // the currency field on that debt bill.
            return this.getModel().getDataEntity().getDynamicObject("lettercredit");
        }

        @Override
        protected String getDebitCurrencyProp() {
            return "currency";
        }
    }

    /**
     * Shared by all four jobs and reassigned by each seed().
     */
    static DynamicObject cny, usd, lc1, lc2, lc3, cl1, cl2, sb1, ar1, ar2;

    static void seed() {
        DataStore.clear();
        cny = save(obj("bd_currency", "number", "CNY", "name", "人民币"));
        usd = save(obj("bd_currency", "number", "USD", "name", "美元"));
        DynamicObject bank = save(obj("bd_finorginfo", "name", "Bank of the East"));
        DynamicObject acct = save(obj("am_accountbank", "bankaccountnumber", "6222-0001"));
        lc1 = save(obj("lc_lettercredit", "billno", "LC-001", "billstatus", "C", "currency", cny));
        lc2 = save(obj("lc_lettercredit", "billno", "LC-002", "billstatus", "C", "currency", usd));
        lc3 = save(obj("lc_lettercredit", "billno", "LC-003", "billstatus", "C", "currency", cny));
        cl1 = save(obj("cfm_creditlimit", "billno", "CL-001"));
        cl2 = save(obj("cfm_creditlimit", "billno", "CL-002"));
        // SB-001 is audited, enabled and linked to LC-001, with 100000 total, 80000 surplus, a
        // bank and an account.
        sb1 = save(link(obj("fbd_suretybill", "billno", "SB-001", "billstatus", "C", "enable", true, "investorgtype", "bank",
                "finorginfo", bank, "settleaccount", acct, "currency", cny, "amount", 100000, "surplusamount", 80000, "term", "6m"), lc1));
        // SB-002 is in CNY but linked to LC-002, which is in USD.
        save(link(obj("fbd_suretybill", "billno", "SB-002", "billstatus", "C", "enable", true, "currency", cny, "amount", 5000), lc2));
        // SB-003 is only saved (status A) and is tied to CL-001 through entry_credit, not through
        // the entry rows that link() fills. LC-003 gets no surety bill at all.
        DynamicObject sb3 = obj("fbd_suretybill", "billno", "SB-003", "billstatus", "A", "enable", true, "currency", cny, "amount", 20000);
        sb3.getDynamicObjectCollection("entry_credit").addNew().set("creditbillid", cl1.getPkValue());
        save(sb3);
        // The append and release bills also hang on LC-001 through link().
        save(link(obj("fbd_surety_append", "billno", "SA-001", "amount", 10000), lc1));
        save(link(obj("fbd_suretyreleasebill", "billno", "SR-001", "amount", 20000), lc1));
        // AR-001 arrives on LC-001 for 50000; AR-002 arrives on LC-003, which has no surety bill,
        // for 7000.
        ar1 = save(obj("lc_arrival", "billno", "AR-001", "billstatus", "C", "lettercredit", lc1, "arrivalno", "ARR-1",
                "arrivalamount", 50000, "arrivalcurrency", cny));
        ar2 = save(obj("lc_arrival", "billno", "AR-002", "billstatus", "C", "lettercredit", lc3, "arrivalno", "ARR-2",
                "arrivalamount", 7000, "arrivalcurrency", cny));
    }

    static DynamicObject link(DynamicObject bill, DynamicObject debt) {
        // Adds one row to the entry collection and returns the same unsaved bill, so the caller
        // saves it.
        DynamicObject row = bill.getDynamicObjectCollection("entry").addNew();
        row.set("debtbillid", debt.getPkValue());
        // debttype holds the debt's entity name, for example lc_lettercredit for a letter of
        // credit.
        row.set("debttype", debt.getDataEntityType().getName());
        return bill;
    }

    /** The fbd app's release bill recording a surety offset of a repay bill. */
    static DynamicObject release(String billno, DynamicObject repayBill, String status) {
        // Every release from this helper is for 50000; the repay bill type is its entity name, for
        // example lc_arrival.
        return save(obj("fbd_suretyreleasebill", "billno", billno, "billstatus", status, "amount", 50000,
                "repaybillid", repayBill.getPkValue(), "repaybilltype", repayBill.getDataEntityType().getName()));
    }

    /** F8: the surety row on a letter-of-credit payment, the offset flag and the surety bill link. */
    public static void f8() {
        seed();
        FormView v = openBill("lc_payment", save(obj("lc_payment", "billno", "PAY-001", "lettercredit", lc1)).getPkValue());
        // Reads entry_surety row 0, which the form fills on load; the seeded data links SB-001 to
        // LC-001.
        DynamicObject row = v.getModel().getEntryRowEntity("entry_surety", 0);
        System.out.println("PAY-001 (LC-001): surety row " + row.getDynamicObject("suretybill").getString("billno") + " "
                + row.getDynamicObject("suretycurrency").getString("number") + " amount=" + row.getBigDecimal("suretyamount")
                + " surplus=" + row.getBigDecimal("suretysurplusamount") + " bank=" + row.getDynamicObject("suretyfinorg").getString("name")
                + ", suretybill enabled=" + v.isEnabled("suretybill", 0) + ", suretyrepayamt enabled=" + v.isEnabled("suretyrepayamt", 0));
        System.out.println("  issuretyrepay shown=" + v.isVisible("issuretyrepay") + ", surety panel shown=" + v.isVisible("advconap_surety"));
        v.getModel().setValue("issuretyrepay", true);
        System.out.println("  issuretyrepay on (same currency): panel shown=" + v.isVisible("advconap_surety") + ", suretyrepayamt must input="
                + ((FieldEdit) v.getControl("suretyrepayamt")).isMustInput() + ", notifications=" + v.getNotifications());
        ((EntryGrid) v.getControl("entry_surety")).hyperLinkClick("suretybill", 0);
        BillShowParameter shown = (BillShowParameter) v.getShownForms().get(0);
        System.out.println("  surety bill hyperlink: opened " + shown.getFormId() + " "
                + BusinessDataServiceHelper.loadSingle(shown.getPkId(), "fbd_suretybill").getString("billno") + " status=" + shown.getStatus());
        // Here the surety currency (CNY) differs from the letter of credit's currency (USD).
        v = openBill("lc_payment", save(obj("lc_payment", "billno", "PAY-002", "lettercredit", lc2)).getPkValue());
        v.getModel().setValue("issuretyrepay", true);
        System.out.println("PAY-002 (LC-002 in USD, SB-002 in CNY): issuretyrepay on -> " + v.getNotifications() + ", issuretyrepay="
                + v.getModel().getValue("issuretyrepay") + ", panel shown=" + v.isVisible("advconap_surety") + ", rows=" + v.getModel().getEntryRowCount("entry_surety"));
        v = openBill("lc_payment", save(obj("lc_payment", "billno", "PAY-003", "lettercredit", lc3)).getPkValue());
        System.out.println("PAY-003 (LC-003, no surety bill): issuretyrepay shown=" + v.isVisible("issuretyrepay") + ", rows=" + v.getModel().getEntryRowCount("entry_surety"));
    }

    /** F9: surety confirm / append / release / view from the letter-of-credit and credit-limit lists. */
    public static void f9() {
        seed();
        FormView v = FormView.open(list("lc_lettercredit"));
        BillList bl = v.getControl("billlistap");
        // Each operation is run with no row selected; a null result prints as cancelled.
        for (String op : new String[]{"suretyconfigm", "suretyappend", "suretyrelease", "viewsurety"}) {
            System.out.println(op + " with no selection: " + (v.invokeOperation(op) == null ? "cancelled" : "ran") + " " + v.getNotifications());
        }
        // Cleared so the following reads show only messages raised after this point.
        v.getNotifications().clear();
        bl.select(lc1.getPkValue());
        OperateOption option = OperateOption.create();
        v.invokeOperation("suretyconfigm", option);
        // The flag is reloaded from the store, not read from the seeded object, so a change made
        // by the operation is seen.
        System.out.println("LC-001 suretyconfigm: option " + option.getVariables() + ", opened " + opened(v, 0) + ", LC-001 issurety="
                + reload(lc1).getBoolean("issurety"));
        v.invokeOperation("suretyappend");
        v.invokeOperation("suretyrelease");
        v.invokeOperation("viewsurety");
        // The three operations open forms in turn, so their forms are read at indexes 1 to 3.
        System.out.println("LC-001 suretyappend: opened " + opened(v, 1) + "; suretyrelease: opened " + opened(v, 2) + "; viewsurety: opened " + opened(v, 3));
        bl.select(lc2.getPkValue(), lc3.getPkValue());
        System.out.println("LC-002 + LC-003 save: " + v.invokeOperation("save") + " -> issurety LC-002=" + reload(lc2).getBoolean("issurety")
                + ", LC-003=" + reload(lc3).getBoolean("issurety"));
        // A new list view, so its shown forms start again at index 0.
        v = FormView.open(list("cfm_creditlimit"));
        ((BillList) v.getControl("billlistap")).select(cl1.getPkValue(), cl2.getPkValue());
        option = OperateOption.create();
        v.invokeOperation("submit", option);
        System.out.println("CL-001 + CL-002 submit: option " + option.getVariables() + " -> issurety CL-001=" + reload(cl1).getBoolean("issurety")
                + ", CL-002=" + reload(cl2).getBoolean("issurety"));
        ((BillList) v.getControl("billlistap")).select(cl1.getPkValue());
        v.invokeOperation("suretyconfigm");
        System.out.println("CL-001 suretyconfigm: opened " + opened(v, 0));
    }

    /** F10: the repay bill form: its embedded release list, the hyperlink, unaudit. */
    public static void f10() {
        seed();
        // AR-001 gets one audited release (SR-101) and one only saved (SR-102).
        release("SR-101", ar1, "C");
        release("SR-102", ar1, "A");
        FormView v = openBill("lc_arrival", ar1.getPkValue());
        // The release list is embedded in the arrival form as its own list control.
        BillList releases = v.getControl("suretyreleaselistap");
        System.out.println("AR-001 release list (audited only): " + billnos(releases));
        releases.hyperLinkClick("billno", 0);
        System.out.println("  hyperlink row 0: opened " + opened(v, 0));
        System.out.println("  unaudit: " + (v.invokeOperation("unaudit") == null ? "cancelled" : "ran") + " " + v.getNotifications());
        // AR-002 has no release bill, for comparison.
        v = openBill("lc_arrival", ar2.getPkValue());
        System.out.println("AR-002 release list: " + billnos(v.getControl("suretyreleaselistap")) + ", unaudit: " + v.invokeOperation("unaudit"));
    }

    /** F11: surety repay from the repay bill list: dialog, its close, a second try, cancel, view, unaudit. */
    public static void f11() {
        seed();
        FormView v = FormView.open(list("lc_arrival"));
        BillList bl = v.getControl("billlistap");
        bl.select(ar1.getPkValue());
        // The dialog becomes both shown form 0 and child view 0 of the list view.
        v.invokeOperation("suretyrepay");
        FormShowParameter dialog = v.getShownForms().get(0);
        System.out.println("AR-001 suretyrepay: opened " + dialog.getFormId() + " " + dialog.getOpenStyle().getShowType() + " " + dialog.getCustomParams());
        FormView d = v.getChildViews().get(0);
        // createNewEntryRow returns the new row's index, which every following setValue targets.
        int r = d.getModel().createNewEntryRow("entry");
        d.getModel().setValue("suretybill", sb1, r);
        d.getModel().setValue("deducttype", "amount", r);
        d.getModel().setValue("repayamount", new BigDecimal("50000"), r);
        d.getModel().setValue("repayintamount", new BigDecimal("120"), r);
        // Keyed by SB-001's pk cast to Long, so a pk of another type would throw
        // ClassCastException.
        Map<Long, DynamicObject> valueMap = new HashMap<>();
        valueMap.put((Long) sb1.getPkValue(), d.getModel().getEntryRowEntity("entry", r));
        Map<String, Object> data = new HashMap<>();
        data.put("valueMap", valueMap);
        // The data goes back under "valueMap" before close(), so the parent list receives it as
        // the dialog closes.
        d.returnDataToParent(data);
        d.close();
        System.out.println("  dialog closed with SB-001: " + v.getNotifications());
        // The fbd app's suretyrepay operation records the offset as a release bill of AR-001
        release("SR-101", ar1, "C");
        System.out.println("  (the fbd app's suretyrepay operation records release bill SR-101 for AR-001)");
        v.getNotifications().clear();
        // Run again after SR-101 exists for AR-001.
        System.out.println("  suretyrepay again: " + (v.invokeOperation("suretyrepay") == null ? "cancelled" : "ran") + " " + v.getNotifications());
        // viewsurety opens two forms here, read at indexes 1 and 2 after the dialog at 0.
        v.invokeOperation("viewsurety");
        System.out.println("  viewsurety: opened " + opened(v, 1) + " and " + opened(v, 2));
        v.getNotifications().clear();
        System.out.println("  unaudit: " + (v.invokeOperation("unaudit") == null ? "cancelled" : "ran") + " " + v.getNotifications());
        v.getNotifications().clear();
        bl.select(ar1.getPkValue(), ar2.getPkValue());
        v.invokeOperation("cancelsuretyrepay");
        // Lists the release bills that loadSuretyReleaseByRepayBill finds for AR-001, loading each
        // by its id to print its bill number.
        System.out.println("  AR-001 focused, AR-002 also selected, cancelsuretyrepay on the focused row's release bills "
                + SuretyRepayListPlugin.loadSuretyReleaseByRepayBill((Long) ar1.getPkValue()).stream()
                .map(sr -> BusinessDataServiceHelper.loadSingle(sr.get("id"), "fbd_suretyreleasebill").getString("billno")).collect(Collectors.toList()) + ": " + v.getNotifications());
        v.getNotifications().clear();
        bl.select(ar2.getPkValue());
        v.invokeOperation("cancelsuretyrepay");
        System.out.println("AR-002 cancelsuretyrepay: " + v.getNotifications());
        v.getNotifications().clear();
        // AR-002 is still selected, and its letter LC-003 has no surety bill.
        System.out.println("  viewsurety (LC-003 has no surety): " + (v.invokeOperation("viewsurety") == null ? "cancelled" : "ran") + " " + v.getNotifications());
        System.out.println("  unaudit: " + v.invokeOperation("unaudit"));
    }

    static FormView openBill(String formId, Object pk) {
        BillShowParameter p = new BillShowParameter();
        p.setFormId(formId);
        p.setPkId(pk);
        return FormView.open(p);
    }

    static ListShowParameter list(String entity) {
        ListShowParameter p = new ListShowParameter();
        // The generic bos_list form shows whichever entity setBillFormId names.
        p.setFormId("bos_list");
        p.setBillFormId(entity);
        return p;
    }

    static DynamicObject reload(DynamicObject bill) {
        // Loads by pk and entity name, so the result reflects the store rather than the in-memory
        // seeded object.
        return BusinessDataServiceHelper.loadSingle(bill.getPkValue(), bill.getDataEntityType().getName());
    }

    // A shown form: a bill by its number and status, a list by the numbers it lists.
    static String opened(FormView v, int i) {
        FormShowParameter p = v.getShownForms().get(i);
        if (p instanceof ListShowParameter) {
            // Finds the child view whose show parameter is this very instance (compared by
            // reference); get() throws NoSuchElementException if no child matches.
            FormView child = v.getChildViews().stream().filter(c -> c.getFormShowParameter() == p).findFirst().get();
            return "list " + ((ListShowParameter) p).getBillFormId() + " " + billnos(child.getControl("billlistap")) + " " + p.getCustomParams();
        }
        // Any other shown form is cast to BillShowParameter, and its bill is loaded to print its
        // number and open status.
        return p.getFormId() + " " + BusinessDataServiceHelper.loadSingle(((BillShowParameter) p).getPkId(), p.getFormId()).getString("billno")
                + " " + p.getStatus();
    }

    static String billnos(BillList list) {
        // Prints the bill numbers in list order as a bracketed list.
        return list.getListRows().stream().map(d -> d.getString("billno")).collect(Collectors.toList()).toString();
    }
}
