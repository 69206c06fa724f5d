/*
 * List plugin that checks the surety operations (confirm, append, release, view) before they run
 * and, once one succeeds, opens the matching surety, append or release bill or list.
 * beforeDoOperation cancels confirm, release and append when nothing is selected or the
 * overridable check hook returns false, and passes formId variables to confirm and submit.
 * afterDoOperation acts only on a successful result. It opens bills in edit tabs, or opens the
 * surety list and optionally the release list. After save or submit, it marks credit-limit and
 * letter-of-credit bills already linked to a surety bill. Subclasses adjust behaviour through the
 * check hooks, isViewSuretyRelease, getDebitIds and getRepayBillIds.
 */
package kd.tmc.fbp.formplugin.common.surety;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fbp.common.helper.SuretyHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.formplugin.list.AbstractTmcBillBaseList;

/**
 * 业务单据列表的保证金确认、追加、释放及查看
 */
public class SuretyBizListPlugin extends AbstractTmcBillBaseList {

    /**
     * Entity names whose own issurety field is written by updateIsSuretyInfoTrue and
     * updateIsSuretyStatus; bills of any other entity are never changed by those methods.
     */
    private static final List<String> rewriteBill = Arrays.asList("cfm_creditlimit", "lc_lettercredit");

    private static final String BILL_NO = "billno";

    private static final String IS_EDIT_SURETY_AMOUNT = "iseditsuretyamount";

    /**
     * Field list "billno,iseditsuretyamount,id" selected when getSuretyFilter reads manual payable
     * bills.
     */
    private static final String PAYABLE_APPLY_PROPS = String.join(",", BILL_NO, IS_EDIT_SURETY_AMOUNT,
        "id");

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        String operateKey = formOperate.getOperateKey();
        switch (operateKey) {
            case "suretyconfigm":
                // A passing check breaks out of the switch so the operation goes on with formId
                // set; otherwise control falls to setCancel and the operation stops without a
                // message from this class.
                if (!EmptyUtil.isEmpty(getSelectedId()) && checkBeforeSurety()) {
                    formOperate.getOption().setVariableValue("formId", getBillFormId());
                    break;
                }
                args.setCancel(true);
                return;
            case "suretyrelease":
                if (!EmptyUtil.isEmpty(getSelectedId()) && checkBeforeSuretyRelease()) {
                    break;
                }
                args.setCancel(true);
                return;
            case "suretyappend":
                if (!EmptyUtil.isEmpty(getSelectedId()) && checkBeforeSuretyAppend()) {
                    break;
                }
                args.setCancel(true);
                return;
            case "submit":
                // Submit passes the list's entity name and the bill form id to the operation as
                // option variables.
                formOperate.getOption().setVariableValue("op_from_list_form", this.getView().getModel().getDataEntityType().getName());
                formOperate.getOption().setVariableValue("formId", getBillFormId());
                break;
            case "viewsurety":
                // The no-surety tip is shown inside checkViewSurety, so only the cancel is needed
                // here.
                if (!this.checkViewSurety()) {
                    args.setCancel(true);
                }
                break;
            default:
                break;
        }
    }

    private boolean checkViewSurety() {
        // Uses the same filter that viewSuretyListForm later applies, so the list only opens when
        // it will show at least one surety bill.
        if (!QueryServiceHelper.exists("fbd_suretybill", new QFilter[]{getSuretyFilter()})) {
            this.getView().showTipNotification(ResManager.loadKDString("未关联保证金。", "SuretyRepayListPlugin_5", "tmc-fbp-formplugin"));
            return false;
        }
        return true;
    }

    /**
     * Extension hooks that default to true; a subclass returns false to cancel confirm, release or
     * append, and must show its own message because the cancel here is silent.
     */
    public boolean checkBeforeSurety() {
        return true;
    }

    public boolean checkBeforeSuretyRelease() {
        return true;
    }

    public boolean checkBeforeSuretyAppend() {
        return true;
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
        switch (operateKey) {
            case "suretyconfigm":
                // Each handler runs only on a successful result, so a cancelled or failed
                // operation opens nothing and changes no flag.
                if (args.getOperationResult().isSuccess()) {
                    suretyConfirm();
                }
                break;
            case "suretyappend":
                if (args.getOperationResult().isSuccess()) {
                    suretyAppend();
                }
                break;
            case "suretyrelease":
                if (args.getOperationResult().isSuccess()) {
                    suretyRelease();
                }
                break;
            case "viewsurety":
                if (args.getOperationResult().isSuccess()) {
                    viewSuretyEvt();
                }
                break;
            case "save":
            // Save and submit share one handler that sets issurety on linked bills.
            case "submit":
                if (args.getOperationResult().isSuccess()) {
                    updateIsSuretyInfoTrue();
                }
                break;
            default:
                break;
        }
    }

    private void viewSuretyEvt() {
        this.viewSuretyListForm();
        if (this.isViewSuretyRelease()) {
            this.viewSuretyReleaseListForm();
        }
    }

    protected boolean isViewSuretyRelease() {
        // Default false, so viewing opens only the surety list unless a subclass also wants the
        // release list.
        return Boolean.FALSE;
    }

    /**
     * 修改关联的信用证/授信单的是否构建保函
     */
    private void updateIsSuretyInfoTrue() {
        // Only selected bills that already appear in a surety bill get issurety true; the rest
        // keep their current value, as nothing here sets it to false.
        if (!rewriteBill.contains(getDataEntityName())) {
            return;
        }
        List<Long> lcIds = getAlreadySuretyId();
        saveIsSuretyInfo(true, lcIds);
    }

    /**
     * 获取已关联保证金单的所选业务单据ID
     */
    private List<Long> getAlreadySuretyId() {
        List<Long> selectedIdList = this.getSelectedIdList();
        DynamicObjectCollection suretyBills;
        // Credit limits are linked through entry_credit.creditbillid; every other entity is
        // matched on entry.debtbillid with debttype equal to the entity name, so an id of another
        // bill type cannot match. Example: selected ids 1 and 2, one surety entry with debtbillid
        // 2 gives [2]. An id can repeat when several entries point at one bill, which only repeats
        // a value in the later "in" filter.
        if ("cfm_creditlimit".equals(getDataEntityName())) {
            suretyBills = QueryServiceHelper.query("fbd_suretybill", String.join(".", "entry_credit", "creditbillid"),
                    new QFilter[]{new QFilter(String.join(".", "entry_credit", "creditbillid"), "in", selectedIdList)});
            return suretyBills.stream().map(d -> d.getLong(String.join(".", "entry_credit", "creditbillid"))).collect(Collectors.toList());
        }
        suretyBills = QueryServiceHelper.query("fbd_suretybill", String.join(".", "entry", "debtbillid"),
                new QFilter[]{new QFilter(String.join(".", "entry", "debtbillid"), "in", selectedIdList).and(String.join(".", "entry", "debttype"), "=", getDataEntityName())});
        return suretyBills.stream().map(d -> d.getLong(String.join(".", "entry", "debtbillid"))).collect(Collectors.toList());
    }

    /**
     * 修改是否构建保函
     */
    private void saveIsSuretyInfo(boolean isSurety, List<Long> idList) {
        // Loads just the issurety field of the given bills and sets the same value on each.
        DynamicObject[] isSuretyChangeList = TmcDataServiceHelper.load(this.getDataEntityName(), "issurety",
                new QFilter[]{new QFilter("id", "in", idList)});
        Arrays.stream(isSuretyChangeList).forEach(d -> d.set("issurety", isSurety));
        // The save runs only when at least one bill was loaded.
        if (EmptyUtil.isNoEmpty(isSuretyChangeList)) {
            SaveServiceHelper.save(isSuretyChangeList);
        }
    }

    private void viewSuretyListForm() {
        // Opens the surety bill list in a new main tab, filtered by getSuretyFilter and tagged
        // with dataSource=bizBill.
        ListShowParameter parameter = new ListShowParameter();
        parameter.setBillFormId("fbd_suretybill");
        parameter.setFormId("bos_list");
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        parameter.getListFilterParameter().setFilter(this.getSuretyFilter());
        parameter.getCustomParams().put("dataSource", "bizBill");
        this.getView().showForm(parameter);
    }

    private QFilter getSuretyFilter() {
        // Manual payable bills with iseditsuretyamount set are matched by bill number in
        // entry.applybillno. The rest are matched by id in entry.debtbillid. Example: bill X with
        // the flag set and bill id 5 without it give applybillno in [X] or debtbillid in [5]. If
        // no bill is found, the result is debtbillid in [], which matches no surety bill.
        if ("cdm_payablebill_ap_manual".equals(getDataEntityName())) {
            DynamicObjectCollection applyBills = QueryServiceHelper.query(getDataEntityName(),
                    PAYABLE_APPLY_PROPS, new QFilter[]{new QFilter("id", "in", this.getDebitIds())});
            List<DynamicObject> multiEntries = applyBills.stream().filter(d -> d.getBoolean(IS_EDIT_SURETY_AMOUNT)).collect(Collectors.toList());
            QFilter qFilter = null;
            if (EmptyUtil.isNoEmpty(multiEntries)) {
                List<String> isMultiEntryNos = multiEntries.stream().map(d -> d.getString(BILL_NO)).collect(Collectors.toList());
                qFilter = new QFilter("entry.applybillno", "in", isMultiEntryNos);
            }
            List<Long> singleEntryIds = applyBills.stream().filter(d -> !d.getBoolean(IS_EDIT_SURETY_AMOUNT)).map(d -> d.getLong("id")).collect(Collectors.toList());
            if (EmptyUtil.isNoEmpty(singleEntryIds)) {
                QFilter singleEntryFilter = new QFilter("entry.debtbillid", "in", singleEntryIds);
                if (null != qFilter) {
                    qFilter.or(singleEntryFilter);
                } else {
                    qFilter = singleEntryFilter;
                }
            }
            return qFilter != null ? qFilter : new QFilter("entry.debtbillid", "in", singleEntryIds);
        }
        // Every entity other than the manual payable bill is matched by SuretyHelper from the
        // debit ids and bill form id.
        return SuretyHelper.getBatchSuretyEntryFilter(this.getDebitIds(), getBillFormId());
    }

    private void viewSuretyReleaseListForm() {
        ListShowParameter parameter = new ListShowParameter();
        parameter.setBillFormId("fbd_suretyreleasebill");
        parameter.setFormId("bos_list");
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        // Release bills are matched by repaybillid among the repay ids and repaybilltype equal to
        // this entity.
        QFilter qFilter = new QFilter("repaybillid", "in", this.getRepayBillIds()).and("repaybilltype", "=", this.getDataEntityName());
        if (!QueryServiceHelper.exists("fbd_suretyreleasebill", new QFilter[]{qFilter})) {
            // When no release bill matches, the method returns without showing a list or a tip.
            return;
        }
        parameter.setCustomParam("viewSurety", true);
        parameter.getListFilterParameter().setFilter(qFilter);
        parameter.getCustomParams().put("dataSource", "bizBill");
        this.getView().showForm(parameter);
    }

    /**
     * Hooks that default to the selected rows; subclasses can point the release list or the surety
     * filter at other bill ids.
     */
    protected List<Long> getRepayBillIds() {
        return this.getSelectedIdList();
    }

    protected Long getRepayBillId() {
        return this.getSelectedId();
    }

    @SuppressWarnings("unchecked")
    protected List<Long> getDebitIds() {
        return this.getSelectedIdList();
    }

    private void suretyConfirm() {
        QFilter qFilter = SuretyHelper.getSuretyEntryFilterWithSave(getSelectedId(), getBillFormId());
        // Only enabled surety bills are opened; each match gets its own edit tab.
        qFilter.and("enable", "=", true);
        DynamicObject[] suretyBills = TmcDataServiceHelper.load("fbd_suretybill", "id", qFilter.toArray());
        if (EmptyUtil.isNoEmpty(suretyBills)) {
            for (DynamicObject suretyBill : suretyBills) {
                showSuretyForm(suretyBill);
            }
            // issurety is updated only when at least one surety bill was found.
            updateIsSuretyStatus();
        }
    }

    /**
     * 更改是否构建保函状态
     */
    private void updateIsSuretyStatus() {
        if (rewriteBill.contains(getDataEntityName())) {
            // Loads the single selected bill's issurety field and sets it true.
            DynamicObject bizBill = TmcDataServiceHelper.loadSingle(getDataEntityName(), "issurety",
                    new QFilter[]{new QFilter("id", "=", this.getSelectedId())});
            bizBill.set("issurety", true);
            SaveServiceHelper.save(new DynamicObject[]{bizBill});
        }
    }

    @SuppressWarnings("unchecked")
    private void suretyAppend() {
        Long selectedId = getSelectedId();
        // Append and release filter by entity name and open only the first matching bill, even
        // when several match.
        QFilter qFilter = SuretyHelper.getSuretyEntryFilterWithSave(selectedId, getDataEntityName());
        DynamicObject[] suretyAppends = TmcDataServiceHelper.load("fbd_surety_append", "id", qFilter.toArray());
        if (EmptyUtil.isNoEmpty(suretyAppends)) {
            showSuretyForm(suretyAppends[0]);
        }
    }

    @SuppressWarnings("unchecked")
    private void suretyRelease() {
        Long selectedId = getSelectedId();
        QFilter qFilter = SuretyHelper.getSuretyEntryFilterWithSave(selectedId, getDataEntityName());
        DynamicObject[] suretyReleases = TmcDataServiceHelper.load("fbd_suretyreleasebill", "id", qFilter.toArray());
        if (EmptyUtil.isNoEmpty(suretyReleases)) {
            showSuretyForm(suretyReleases[0]);
        }
    }

    private void showSuretyForm(DynamicObject suretyBill) {
        // Opens any surety-type bill in edit status in a new main tab; the form id comes from the
        // bill's own entity type, so one method serves surety, append and release bills.
        BillShowParameter parameter = new BillShowParameter();
        parameter.setStatus(OperationStatus.EDIT);
        parameter.setFormId(suretyBill.getDataEntityType().getName());
        parameter.setPkId(suretyBill.getPkValue());
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        this.getView().showForm(parameter);
    }

}
