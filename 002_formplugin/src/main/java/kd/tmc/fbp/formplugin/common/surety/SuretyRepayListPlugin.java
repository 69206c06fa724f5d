/*
 * Lets users of a list of bills linked to a letter of credit deduct the bill against surety bills,
 * undo that deduction, and view the related surety and release bills. beforeDoOperation cancels
 * "suretyrepay", "unaudit" or "viewsurety" when its check fails. afterDoOperation then opens the
 * deduction dialog, cancels the deduction through the release bills, or opens the lists. When the
 * dialog closes under the key CLOSE_BACK_KEY_SURETY_REPAY, closedCallBack packs its return data
 * into operation variables and runs "suretyrepay" on fbd_suretybill. Most helpers re-query the
 * bill by the selected id and by the entity id of the billlistap control.
 */
package kd.tmc.fbp.formplugin.common.surety;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.helper.SuretyHelper;
import kd.tmc.fbp.common.helper.TmcOperateServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.formplugin.list.AbstractTmcBillBaseList;

/**
 * @Description:保证金抵扣列表插件
 */
public class SuretyRepayListPlugin  extends AbstractTmcBillBaseList {

    /**
     * Fields read from fbd_suretyreleasebill; of these, cancelSuretyRepay uses only id.
     */
    private static final String SURETY_RELEASE_PROPS = String.join(",", "id", "amount", "billstatus", "repaybillid");
    /**
     * Fields fetched by getBizEntity; suretyRepay passes the arrival currency, amount and number
     * to the dialog.
     */
    private static final String BIZ_BILL_PROPS = "arrivalamount,arrivalno,arrivalcurrency,arrivaltype";

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        String operateKey = formOperate.getOperateKey();
        // Cancelling here keeps the operation from running, so a failed check shows its tip and
        // stops there.
        switch (operateKey) {
            case "suretyrepay":
                if (!checkSuretyRepay()) {
                    args.setCancel(true);
                }
                break;
            case "unaudit":
                if (!checkCanUnAudit()) {
                    args.setCancel(true);
                }
                break;
            case "viewsurety":
                if (!checkViewSurety()) {
                    args.setCancel(true);
                }
                break;
            default:
                break;
        }
    }

    /**
     * 校验是否已关联保证金
     * @return
     */
    private boolean checkViewSurety() {
        // The filter is built from the letter-of-credit ids of all selected rows, not the rows'
        // own ids; viewSuretyListForm uses the same filter.
        QFilter qFilter = SuretyHelper.getBatchSuretyEntryFilter(this.getSrcIds(), this.getBillFormId());
        if (!QueryServiceHelper.exists("fbd_suretybill", new QFilter[]{qFilter})) {
            this.getView().showTipNotification(ResManager.loadKDString("未关联保证金。", "SuretyRepayListPlugin_5", "tmc-fbp-formplugin" ));
            return false;
        }
        return true;
    }

    private boolean checkCanUnAudit() {
        List<Long> selectedIdList = this.getSelectedIdList();
        // An empty selection cancels unaudit without showing any message.
        if (EmptyUtil.isEmpty(selectedIdList)) {
            return false;
        }
        // Stops at the first selected bill that already has a deduction, so one such row blocks
        // the whole batch.
        for (Long id : selectedIdList) {
            if (SuretyHelper.alreadySuretyRepay(id,this.getEntityId())) {
                this.getView().showTipNotification(ResManager.loadKDString("已有下游单据，不允许反审核。", "SuretyRepayListPlugin_2", "tmc-fbp-formplugin" ));
                return false;
            }
        }
        return true;
    }

    /**
     * 校验当前保证金业务单据是否已抵扣
     * @return
     */
    private boolean checkSuretyRepay() {
        Long selectedId = this.getSelectedId();
        if(EmptyUtil.isEmpty(selectedId)){
            return false;
        }

        // getCurrId returns the same selected id that was checked just above.
        if(SuretyHelper.alreadySuretyRepay(getCurrId(),this.getEntityId())){
            this.getView().showTipNotification(ResManager.loadKDString("已使用过保证金抵扣，不允许再次使用保证金抵扣。", "SuretyRepayListPlugin_3", "tmc-fbp-formplugin" ));
            return false;
        }
        return true;
    }


    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
        switch (operateKey) {
            case "suretyrepay":
                // The deduction dialog opens only after the platform operation reports success.
                if(args.getOperationResult().isSuccess()){
                    suretyRepay();
                }
                break;
            case "cancelsuretyrepay":
                if (args.getOperationResult().isSuccess()) {
                    cancelSuretyRepay();
                }
                break;
            case "viewsurety":
                // Runs without checking the operation result.
                viewSuretyEvt();
                break;
            default:
                break;
        }
    }

    /**
     * 查看保证金管理/保证金调剂单列表
     */
    private void viewSuretyEvt() {
        // The surety list always opens; the release list opens only when matching release bills
        // exist.
        viewSuretyListForm();
        viewSuretyReleaseListForm();
    }

    /**
     * 查看保证金列表
     */
    private void viewSuretyListForm() {
        ListShowParameter parameter = new ListShowParameter();
        parameter.setBillFormId("fbd_suretybill");
        parameter.setFormId("bos_list");
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        QFilter qFilter = SuretyHelper.getBatchSuretyEntryFilter(this.getSrcIds(), this.getBillFormId());
        parameter.getListFilterParameter().setFilter(qFilter);
        parameter.getCustomParams().put("dataSource", "bizBill");
        this.getView().showForm(parameter);
    }

    /**
     * 查看保证金传递的调剂单
     */
    private void viewSuretyReleaseListForm() {
        ListShowParameter parameter = new ListShowParameter();
        parameter.setBillFormId("fbd_suretyreleasebill");
        parameter.setFormId("bos_list");
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        // Release bills are matched by the selected rows' ids together with the list's data entity
        // name as the bill type.
        QFilter qFilter = new QFilter("repaybillid","in",getSelectedIdList())
                        .and("repaybilltype","=", this.getDataEntityName());
        // If no release bill matches, no tab opens and no message is shown.
        if (!QueryServiceHelper.exists("fbd_suretyreleasebill", new QFilter[]{qFilter})) {
            return ;
        }
        parameter.setCustomParam("viewSurety",true);
        parameter.getListFilterParameter().setFilter(qFilter);
        parameter.getCustomParams().put("dataSource", "bizBill");
        this.getView().showForm(parameter);
    }

    /**
     * 取消调剂操作
     */
    private void cancelSuretyRepay() {
        // 查关联调剂单进行操作
        DynamicObjectCollection suretyReleases = loadSuretyReleaseByRepayBill(this.getCurrId());
        // A bill with no release records shows a tip and runs no cancel operation.
        if (EmptyUtil.isEmpty(suretyReleases)) {
            this.getView().showTipNotification(ResManager.loadKDString("不存在保证金抵扣记录。", "SuretyRepayListPlugin_6", "tmc-fbp-formplugin" ));
            return;
        }
        OperateOption operateOption = OperateOption.create();
        // The list's entity id is passed to the cancel operation as the debit bill type.
        operateOption.setVariableValue("debitType",this.getEntityId());

        // Every release bill tied to the current bill is cancelled in one batch call.
        List<Long> suretyIds = suretyReleases.stream().map(d -> d.getLong("id")).collect(Collectors.toList());
        OperationResult suretyRepay = TmcOperateServiceHelper.execOperate("cancelsuretyrepay", "fbd_suretyreleasebill", suretyIds.toArray(), operateOption);
        if(suretyRepay.isSuccess()){
            this.getView().showSuccessNotification(ResManager.loadKDString("取消保证金抵扣成功。", "SuretyRepayListPlugin_8", "tmc-fbp-formplugin" ));
        }
    }

    /**
     * 通过抵扣单查询
     */
    public static DynamicObjectCollection loadSuretyReleaseByRepayBill(Long repayBillId) {
        // Public and static, so callers can look up release bills by bill id without a view.
        QFilter qFilter = new QFilter("repaybillid", "=", repayBillId);
        return QueryServiceHelper.query("fbd_suretyreleasebill", SURETY_RELEASE_PROPS, qFilter.toArray());
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);
        // Only the dialog opened by suretyRepay uses this action id; a close with no return data
        // does nothing.
        if(StringUtils.equals("CLOSE_BACK_KEY_SURETY_REPAY",evt.getActionId()) && null != evt.getReturnData()){
            Map<String, Object> returnDataMap = (Map<String, Object>) evt.getReturnData();
            OperateOption operateOption = OperateOption.create();
            String returnData = SerializationUtils.toJsonString(returnDataMap);
            operateOption.setVariableValue("returnDataMap",returnData);
            operateOption.setVariableValue("debitId",this.getCurrId().toString());
            operateOption.setVariableValue("debitType",this.getEntityId());
            // valueMap is keyed by surety bill id; its keys become the ids the operation runs on,
            // while its first value supplies the deduct type and interest.
            Map<Long, DynamicObject> dataMap = (Map<Long, DynamicObject>) returnDataMap.get("valueMap");
            // Only the first entry's deduct type and repay interest are sent; if the map is empty,
            // those two variables are never set.
            DynamicObject repayEntry = dataMap.values().stream().findFirst().orElse(null);
            if (EmptyUtil.isNoEmpty(repayEntry)) {
                operateOption.setVariableValue("repayType",repayEntry.getString("deducttype"));
                operateOption.setVariableValue("repayIntAmt",repayEntry.getBigDecimal("repayintamount").toString());
            }
            // getSrcId queries the bill again to pass its letter-of-credit id as the release debt
            // bill id.
            operateOption.setVariableValue("suretyReleaseDebtBillIdStr",this.getSrcId().toString());
            List<Long> suretyBillIds = dataMap.entrySet().stream().map(Map.Entry::getKey).collect(Collectors.toList());
            OperationResult suretyRepay = TmcOperateServiceHelper.execOperate("suretyrepay", "fbd_suretybill", suretyBillIds.toArray(), operateOption);
            if(suretyRepay.isSuccess()){
                this.getView().showSuccessNotification(ResManager.loadKDString("保证金抵扣成功，对应保证金单据已完成存出。", "SuretyRepayListPlugin_0", "tmc-fbp-formplugin" ));
            }

        }
    }


    /**
     * 弹出保证金抵扣弹框
     */
    private void suretyRepay() {
        DynamicObject bizEntity = this.getBizEntity();
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("fbd_suretyentry");
        parameter.getCustomParams().put("srcId",this.getSrcId());
        parameter.getCustomParams().put("srcEntity",this.getEntityId());
        parameter.getCustomParams().put("bizId",this.getCurrId());
        long arrivalCurrencyId = bizEntity.getLong("arrivalcurrency");
        // srcCurrencyId is left out of the dialog parameters when arrivalcurrency is empty.
        if (EmptyUtil.isNoEmpty(arrivalCurrencyId)) {
            parameter.getCustomParams().put("srcCurrencyId",arrivalCurrencyId);
        }
        parameter.getCustomParams().put("todoamount",bizEntity.getBigDecimal("arrivalamount"));
        parameter.getCustomParams().put("bizno",bizEntity.getString("arrivalno"));
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        // This callback key is what closedCallBack matches to start the deduction.
        parameter.setCloseCallBack(new CloseCallBack(this, "CLOSE_BACK_KEY_SURETY_REPAY"));
        this.getView().showForm(parameter);
    }
    /**
     * 返回当前单据关联的信用证id
     * @return
     */
    protected Long getSrcId(){
        // Reads only the lettercredit field of the currently selected bill.
        DynamicObject bizBill = QueryServiceHelper.queryOne(this.getEntityId(), "lettercredit", new QFilter[]{new QFilter("id", "=", this.getCurrId())});
        return bizBill.getLong("lettercredit");
    }

    private List<Long> getSrcIds(){
        // Returns one lettercredit id per selected row found, so rows that share a credit give
        // repeated ids.
        DynamicObjectCollection bizBills = QueryServiceHelper.query(this.getEntityId(), "lettercredit", new QFilter[]{new QFilter("id", "in", getSelectedIdList())});
        return bizBills.stream().map(d->d.getLong("lettercredit")).collect(Collectors.toList());
    }

    /**
     * 获取单据基本信息
     * @return
     */
    private DynamicObject getBizEntity(){
        return QueryServiceHelper.queryOne(this.getEntityId(), BIZ_BILL_PROPS, new QFilter[]{new QFilter("id", "=", this.getCurrId())});
    }

    private Long getCurrId(){
        return this.getSelectedId();
    }

    private String getEntityId(){
        // The entity id of the list control serves as the bill type in queries and in operation
        // variables.
        BillList billList = this.getControl("billlistap");
        return billList.getEntityId();
    }
}
