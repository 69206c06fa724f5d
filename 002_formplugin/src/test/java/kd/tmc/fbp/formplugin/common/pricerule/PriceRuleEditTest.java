/*
 * Tests the tmc_pricerule dialog, which offers price rules filtered by the bill that opens it and
 * returns the chosen rule with a refer date. Each test seeds CNY and USD currencies, one market
 * per currency and three rules over those markets. It then saves a parent bill, opens that bill's
 * view and shows the dialog as its child with custom parameters and a show type. The tests read
 * the outcome from the pricerule control's F7 pick list, its enabled and visible state, field
 * tips, the return data and whether the dialog closed.
 */
package kd.tmc.fbp.formplugin.common.pricerule;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.field.BasedataEdit;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.DataStore;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class PriceRuleEditTest {

    private DynamicObject cny;
    private DynamicObject usd;
    private DynamicObject both;

    /** Saves a new object of the entity with the given property/value pairs. */
    public static DynamicObject save(String entity, Object... values) {
        DynamicObject obj = BusinessDataServiceHelper.newDynamicObject(entity);
        // Values alternate property name and value, so an odd count makes values[i + 1] throw
        // ArrayIndexOutOfBoundsException.
        for (int i = 0; i < values.length; i += 2) {
            obj.set((String) values[i], values[i + 1]);
        }
        SaveServiceHelper.save(new DynamicObject[]{obj});
        return obj;
    }

    private static DynamicObject rule(String name, DynamicObject... markets) {
        DynamicObject rule = BusinessDataServiceHelper.newDynamicObject("md_pricerule");
        rule.set("name", name);
        for (DynamicObject market : markets) {
            // Each market becomes one markets row whose fbasedataid holds the market object, so a
            // rule's currencies come from its markets.
            rule.getDynamicObjectCollection("markets").addNew().set("fbasedataid", market);
        }
        SaveServiceHelper.save(new DynamicObject[]{rule});
        return rule;
    }

    @BeforeEach
    void seed() {
        // Empties the store before seeding, so the offered lists hold only the three rules made
        // below.
        DataStore.clear();
        cny = save("bd_currency", "number", "CNY");
        usd = save("bd_currency", "number", "USD");
        DynamicObject shibor = save("md_market", "currency", cny);
        DynamicObject libor = save("md_market", "currency", usd);
        rule("cny", shibor);
        rule("usd", libor);
        // The "both" rule spans the CNY and the USD market, and the other two rules each span one
        // market.
        both = rule("both", shibor, libor);
    }

    private static FormView parent(String entity, Object... values) {
        BillShowParameter p = new BillShowParameter();
        p.setFormId(entity);
        // The parent bill is saved first so the view opens an existing record by its pk.
        p.setPkId(save(entity, values).getPkValue());
        return FormView.open(p);
    }

    private static FormView dialog(FormView parent, Map<String, Object> params, ShowType showType) {
        FormShowParameter p = new FormShowParameter();
        p.setFormId("tmc_pricerule");
        p.getCustomParams().putAll(params);
        p.getOpenStyle().setShowType(showType);
        parent.showForm(p);
        // showForm adds the dialog as the parent's newest child view, so the last entry is the
        // dialog just shown.
        return parent.getChildViews().get(parent.getChildViews().size() - 1);
    }

    private static List<String> offered(FormView parent) {
        // Opens a dialog with no parameters and picks from the pricerule F7 at row 0, returning
        // the rule names in their listed order.
        return ((BasedataEdit) dialog(parent, Map.of(), null).getControl("pricerule")).pick(0).stream()
                .map(r -> r.getString("name")).collect(Collectors.toList());
    }

    @Test
    void f5CurrencySwapOffersRulesInBothCurrenciesAndOkReturnsTheData() {
        FormView swap = parent("tm_swaps", "billstatus", "C", "rateswaptype", "currency", "currency", cny, "reccurrency", usd);
        // A status C currency swap pays CNY and receives USD, so only the rule with markets in
        // both currencies is offered.
        assertEquals(List.of("both"), offered(swap));

        FormView dialog = dialog(swap, Map.of("pricerule", both.getPkValue(), "referdate", "2024-01-31"), null);
        dialog.invokeOperation("ok");
        DynamicObject data = (DynamicObject) dialog.getReturnData();
        assertEquals("both", data.getDynamicObject("pricerule").getString("name"));
        assertEquals("2024-01-31", String.format("%tF", data.getDate("referdate")));
        assertTrue(dialog.isClosed());
    }

    @Test
    void filterFollowsTheParentsModeStatusAndEntity() {
        // In interest mode only the currency field filters, giving the rules that have a CNY
        // market. Status A, or a parent that is not tm_swaps, offers every rule.
        assertEquals(List.of("cny", "both"), offered(parent("tm_swaps", "billstatus", "C", "rateswaptype", "interest", "currency", cny)));
        assertEquals(List.of("cny", "usd", "both"), offered(parent("tm_swaps", "billstatus", "A", "rateswaptype", "currency", "currency", cny)));
        assertEquals(List.of("cny", "usd", "both"), offered(parent("tm_businessbill", "billstatus", "C")));
    }

    @Test
    void okWithoutReferDateShowsATipAndKeepsTheDialogOpen() {
        FormView dialog = dialog(parent("tm_swaps"), Map.of(), null);
        dialog.invokeOperation("ok");
        // The OK is refused with a tip on referdate, so no data is returned.
        assertEquals("referdate", dialog.getFieldTips().get(0).getFieldKey());
        assertNull(dialog.getReturnData());
        assertFalse(dialog.isClosed());
    }

    @Test
    void listedStatusesLockTheRuleAndAYieldLineHidesIt() {
        // The billstatus custom parameter decides the lock: D disables the field and A leaves it
        // enabled.
        assertFalse(dialog(parent("tm_swaps"), Map.of("billstatus", "D"), null).isEnabled("pricerule"));
        assertTrue(dialog(parent("tm_swaps"), Map.of("billstatus", "A"), null).isEnabled("pricerule"));
        FormShowParameter p = new FormShowParameter();
        p.setFormId("tmc_pricerule");
        p.setParentFormId("md_yieldline");
        // The dialog is opened directly with md_yieldline as its parent form id, with no parent
        // view, and the rule field is hidden.
        assertFalse(FormView.open(p).isVisible("pricerule"));
    }

    @Test
    void ruleViewedInAModalIsReturnedOnlyInModalMode() {
        FormView modal = dialog(parent("tm_swaps"), Map.of("pricerule", both.getPkValue()), ShowType.Modal);
        ((BasedataEdit) modal.getControl("pricerule")).viewDetail(0);
        // In modal mode, viewing the rule's detail returns a map holding its pkId and closes the
        // dialog. Shown in a new tab page, the dialog stays open.
        assertEquals(Map.of("pkId", both.getPkValue()), modal.getReturnData());
        assertTrue(modal.isClosed());

        FormView tab = dialog(parent("tm_swaps"), Map.of("pricerule", both.getPkValue()), ShowType.MainNewTabPage);
        ((BasedataEdit) tab.getControl("pricerule")).viewDetail(0);
        assertFalse(tab.isClosed());
    }
}
