/*
 * Backs a developer tool form with several jobs. It finds the jar or folder a named class was
 * loaded from and downloads that class or file. It lists bank bills in status "TS" alongside their
 * source bills and those bills' statuses. It also rebuilds inner-account opening balances through
 * a remote business service. Click and operation events are dispatched by control or operation
 * key, and "execute" is further split by the active tab. Form fields carry state between calls:
 * "path" is filled by the stream toggle or by showLib and later read by downLoad, and "begindate"
 * is filled when the settle center changes and later read by the balance rebuild.
 */
package kd.tmc.fbp.formplugin.tool;

import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.file.AccessDeniedException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.enums.TmcAppEnum;
import kd.tmc.fbp.common.helper.TmcAttachmentHelper;
import kd.tmc.fbp.common.helper.TmcOperateServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

/***
 *执行工具plugin
 *
 ***/
public class TmcExecuteToolPlugin extends AbstractFormPlugin implements ItemClickListener, ClickListener {

    private static final Log logger = LogFactory.getLog(TmcExecuteToolPlugin.class);
    /**
     * Service name shared by both balance rebuilds; both call it in the IFM app.
     */
    private static final String INNER_ACCT_SERVICE = "innerAcctBalService";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Only "btnbuild" and "btnbuildall" are handled in click; "btn_dowm" is registered but
        // falls to the default branch.
        this.addClickListeners("btn_dowm", "btnbuild","btnbuildall");
    }

    @Override
    public void click(EventObject evt) {
        Control source = (Control) evt.getSource();
        switch (source.getKey()) {
            case "btnbuild":
                this.buildInnerAcctBalance();
                break;
            case "btnbuildall":
                this.buildBalanceAll();
                break;
            default:
                break;
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        IDataEntityProperty prop = e.getProperty();
        String name = prop.getName();
        switch (name) {
            case "stream":
                // Unboxing cast, so the "stream" field must hold a non-null Boolean.
                if ((boolean)this.getModel().getValue("stream")) {
                    //流输出设置路径为字符路径
                    String className = (String) this.getModel().getValue("textinput");
                    // Turns a class name into a classpath resource name, e.g. "a.b.C" becomes
                    // "a/b/C.class", which downLoad opens first with getResourceAsStream.
                    className = className.replaceAll("\\.", "/");
                    this.getModel().setValue("path", className + ".class");
                } else {
                    String className = (String) this.getModel().getValue("textinput");
                    Class cls;
                    try {
                        cls = Class.forName(className);
                        // The location of the class's code source, with a leading slash dropped
                        // only when a drive letter follows, e.g. "/C:/lib/x.jar" becomes
                        // "C:/lib/x.jar" while "/opt/lib/x.jar" is kept.
                        String codeSourcePath = cls.getProtectionDomain().getCodeSource().getLocation().getFile().replaceFirst("^/(?=[A-Za-z]:)", "");
                        this.getModel().setValue("path", codeSourcePath);
                    } catch (Exception ex) {
                        // An unknown class or a class without a code source leaves "path"
                        // unchanged and shows the message.
                        this.getView().showErrorNotification(ex.getMessage());
                    }
                }
                break;
            case "settlecenter":
                settleCenterChanged(e);
                break;
            default:
                break;
        }
    }

    /**
     * Copies the settle center's accept date into both "acceptdate" and "begindate", then limits
     * the inner-account list to that center's financial organization.
     */
    private void settleCenterChanged(PropertyChangedArgs e) {
        DynamicObject settlecenter = (DynamicObject) this.getModel().getValue("settlecenter");
        // A cleared settle center lists no inner accounts.
        Object settlecenterId = settlecenter == null ? 0L : settlecenter.getPkValue();
        QFilter sQFilter = new QFilter("settlecenter.id", "=", settlecenterId);
        DynamicObject scSetting  = QueryServiceHelper.queryOne("ifm_settcentersetting", "acceptdate", sQFilter.toArray());
        // If no settings row exists, both dates keep their earlier values.
        if (scSetting != null){
            this.getModel().setValue("acceptdate", scSetting.getDate("acceptdate"));
            this.getModel().setValue("begindate", scSetting.getDate("acceptdate"));
        }

        BillList billlistap = this.getControl("billlistap");
        // The filter replaces the list's previous one, and refresh reloads the list so that its
        // selection reflects the new center.
        billlistap.getQueryFilterParameter().setFilter(new QFilter("finorg.id", "=", settlecenterId));
        billlistap.refresh();
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        AbstractOperate op = (AbstractOperate) args.getSource();
        String key = op.getOperateKey();
        switch (key) {
            case "execute":
                execute();
                break;
            case "download":
                downLoad();
                break;
            case "test":
                test();
                break;
            case "help":
                help();
                break;
            default:
                break;
        }
    }

    private void help() {
    }

    /**
     * The active tab decides the action: "runtimetab" resolves a class location, "tabbank" queries
     * bank bills, and any other tab does nothing.
     */
    private void execute() {
        Tab tabap = this.getView().getControl("tab");
        switch (tabap.getCurrentTab()) {
            case "runtimetab":
                this.showLib();
                break;
            case "tabbank":
                this.queryBankStatus();
                break;
            default:
                break;
        }
    }

    /**
     * Fills "entryentity" with one row per source bill. Each row pairs the bill's status with the
     * bank bill that points to it.
     */
    private void queryBankStatus() {
        String bankEntity = (String) this.getModel().getValue("bankentity");
        Date startDate = (Date) this.getModel().getValue("startdate");
        Date endDate = (Date) this.getModel().getValue("enddate");

        // All three filters are required; if any is empty, the method returns and leaves the table
        // as it was.
        if (EmptyUtil.isAnyoneEmpty(bankEntity, startDate, endDate)) return;
        String selectBankField = "id,billno,sourcebillid,srcbilltype";
        String bankpaystate = "bankpaystate";
        // These three entities keep their state in "paystate" and have no source bill type column,
        // so a constant entity name is selected under the alias "srcbilltype". Every other entity
        // is read through "bankpaystate" and its own "srcbilltype".
        if ("bei_bankagentpay".equals(bankEntity)) {//单笔代发
            bankpaystate = "paystate";
            selectBankField = "id,billno,sourcebillid,'cas_agentpaybill' as srcbilltype";
        } else if ("bei_banktransupbill".equals(bankEntity)) {//委托存款
            bankpaystate = "paystate";
            selectBankField = "id,billno,sourcebillid,'fca_transupbill' as srcbilltype";
        } else if ("bei_banktransdownbill".equals(bankEntity)) {//委托取款
            bankpaystate = "paystate";
            selectBankField = "id,billno,sourcebillid,'fca_transdownbill' as srcbilltype";
        }
        QFilter filter = new QFilter(bankpaystate, "=", "TS");
        filter.and("createtime", ">=", startDate);
        filter.and("createtime", "<=", endDate);
        DynamicObjectCollection bankBills = QueryServiceHelper.query(bankEntity, selectBankField, filter.toArray());
        if (EmptyUtil.isNoEmpty(bankBills)) {
            // Grouping by type lets each source entity be queried once. Grouping by source id lets
            // rows be matched back to bank bills later.
            Map<String, List<DynamicObject>> srcBillMap = bankBills.stream().collect(Collectors.groupingBy(s -> s.getString("srcbilltype")));
            Map<Long, List<DynamicObject>> srcBillMapId = bankBills.stream().collect(Collectors.groupingBy(s -> s.getLong("sourcebillid")));
            List<DynamicObjectCollection> recordList = new ArrayList<>(10);
            //按源单类型分别查询
            for (Map.Entry<String, List<DynamicObject>> entry : srcBillMap.entrySet()) {
                String entryKey = entry.getKey();
                // Bank bills with an empty source type are dropped here, so they produce no row.
                if (EmptyUtil.isEmpty(entryKey)) continue;
                List<DynamicObject> value = entry.getValue();
                Set<Long> ids = value.stream().map(s -> s.getLong("sourcebillid")).collect(Collectors.toSet());
                QFilter qFilter = new QFilter("id", "in", ids);
                String billstatus = "billstatus";
                // For "ifm_transhandlebill" the status column is "paidstatus". It is aliased to
                // "billstatus" so that all entities read the same way further down.
                if ("ifm_transhandlebill".equals(entryKey)) {
                    billstatus = "paidstatus";
                }
                qFilter.and(billstatus, "!=", "D");
                DynamicObjectCollection srcBills = QueryServiceHelper.query(entryKey, "id,billno," + billstatus + " as billstatus", qFilter.toArray());
                if (EmptyUtil.isNoEmpty(srcBills)) {
                    recordList.add(srcBills);
                }
            }
            //panel输出
            AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
            // The old rows are deleted even when no source bill matches, so an empty result clears
            // the table.
            model.deleteEntryData("entryentity");//删除全部
            if (recordList.size() > 0) {
                // Rows are added in one batch through TableValueSetter between beginInit and
                // endInit. The column order given here must match the value order in addRow.
                model.beginInit();
                TableValueSetter valueSetter = new TableValueSetter();
                valueSetter.addField("bankid");
                valueSetter.addField("bankbillno");
                valueSetter.addField("srcentity");
                valueSetter.addField("srcid");
                valueSetter.addField("srcbillno");
                valueSetter.addField("srcstatus");
                //增加行
                for (DynamicObjectCollection srcBills : recordList) {
                    for (DynamicObject srcBill : srcBills) {
                        List<DynamicObject> destBills = srcBillMapId.get(srcBill.getLong("id"));
                        // Only the first bank bill for a source id is shown. If two bank bills
                        // reference the same source bill, each copy of that source bill gets a
                        // row, but every such row shows that same first bank bill.
                        DynamicObject bankBill = destBills.get(0);
                        valueSetter.addRow(bankBill.getLong("id"),
                                bankBill.get("billno"),
                                bankBill.get("srcbilltype"),
                                srcBill.getLong("id"),
                                srcBill.get("billno"),
                                srcBill.get("billstatus"));
                    }
                }
                model.batchCreateNewEntryRow("entryentity", valueSetter);
                model.endInit();
            }
            this.getView().updateView("entryentity");
        }

    }

    private void test() {
        TmcOperateServiceHelper.execOperate("test", "fcs_test", new Long[]{1234567L}, OperateOption.create());
    }

    /**
     * Writes two lines to "textresult": the path of the class file found through getResource, then
     * the code source location, which is also stored in "path" for downLoad.
     */
    private void showLib() {
        StringBuilder builder = new StringBuilder();
        String className = (String) this.getModel().getValue("textinput");
        Class cls;
        try {
            cls = Class.forName(className);
            String resourcePath = cls.getResource("").getPath() + cls.getSimpleName() + ".class";
            builder.append(resourcePath).append(System.lineSeparator());

            String codeSourcePath = cls.getProtectionDomain().getCodeSource().getLocation().getFile().replaceFirst("^/(?=[A-Za-z]:)", "");
            builder.append(codeSourcePath).append(System.lineSeparator());
            this.getModel().setValue("path", codeSourcePath);
        } catch (Exception e) {
            this.getView().showErrorNotification(e.getMessage());
        }
        this.getModel().setValue("textresult", builder.toString());
    }

    private void downLoad() {
        InputStream is = null;
        try {
            String path = (String) this.getModel().getValue("path");
            // The path is first tried as a classpath resource. If that fails or returns null, it
            // is opened as a file, but only through codeFolderFile.
            try {
                //打开资源流
                is = this.getClass().getClassLoader().getResourceAsStream(path);
                if (is == null) {
                    is = new FileInputStream(codeFolderFile(path));
                }
            } catch (Exception ex) {
                is = new FileInputStream(codeFolderFile(path));
            }
            // The download name is the text after the last "/", e.g. "a/b/C.class" gives
            // "C.class". A Windows path with backslashes is kept whole.
            String[] paths = path.split("/");
            Map fileInfo = TmcAttachmentHelper.newModelTempFile(paths[paths.length - 1], null, is, DBServiceHelper.genStringId(), "");
            this.getView().download(fileInfo.get("url").toString());
        } catch (Exception ex) {
            logger.error(ex.getMessage(), ex);
            this.getView().showErrorNotification(ex.getMessage());
        } finally {
            // The stream is closed in finally, whether or not creating the temp file succeeded.
            if (is != null) {
                try {
                    is.close();
                } catch (Exception e) {
                    logger.error(e.getMessage(), e);
                }
            }
        }
    }

    /**
     * A file is downloaded only from the folder that holds the program's code, the folder of this
     * plugin's code source.
     */
    private static String codeFolderFile(String path) throws Exception {
        // Both paths are resolved with toRealPath, which follows links and removes ".." parts
        // before the prefix test. A file that does not exist throws here, and the error reaches
        // downLoad's handler.
        Path folder = Paths.get(TmcExecuteToolPlugin.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getParent().toRealPath();
        Path file = Paths.get(path).toRealPath();
        // Path.startsWith compares whole name elements, so a sibling folder whose name merely
        // begins with the same text does not pass.
        if (!file.startsWith(folder)) {
            throw new AccessDeniedException(path, null, "outside " + folder);
        }
        return file.toString();
    }
    /**
     * 重新计算内部账户期初表余额
     */
    private void buildInnerAcctBalance() {
        BillList billlistap = this.getControl("billlistap");
        ListSelectedRowCollection selectedRows = billlistap.getSelectedRows();
        // Casts each selected primary key to Long, so the list's primary keys must be Long values.
        // Nothing is sent when no row is selected.
        List<Long> innerAcctIds = Arrays.stream(selectedRows.getPrimaryKeyValues()).map(v -> (Long)v).collect(Collectors.toList());
        if (EmptyUtil.isNoEmpty(innerAcctIds)) {
            Date beginDate = (Date)this.getModel().getValue("begindate");
            // The begin date may be null if no settle center was chosen. The trailing null is
            // passed on as a third argument of the remote method.
            invokeBizService(INNER_ACCT_SERVICE, TmcAppEnum.IFM.getValue(), "rebuilBalanceByInnerId", innerAcctIds, beginDate, null);
        }
    }

    /**
     * 重建所有账户
     */
    private void buildBalanceAll(){
        invokeBizService(INNER_ACCT_SERVICE, TmcAppEnum.IFM.getValue(), "rebuildAllBalance");

    }

    /**
     * Calls the given service and method in the given app, issuing the call from the TMC cloud,
     * and returns its result unchanged.
     */
    private static Object invokeBizService(String service, String appid, String method, Object... param) {
        return DispatchServiceHelper.invokeBizService(TmcAppEnum.TMC.getValue(), appid, service, method, param);
    }
}
