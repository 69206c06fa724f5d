/*
 * Repayment bill edit plugin that blocks unaudit when SuretyHelper reports a downstream surety
 * repayment. It also drives the embedded list control suretyreleaselistap so that it shows only
 * audited release bills whose repaybillid is this bill's id. The filter is added both through a
 * set-filter listener and before data binding, and clicked rows open in view mode. For a new bill
 * the filter matches nothing.
 */
package kd.tmc.fbp.formplugin.common.surety;

import java.util.EventObject;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.ShowType;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.bos.orm.query.QFilter;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.helper.SuretyHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

public class SuretyRepayEditPlugin extends AbstractBillPlugIn implements HyperLinkClickListener {

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        String operateKey = formOperate.getOperateKey();
        // Only unaudit is checked; every other operation passes through.
        switch (operateKey) {
            case "unaudit":
                if (!checkCanUnAudit()) {
                    args.setCancel(true);
                }
        }
    }

    private boolean checkCanUnAudit() {
        Long id = (Long) this.getModel().getValue("id");
        String entityId = this.getView().getEntityId();
        // The bill id and the view's entity id decide whether downstream surety documents exist;
        // if they do, unaudit is refused with a tip.
        if (SuretyHelper.alreadySuretyRepay(id, entityId)) {
            this.getView().showTipNotification(ResManager.loadKDString("已有下游单据，不允许反审核。", "SuretyRepayListPlugin_2", "tmc-fbp-formplugin"));
            return false;
        }
        return true;
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        BillList suretyReleaseListAp = this.getControl("suretyreleaselistap");
        // Listeners are attached only for saved bills and when the control exists. The filter is
        // computed once here and added again each time the list sets its filters.
        if (!(OperationStatus.ADDNEW == this.getView().getFormShowParameter().getStatus()) && suretyReleaseListAp != null) {
            suretyReleaseListAp.addHyperClickListener(this);
            QFilter qFilter = getQFilter();
            suretyReleaseListAp.addSetFilterListener(setFilterEvent -> {
               setFilterEvent.getQFilters().add(qFilter);
            });
        }
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // Adds the same filter to the list's filter parameter and refreshes it, so the first load
        // is already restricted.
        initTabListFilter();
    }

    private void initTabListFilter() {
        BillList billListAp = this.getControl("suretyreleaselistap");
        if (EmptyUtil.isEmpty(billListAp)) {
            return;
        }
        QFilter qFilter = getQFilter();
        billListAp.getFilterParameter().getQFilters().add(qFilter);
        billListAp.refreshData();
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent evt) {
        // The clicked row's own entity and primary key are opened read-only in a new main tab.
        BillList sourceBill = (BillList) evt.getSource();
        String formId = sourceBill.getEntityId();
        Object pkId = sourceBill.getFocusRowPkId();
        BillShowParameter showParameter = new BillShowParameter();
        showParameter.setFormId(formId);
        showParameter.setPkId(pkId);
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        showParameter.setStatus(OperationStatus.VIEW);
        this.getView().showForm(showParameter);
    }

    private QFilter getQFilter() {
        if (OperationStatus.ADDNEW == this.getView().getFormShowParameter().getStatus()) {
            // "1=2" matches no rows, so a new, unsaved bill shows an empty release list.
            return QFilter.of("1=2");
        }
        Long pkId = (Long) this.getModel().getValue("id");
        QFilter qFilter = new QFilter("repaybillid", "=", pkId);
        // Only audited release bills are listed.
        qFilter.and("billstatus", "=", BillStatusEnum.AUDIT.getValue());
        return qFilter;
    }
}
