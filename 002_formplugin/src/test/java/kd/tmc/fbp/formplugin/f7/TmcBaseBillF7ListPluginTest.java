/*
 * Checks which rows the F7 list shows for two base entities, with and without the
 * need_status_filter custom parameter. Before each test the store is cleared and each entity gets
 * the same three rows: enabled in status C, disabled in status C, and enabled in status A.
 */
package kd.tmc.fbp.formplugin.f7;

import static kd.tmc.fbp.formplugin.common.pricerule.PriceRuleEditTest.save;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.DataStore;

class TmcBaseBillF7ListPluginTest {

    @BeforeEach
    void reset() {
        DataStore.clear();
        for (String entity : new String[]{"md_market", "md_forexquote_f7"}) {
            save(entity, "name", "on", "enable", true, "status", "C");
            save(entity, "name", "off", "enable", false, "status", "C");
            save(entity, "name", "saved", "enable", true, "status", "A");
        }
    }

    /**
     * Opens bos_listf7 over the entity and returns the row names in list order. A null flag leaves
     * the parameter unset instead of setting it to null.
     */
    private static List<String> picker(String entity, Object needStatusFilter) {
        ListShowParameter p = new ListShowParameter();
        p.setFormId("bos_listf7");
        p.setBillFormId(entity);
        if (needStatusFilter != null) {
            p.setCustomParam("need_status_filter", needStatusFilter);
        }
        BillList list = FormView.open(p).getControl("billlistap");
        return list.getListRows().stream().map(r -> r.getString("name")).collect(Collectors.toList());
    }

    @Test
    void f6PickerDropsEnableAndStatusFiltersUnlessAskedToKeepThem() {
        assertEquals(List.of("on", "off", "saved"), picker("md_market", null));
        // Only the enabled row in status C passes both the enable and the status filter.
        assertEquals(List.of("on"), picker("md_market", true));
    }

    @Test
    void lockedListKeepsItsFilters() {
        assertEquals(List.of("on"), picker("md_forexquote_f7", null));
    }
}
