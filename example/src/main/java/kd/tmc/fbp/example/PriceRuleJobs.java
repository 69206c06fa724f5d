/*
 * Runs three price-related checks and prints what the helper or form returns. F4 prints the
 * day-count basis items that IntcalMethodChgHelper offers for each interest method and bill
 * status. F5 seeds currencies, markets and price rules tied to markets, saves swap bills, and
 * opens the tmc_pricerule dialog as a child of a swap bill. It then tries that dialog's picker, OK
 * validation, locked opening and modal viewing. F6 opens the bos_listf7 picker list for two
 * entities and prints the names it lists.
 */
package kd.tmc.fbp.example;

import static kd.tmc.fbp.example.BusinessJobs.obj;
import static kd.tmc.fbp.example.BusinessJobs.save;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.field.BasedataEdit;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.DataStore;
import kd.tmc.fbp.common.enums.IntCalMethodEnum;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.formplugin.common.helper.IntcalMethodChgHelper;

/**
 * F4..F6: the day-count bases per interest method, the price rule dialog and the picker list plug-in.
 */
public class PriceRuleJobs {

    /** F4: the bases offered per interest method, for an unknown one and on an audited bill. */
    public static void f4() {
        // Every enum value is tried with saved status A.
        for (IntCalMethodEnum method : IntCalMethodEnum.values()) {
            printBases(method.getValue(), "A");
        }
        // A method string outside the enum shows what the helper returns for an unknown method.
        printBases("unknown", "A");
        // The same method is tried with status C, to compare against its status A line.
        printBases(IntCalMethodEnum.TOTALCALLINT.getValue(), "C");
    }

    private static void printBases(String method, String status) {
        // Each item prints as value=caption, joined with commas; an empty list prints nothing
        // after the colon.
        System.out.println(method + " (status " + status + "): " + IntcalMethodChgHelper.getBasisComboItem(method, status)
                .stream().map(i -> i.getValue() + "=" + i.getCaption()).collect(Collectors.joining(", ")));
    }

    /** F5: the price rule dialog opened from swap bills; rule picker, OK, and a rule viewed in a modal. */
    public static void f5() {
        DataStore.clear();
        DynamicObject cny = save(obj("bd_currency", "number", "CNY"));
        DynamicObject usd = save(obj("bd_currency", "number", "USD"));
        DynamicObject shibor = save(obj("md_market", "name", "SHIBOR", "currency", cny));
        DynamicObject libor = save(obj("md_market", "name", "LIBOR", "currency", usd));
        // The CNY rule lists only SHIBOR, the USD rule only LIBOR, and the third rule lists both,
        // so each swap's currencies can be matched against each rule's market currencies.
        rule("CNY rule", shibor);
        rule("USD rule", libor);
        DynamicObject both = rule("CNY+USD rule", shibor, libor);
        // CCS-1 is an audited currency swap paying CNY and receiving USD.
        FormView ccs = swap("CCS-1", "C", "currency", cny, usd);
        System.out.println("currency swap CNY/USD, audited: rules offered " + pickRules(ccs));
        // The interest swap has a null receive currency, so only one currency is in play.
        System.out.println("interest swap CNY, audited: rules offered " + pickRules(swap("IRS-1", "C", "interest", cny, null)));
        System.out.println("currency swap, saved only: rules offered " + pickRules(swap("CCS-2", "A", "currency", cny, usd)));

        // Opened with the combined rule preset and no reference date, bill status or show type.
        FormView dialog = dialog(ccs, both.getPkValue(), null, null, null);
        System.out.println("defaults: pricerule=" + name(dialog.getModel().getValue("pricerule")) + ", referdate="
                + dialog.getModel().getValue("referdate") + ", pricerule enabled " + dialog.isEnabled("pricerule"));
        // The first OK runs without a reference date; the field tips and the closed flag show the
        // outcome.
        dialog.invokeOperation("ok");
        System.out.println("OK without referdate: tips " + dialog.getFieldTips().stream().map(t -> t.getFieldKey() + ": " + t.getTip())
                .collect(Collectors.toList()) + ", closed " + dialog.isClosed());
        dialog.getModel().setValue("referdate", DateUtils.stringToDate("2024-01-31", "yyyy-MM-dd"));
        dialog.invokeOperation("ok");
        // The return data is cast to DynamicObject, so anything else returned here would throw
        // ClassCastException.
        DynamicObject data = (DynamicObject) dialog.getReturnData();
        System.out.println("OK with referdate: returned pricerule=" + name(data.get("pricerule")) + ", referdate="
                + data.get("referdate") + ", closed " + dialog.isClosed());

        FormView locked = dialog(ccs, both.getPkValue(), "2024-01-31", "C", null);
        System.out.println("opened with billstatus C and referdate: referdate=" + locked.getModel().getValue("referdate")
                + ", pricerule enabled " + locked.isEnabled("pricerule"));
        // Opened on its own under md_yieldline, not from a swap bill, to see whether pricerule
        // stays visible.
        FormShowParameter yield = new FormShowParameter();
        yield.setFormId("tmc_pricerule");
        yield.setParentFormId("md_yieldline");
        System.out.println("under a yield line: pricerule visible " + FormView.open(yield).isVisible("pricerule"));

        FormView modal = dialog(ccs, both.getPkValue(), null, null, ShowType.Modal);
        ((BasedataEdit) modal.getControl("pricerule")).viewDetail(0);
        System.out.println("rule viewed in a modal: returned " + modal.getReturnData() + " (rule id " + both.getPkValue()
                + "), closed " + modal.isClosed());
    }

    private static DynamicObject rule(String name, DynamicObject... markets) {
        DynamicObject rule = obj("md_pricerule", "name", name);
        for (DynamicObject market : markets) {
            // Each market becomes one row of the markets collection, with the market in
            // fbasedataid.
            rule.getDynamicObjectCollection("markets").addNew().set("fbasedataid", market);
        }
        return save(rule);
    }

    private static FormView swap(String billno, String status, String swapType, DynamicObject cur, DynamicObject recCur) {
        // Saved first so the swap can be reopened by pk below.
        DynamicObject bill = save(obj("tm_swaps", "billno", billno, "billstatus", status, "rateswaptype", swapType,
                "currency", cur, "reccurrency", recCur));
        BillShowParameter p = new BillShowParameter();
        p.setFormId("tm_swaps");
        p.setPkId(bill.getPkValue());
        return FormView.open(p);
    }

    // The swap bill opens the price rule dialog with its custom parameters.
    private static FormView dialog(FormView parent, Object rule, String referdate, String billstatus, ShowType showType) {
        FormShowParameter p = new FormShowParameter();
        p.setFormId("tmc_pricerule");
        // All three custom parameters are always set, so unused ones are passed as null.
        p.setCustomParam("pricerule", rule);
        p.setCustomParam("referdate", referdate);
        p.setCustomParam("billstatus", billstatus);
        p.getOpenStyle().setShowType(showType);
        parent.showForm(p);
        // Takes the newest child view, on the assumption that showForm adds the dialog at the end
        // of getChildViews.
        return parent.getChildViews().get(parent.getChildViews().size() - 1);
    }

    private static List<String> pickRules(FormView parent) {
        // Each call opens a new dialog with nothing preset, so the offered rules depend only on
        // the parent swap bill.
        FormView dialog = dialog(parent, null, null, null, null);
        return ((BasedataEdit) dialog.getControl("pricerule")).pick(0).stream().map(PriceRuleJobs::name).collect(Collectors.toList());
    }

    private static String name(Object obj) {
        // Accepts null and returns null, so a missing pricerule prints as null instead of failing.
        return obj == null ? null : ((DynamicObject) obj).getString("name");
    }

    /** F6: picker lists of markets (with and without need_status_filter) and of a locked list. */
    public static void f6() {
        DataStore.clear();
        // The markets differ only in enable and status: SHIBOR is enabled and audited, LIBOR is
        // disabled and SOFR is only saved.
        save(obj("md_market", "name", "SHIBOR", "enable", true, "status", "C"));
        save(obj("md_market", "name", "LIBOR (disabled)", "enable", false, "status", "C"));
        save(obj("md_market", "name", "SOFR (saved only)", "enable", true, "status", "A"));
        // The two forex quotes differ only in enable.
        save(obj("md_forexquote_f7", "name", "USD/CNY", "enable", true, "status", "C"));
        save(obj("md_forexquote_f7", "name", "EUR/CNY (disabled)", "enable", false, "status", "C"));
        System.out.println("market picker: " + pickerRows("md_market", false));
        System.out.println("market picker with need_status_filter: " + pickerRows("md_market", true));
        System.out.println("locked forex quote picker: " + pickerRows("md_forexquote_f7", false));
    }

    private static List<String> pickerRows(String entity, boolean needStatusFilter) {
        ListShowParameter p = new ListShowParameter();
        p.setFormId("bos_listf7");
        p.setBillFormId(entity);
        // The parameter is left off entirely, not set to false, when no status filter is asked
        // for.
        if (needStatusFilter) {
            p.setCustomParam("need_status_filter", true);
        }
        // Reads the list control of the opened picker and maps each listed row to its name.
        BillList list = FormView.open(p).getControl("billlistap");
        return list.getListRows().stream().map(PriceRuleJobs::name).collect(Collectors.toList());
    }
}
