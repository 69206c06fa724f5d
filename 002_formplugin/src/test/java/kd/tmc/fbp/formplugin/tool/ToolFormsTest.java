/*
 * Opens the tool forms tmc_executetool, tmc_metadatatool and tmc_practicaltool through FormView,
 * drives them by setting model values, invoking operations and clicking controls, then checks the
 * model, notifications and downloads. Data is seeded through save into a store cleared before each
 * test. runtimeTab and bankTab take a view, so the same checks run on tmc_executetool and on
 * tmc_practicaltool, whose tabs reach the execute tool.
 */
package kd.tmc.fbp.formplugin.tool;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.container.Tab;
import kd.bos.list.BillList;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.DataStore;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.TempFileServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

class ToolFormsTest {

    @BeforeEach
    void reset() {
        DataStore.clear();
    }

    @Test
    void f12RuntimeTabLocatesClassAndDownloadsIt() throws Exception {
        runtimeTab(open("tmc_executetool"));
    }

    // Execute with a class of this project, stream it for download, then a class that does not exist.
    private static void runtimeTab(FormView v) throws Exception {
        IDataModel m = v.getModel();
        m.setValue("textinput", TmcExecuteToolPlugin.class.getName());
        v.invokeOperation("execute");
        // Execute on a class name writes the location of the class file into path, and that file
        // must exist.
        assertTrue(new File((String) m.getValue("path")).exists());
        assertTrue(m.getValue("textresult").toString().contains("TmcExecuteToolPlugin.class"));
        // With stream on, path becomes the class's slash-separated resource path relative to the
        // classpath root instead of a file location.
        m.setValue("stream", true);
        assertEquals("kd/tmc/fbp/formplugin/tool/TmcExecuteToolPlugin.class", m.getValue("path"));
        v.invokeOperation("download");
        // The downloaded temp file must hold exactly the class's bytes as read from the classpath.
        byte[] cls = TmcExecuteToolPlugin.class.getResourceAsStream("TmcExecuteToolPlugin.class").readAllBytes();
        assertArrayEquals(cls, Files.readAllBytes(TempFileServiceHelper.getFile(v.getDownloads().get(0))));
        m.setValue("textinput", "kd.tmc.NoSuchTool");
        v.invokeOperation("execute");
        // An unknown class name yields this single notification instead of an exception.
        assertEquals(List.of("error: kd.tmc.NoSuchTool"), v.getNotifications());
        // A path to a temp file is refused for download: the downloads list keeps its one entry,
        // and the second notification names the file.
        m.setValue("path", Files.createTempFile("outside", ".txt").toString());
        v.invokeOperation("download");
        assertEquals(1, v.getDownloads().size());
        assertTrue(v.getNotifications().get(1).contains("outside"));
    }

    @Test
    void f12BankTabListsTsRowsWithLiveSourceBills() {
        bankTab(open("tmc_executetool"));
    }

    // Bank rows in status TS of two source types; a cancelled source and another status are left out.
    private static void bankTab(FormView v) {
        DynamicObject pay1 = save("cas_paybill", "billno", "PAY-1", "billstatus", "C");
        DynamicObject pay2 = save("cas_paybill", "billno", "PAY-2", "billstatus", "D");
        DynamicObject th1 = save("ifm_transhandlebill", "billno", "TH-1", "paidstatus", "B");
        bankBill("BP-1", "TS", pay1, "cas_paybill");
        bankBill("BP-2", "TS", th1, "ifm_transhandlebill");
        bankBill("BP-3", "TS", pay2, "cas_paybill");
        bankBill("BP-4", "SU", th1, "ifm_transhandlebill");
        ((Tab) v.getControl("tab")).selectTab("tabbank");
        IDataModel m = v.getModel();
        m.setValue("bankentity", "bei_bankpaybill");
        // With a start date but no end date, execute fills no rows.
        m.setValue("startdate", day(1));
        v.invokeOperation("execute");
        assertEquals(0, m.getEntryRowCount("entryentity"));
        // All four bank bills were created on day 10, inside days 1 to 30. srcstatus carries
        // billstatus for pay bills and paidstatus for the transhandle bill.
        m.setValue("enddate", day(30));
        v.invokeOperation("execute");
        assertEquals(Set.of("BP-1 cas_paybill PAY-1 C", "BP-2 ifm_transhandlebill TH-1 B"), m.getEntryEntity("entryentity").stream()
                .map(r -> r.get("bankbillno") + " " + r.get("srcentity") + " " + r.get("srcbillno") + " " + r.get("srcstatus"))
                .collect(Collectors.toSet()));
    }

    @Test
    void f12SettleCenterFiltersAccountsAndRebuildsThroughIfm() {
        DynamicObject sc1 = save("bos_org", "number", "SC01");
        DynamicObject sc2 = save("bos_org", "number", "SC02");
        // begindate is filled from this acceptdate once sc1 is chosen.
        save("ifm_settcentersetting", "settlecenter", sc1, "acceptdate", day(1));
        DynamicObject ia1 = save("ifm_inneracct", "number", "IA-1", "finorg", sc1);
        save("ifm_inneracct", "number", "IA-2", "finorg", sc2);
        List<Object> calls = new ArrayList<>();
        // Registers an object as the ifm innerAcctBalService; each method appends its call to
        // calls, either the id list joined to the begin date in milliseconds, or all.
        DispatchServiceHelper.register("tmc", "ifm", "innerAcctBalService", new Object() {
            public void rebuilBalanceByInnerId(List<Long> ids, Date begin, Object option) {
                calls.add(ids + "@" + begin.getTime());
            }

            public void rebuildAllBalance() {
                calls.add("all");
            }
        });
        FormView v = open("tmc_executetool");
        v.getModel().setValue("settlecenter", sc1);
        assertEquals(day(1), v.getModel().getValue("begindate"));
        BillList list = v.getControl("billlistap");
        // Only IA-1, whose finorg is sc1, is listed; IA-2 belongs to sc2.
        assertEquals(List.of(ia1.getPkValue()), list.getListRows().stream().map(DynamicObject::getPkValue).collect(Collectors.toList()));
        list.select(ia1.getPkValue());
        // btnbuild passes the selected ids and begindate; btnbuildall calls rebuildAllBalance with
        // no arguments.
        v.getControl("btnbuild").click();
        v.getControl("btnbuildall").click();
        assertEquals(List.of("[" + ia1.getPkValue() + "]@" + day(1).getTime(), "all"), calls);
        // Clearing the settle centre empties the account list.
        v.getModel().setValue("settlecenter", null);
        assertEquals(List.of(), list.getListRows());
    }

    @Test
    void f13ReportsInheritanceByPartAndListsFields() {
        DynamicObject cas = save("bos_devp_bizapplist", "number", "cas", "bizcloud", "/LOQO9724P0L");
        DynamicObject hr = save("bos_devp_bizapplist", "number", "hr", "bizcloud", "/HR");
        // Template metadata with an empty inheritpath. The forms below either list its key after x
        // in their inheritpath or leave it out.
        DynamicObject tpl = save("bos_formmeta", "number", "tmc_billtpl", "modeltype", "BillFormModel", "inheritpath", "");
        form("cas_paybill", "x," + tpl.getPkValue(), cas);
        form("cas_agentpaybill", "x", cas);
        form("hr_bill", "x," + tpl.getPkValue(), hr);
        FormView v = open("tmc_metadatatool");
        IDataModel m = v.getModel();
        // Check without templateid gives this tip and no result.
        v.invokeOperation("check");
        assertEquals(List.of("tip: 需要检查继承的模版不能为空。"), v.getNotifications());
        m.setValue("templateid", tpl);
        m.setValue("isshowextend", true);
        v.invokeOperation("check");
        // The extend section is a header of 47 dashes, extend and 45 dashes, then each app number
        // followed by its inheriting forms. hr_bill's inheritpath also holds the template key, yet
        // it is not reported; its app differs from cas only in number and bizcloud.
        assertEquals("-".repeat(47) + "extend" + "-".repeat(45) + "\ncas:\ncas_paybill\n", m.getValue("checkresult"));
        m.setValue("isshowextend", false);
        m.setValue("isshownoextend", true);
        v.invokeOperation("check");
        // With only isshownoextend set, the result ends with the cas form whose inheritpath lacks
        // the template.
        assertTrue(m.getValue("checkresult").toString().endsWith("\ncas:\ncas_agentpaybill\n"));

        ((DynamicObjectCollection) m.getValue("metadata")).addNew().set("fbasedataid", save("bos_formmeta", "number", "ifm_inneracct"));
        // After a metadata row pointing to ifm_inneracct is added, getfields writes into
        // getresulit a header with 32 dashes on each side, then one field key per line.
        v.invokeOperation("getfields");
        assertEquals("-".repeat(32) + "ifm_inneracct" + "-".repeat(32) + "\nnumber\nfinorg\n", m.getValue("getresulit"));
    }

    /**
     * Saves a bill form's metadata under an app; bizappid holds the app key as text.
     */
    private static void form(String number, String inheritPath, DynamicObject app) {
        save("bos_formmeta", "number", number, "name", "", "modeltype", "BillFormModel", "inheritpath", inheritPath,
                "bizappid", app.getPkValue().toString());
    }

    @Test
    void f14TabsReachTheExecuteToolAndUnknownTabsDoNothing() throws Exception {
        FormView v = open("tmc_practicaltool");
        runtimeTab(v);
        bankTab(v);
        ((Tab) v.getControl("tab")).selectTab("tabreplace");
        // On the replace tab, execute and propreplace leave textresult unchanged and add no
        // notification. The two notifications counted both come from runtimeTab: the unknown class
        // and the refused path.
        Object result = v.getModel().getValue("textresult");
        v.getModel().setValue("textinput", TmcExecuteToolPlugin.class.getName());
        v.invokeOperation("execute");
        v.invokeOperation("propreplace");
        assertEquals(result, v.getModel().getValue("textresult"));
        assertEquals(2, v.getNotifications().size());
    }

    private static FormView open(String formId) {
        FormShowParameter p = new FormShowParameter();
        p.setFormId(formId);
        return FormView.open(p);
    }

    private static void bankBill(String billno, String state, DynamicObject src, String srcType) {
        // Created on day 10 and linked to its source by key and entity name.
        save("bei_bankpaybill", "billno", billno, "bankpaystate", state, "createtime", day(10),
                "sourcebillid", src.getPkValue(), "srcbilltype", srcType);
    }

    /**
     * Takes key/value pairs, so the array length must be even; an odd count throws
     * ArrayIndexOutOfBoundsException on the last key.
     */
    private static DynamicObject save(String entity, Object... values) {
        DynamicObject obj = BusinessDataServiceHelper.newDynamicObject(entity);
        for (int i = 0; i < values.length; i += 2) {
            obj.set((String) values[i], values[i + 1]);
        }
        SaveServiceHelper.save(new DynamicObject[]{obj});
        return obj;
    }

    /**
     * Year and month are fixed, so only the day varies; GregorianCalendar months count from 0.
     */
    private static Date day(int d) {
        return new GregorianCalendar(2024, 5, d).getTime();
    }
}
