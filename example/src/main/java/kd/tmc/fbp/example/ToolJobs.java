/*
 * Runs the tool forms tmc_executetool, tmc_metadatatool and tmc_practicaltool through a FormView
 * and prints what each one leaves behind: model values, notifications and downloads. Each public
 * method seeds the in-memory DataStore with objects built by BusinessJobs.obj and stored by save,
 * opens a form with open(), sets model values, then invokes operations or clicks controls. The
 * runtime and bank steps are shared, so the same sequence runs against the execute tool (F12) and
 * the practical tool (F14). Every method except f12Runtime reaches DataStore.clear() first, so
 * rows saved by an earlier method do not show up in its output.
 */
package kd.tmc.fbp.example;

import static kd.tmc.fbp.example.BusinessJobs.obj;
import static kd.tmc.fbp.example.BusinessJobs.save;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.FormShowParameter;
import kd.bos.form.container.Tab;
import kd.bos.list.BillList;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.DataStore;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.TempFileServiceHelper;
import kd.tmc.fbp.common.util.DateUtils;

/**
 * F12..F14: the execute, metadata and practical tool forms.
 */
public class ToolJobs {

    /**
     * A class name that resolves on the classpath, used as the textinput for execute;
     * kd.tmc.NoSuchTool is the contrasting name that does not resolve.
     */
    private static final String TOOL_CLASS = "kd.tmc.fbp.formplugin.tool.TmcExecuteToolPlugin";

    /** F12 runtime tab: class location, a missing class, the stream flag and download. */
    public static void f12Runtime() throws Exception {
        FormView v = open("tmc_executetool");
        runtime(v);
        // The unknown class is run on the same view after the successful run, and its outcome is
        // read from the notifications.
        v.getModel().setValue("textinput", "kd.tmc.NoSuchTool");
        v.invokeOperation("execute");
        System.out.println("execute kd.tmc.NoSuchTool: notifications " + v.getNotifications());
        // A file the tool did not produce is put in path; both the download count and the
        // notifications are printed, so either outcome shows.
        Path outside = Files.createTempFile("outside", ".txt");
        v.getModel().setValue("path", outside.toString());
        v.invokeOperation("download");
        System.out.println("download " + outside + ": downloads " + v.getDownloads().size() + ", notifications " + v.getNotifications());
    }

    // Execute with a class of this project, switch the stream flag, then download.
    private static void runtime(FormView v) throws Exception {
        v.getModel().setValue("textinput", TOOL_CLASS);
        v.invokeOperation("execute");
        // textresult may span several lines; trimming it and joining the lines with " | " keeps
        // the printout on one line.
        System.out.println("execute " + TOOL_CLASS + ":\n  textresult=" + v.getModel().getValue("textresult").toString().trim()
                .replace(System.lineSeparator(), " | ") + "\n  path=" + v.getModel().getValue("path"));
        download(v);
        // Each flag state is followed by a print of path and a download, so the file produced in
        // each state can be compared.
        v.getModel().setValue("stream", true);
        System.out.println("stream on: path=" + v.getModel().getValue("path"));
        download(v);
        // The flag is reset because f14Tabs goes on to the bank steps on the same view.
        v.getModel().setValue("stream", false);
        System.out.println("stream off: path=" + v.getModel().getValue("path"));
    }

    private static void download(FormView v) throws Exception {
        v.invokeOperation("download");
        // getDownloads accumulates over the view's life, so the last entry is the one this
        // download added; the operation must add one, or an earlier URL is read, or get(-1) fails
        // when the list is empty.
        String url = v.getDownloads().get(v.getDownloads().size() - 1);
        // Resolves the download URL to its local temporary file, whose size is printed as a check
        // that content was written.
        Path file = TempFileServiceHelper.getFile(url);
        System.out.println("download: url " + url + " -> temporary file " + file + " (" + Files.size(file) + " bytes)");
    }

    /** F12 bank tab: bank rows in status TS of two source types, and a date missing. */
    public static void f12Bank() {
        FormView v = open("tmc_executetool");
        bank(v);
    }

    private static void bank(FormView v) {
        DataStore.clear();
        // PAY-1 (C) and PAY-2 (D) are payment bills in different states, and TH-1 is a transaction
        // bill with paidstatus B; these give sources of two types.
        DynamicObject pay1 = save(obj("cas_paybill", "billno", "PAY-1", "billstatus", "C"));
        DynamicObject pay2 = save(obj("cas_paybill", "billno", "PAY-2", "billstatus", "D"));
        DynamicObject th1 = save(obj("ifm_transhandlebill", "billno", "TH-1", "paidstatus", "B"));
        bankBill("BP-1", "TS", pay1, "cas_paybill");
        bankBill("BP-2", "TS", th1, "ifm_transhandlebill");
        bankBill("BP-3", "TS", pay2, "cas_paybill");
        // BP-1..BP-3 are in state TS, and BP-4 is in SU with the same source as BP-2, so the two
        // are told apart only by state.
        bankBill("BP-4", "SU", th1, "ifm_transhandlebill");
        ((Tab) v.getControl("tab")).selectTab("tabbank");
        v.getModel().setValue("bankentity", "bei_bankpaybill");
        // Only the start date is set for the first execute; the second execute adds the end date.
        // Each bank bill's createtime, 2024-06-10, lies inside 2024-06-01..2024-06-30.
        v.getModel().setValue("startdate", date("2024-06-01"));
        v.invokeOperation("execute");
        System.out.println("bei_bankpaybill from 2024-06-01, no end date: grid rows " + v.getModel().getEntryRowCount("entryentity"));
        v.getModel().setValue("enddate", date("2024-06-30"));
        v.invokeOperation("execute");
        System.out.println("bei_bankpaybill 2024-06-01..2024-06-30 (BP-1 TS PAY-1 C, BP-2 TS TH-1 B, BP-3 TS PAY-2 D, BP-4 SU TH-1):");
        // Each grid row links a bank bill number to its source entity, source bill number and
        // source status.
        for (DynamicObject row : v.getModel().getEntryEntity("entryentity")) {
            System.out.println("  " + row.get("bankbillno") + " <- " + row.get("srcentity") + " " + row.get("srcbillno")
                    + " status " + row.get("srcstatus"));
        }
    }

    private static void bankBill(String billno, String state, DynamicObject src, String srcType) {
        // sourcebillid holds the source's pk, and srcbilltype names the entity to look that pk up
        // in.
        save(obj("bei_bankpaybill", "billno", billno, "bankpaystate", state, "createtime", date("2024-06-10"),
                "sourcebillid", src.getPkValue(), "srcbilltype", srcType));
    }

    /** F12 inner accounts: a settle center change, then rebuilding the selected and all balances. */
    public static void f12InnerAcct() {
        DataStore.clear();
        // SC01 gets a settle center setting with an acceptdate and the accounts IA-1 and IA-2;
        // SC02 has no setting and only IA-3, so listings by center can be told apart.
        DynamicObject sc1 = save(obj("bos_org", "number", "SC01", "name", "Settle Center 1"));
        DynamicObject sc2 = save(obj("bos_org", "number", "SC02", "name", "Settle Center 2"));
        save(obj("ifm_settcentersetting", "settlecenter", sc1, "acceptdate", date("2024-06-01")));
        DynamicObject ia1 = save(obj("ifm_inneracct", "number", "IA-1", "finorg", sc1));
        save(obj("ifm_inneracct", "number", "IA-2", "finorg", sc1));
        save(obj("ifm_inneracct", "number", "IA-3", "finorg", sc2));
        // The registration must come before the buttons are clicked so that the form's dispatch
        // calls reach InnerAcctApp and print.
        DispatchServiceHelper.register("tmc", "ifm", "innerAcctBalService", new InnerAcctApp());
        FormView v = open("tmc_executetool");
        // The printed acceptdate, begindate and list rows show what the form filled in after the
        // center was chosen.
        v.getModel().setValue("settlecenter", sc1);
        BillList list = v.getControl("billlistap");
        System.out.println("settle center SC01: acceptdate=" + v.getModel().getValue("acceptdate") + ", begindate="
                + v.getModel().getValue("begindate") + ", inner accounts listed " + list.getListRows().stream()
                .map(a -> a.getString("number") + "(" + a.getPkValue() + ")").collect(Collectors.toList()));
        // The selection has to come before btnbuild, so that the selected rebuild has IA-1's pk to
        // pass.
        list.select(ia1.getPkValue());
        System.out.println("rebuild selected IA-1:");
        v.getControl("btnbuild").click();
        System.out.println("rebuild all:");
        v.getControl("btnbuildall").click();
        // After the center is cleared, the list size is printed again to compare it with the SC01
        // listing.
        v.getModel().setValue("settlecenter", null);
        System.out.println("settle center cleared: inner accounts listed " + list.getListRows().size());
    }

    /** The ifm app's inner account balance service as that app registers it. */
    public static class InnerAcctApp {
        /**
         * Prints its arguments instead of rebuilding, so the output shows which ids and begin date
         * the form passed; option is ignored.
         */
        public void rebuilBalanceByInnerId(List<Long> innerAcctIds, Date beginDate, Object option) {
            System.out.println("  (ifm app: rebuilBalanceByInnerId " + innerAcctIds + " from " + beginDate + ")");
        }

        public void rebuildAllBalance() {
            System.out.println("  (ifm app: rebuildAllBalance)");
        }
    }

    /** F13 check: an empty template, then the inheritance report of a template by parts and apps. */
    public static void f13Check() {
        DataStore.clear();
        // cas and ifm share one bizcloud and hr is in another, so a report limited to the cloud's
        // apps can leave hr_bill out.
        DynamicObject cas = save(obj("bos_devp_bizapplist", "number", "cas", "bizcloud", "/LOQO9724P0L"));
        DynamicObject ifm = save(obj("bos_devp_bizapplist", "number", "ifm", "bizcloud", "/LOQO9724P0L"));
        DynamicObject hr = save(obj("bos_devp_bizapplist", "number", "hr", "bizcloud", "/HR"));
        // The template's own inheritpath is empty; forms that inherit from it carry its pk.
        DynamicObject tpl = save(obj("bos_formmeta", "number", "tmc_billtpl", "name", "资金单据模版", "modeltype", "BillFormModel",
                "inheritpath", ""));
        // For example, with a template pk of 7 the path is "bos_billtpl,7".
        String inherit = "bos_billtpl," + tpl.getPkValue();
        form("cas_paybill", "付款处理", "BillFormModel", inherit, cas);
        form("cas_agentpaybill", "代发单", "BillFormModel", "bos_billtpl", cas);
        form("ifm_transhandlebill", "交易处理", "BillFormModel", inherit, ifm);
        form("ifm_inneracct", "内部账户", "BillFormModel", "bos_basetpl", ifm);
        form("cas_payrpt", "付款报表", "ReportFormModel", inherit, cas);
        // Only cas_paybill and ifm_transhandlebill are bill forms of a cloud app that inherit the
        // template; agentpaybill and inneracct inherit other bases, payrpt is a report, and
        // hr_bill belongs to an app in another cloud.
        form("hr_bill", "人事单据", "BillFormModel", inherit, hr);
        FormView v = open("tmc_metadatatool");
        // Runs check before templateid is set, to show the notification for a missing template.
        v.invokeOperation("check");
        System.out.println("check without template: notifications " + v.getNotifications());
        v.getModel().setValue("templateid", tpl);
        report(v, true, true, "apps of the cloud, both parts");
        report(v, true, false, "apps of the cloud, extend only");
        ((DynamicObjectCollection) v.getModel().getValue("appid")).addNew().set("fbasedataid", ifm);
        // Adding a row for ifm to the appid multi-reference limits the report to that app, instead
        // of all the apps of the cloud.
        report(v, false, true, "app ifm chosen, noextend only");
    }

    private static void form(String number, String name, String modelType, String inheritPath, DynamicObject app) {
        // bizappid is stored as the text of the app's pk, not as a reference.
        save(obj("bos_formmeta", "number", number, "name", name, "modeltype", modelType, "inheritpath", inheritPath,
                "bizappid", app.getPkValue().toString()));
    }

    private static void report(FormView v, boolean extend, boolean noExtend, String title) {
        // The two flags choose which part of the report (forms that extend the template, forms
        // that don't, or both) is written to checkresult.
        v.getModel().setValue("isshowextend", extend);
        v.getModel().setValue("isshownoextend", noExtend);
        v.invokeOperation("check");
        System.out.println("check tmc_billtpl, " + title + ":\n" + v.getModel().getValue("checkresult"));
    }

    /** F13 getfields: no metadata chosen, then the fields of two entities. */
    public static void f13Fields() {
        DataStore.clear();
        FormView v = open("tmc_metadatatool");
        v.invokeOperation("getfields");
        System.out.println("getfields without metadata: notifications " + v.getNotifications());
        DynamicObjectCollection metadata = (DynamicObjectCollection) v.getModel().getValue("metadata");
        for (String number : new String[]{"ifm_inneracct", "ifm_settcentersetting"}) {
            // Each new metadata row's fbasedataid points to a bos_formmeta that holds only a
            // number, which is enough to name the entity whose fields are asked for.
            metadata.addNew().set("fbasedataid", save(obj("bos_formmeta", "number", number)));
        }
        v.invokeOperation("getfields");
        System.out.println("getfields ifm_inneracct, ifm_settcentersetting:\n" + v.getModel().getValue("getresulit"));
    }

    /** F14: the practical tool's runtime and bank tabs through their tools, and a tab without a tool. */
    public static void f14Tabs() throws Exception {
        // The same runtime and bank steps as in F12, run on the practical tool's tabs.
        FormView v = open("tmc_practicaltool");
        System.out.println("-- tab runtimetab");
        runtime(v);
        System.out.println("-- tab tabbank");
        bank(v);
        System.out.println("-- tab tabreplace (no tool)");
        ((Tab) v.getControl("tab")).selectTab("tabreplace");
        // textresult is kept before the tabreplace operations so it can be compared afterwards
        // with equals.
        Object result = v.getModel().getValue("textresult");
        v.getModel().setValue("textinput", "kd.tmc.NoSuchTool");
        v.invokeOperation("execute");
        v.invokeOperation("download");
        v.invokeOperation("propreplace");
        System.out.println("execute, download, propreplace: textresult unchanged " + result.equals(v.getModel().getValue("textresult"))
                + ", downloads " + v.getDownloads().size() + ", notifications " + v.getNotifications());
    }

    private static FormView open(String formId) {
        FormShowParameter p = new FormShowParameter();
        p.setFormId(formId);
        // Every form here is opened with only its form id set.
        return FormView.open(p);
    }

    private static Date date(String text) {
        // All dates in these jobs are day-only texts in yyyy-MM-dd form.
        return DateUtils.stringToDate(text, "yyyy-MM-dd");
    }
}
