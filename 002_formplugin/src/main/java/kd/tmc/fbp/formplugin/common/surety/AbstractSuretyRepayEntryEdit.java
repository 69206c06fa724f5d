/*
 * Keeps a one-row surety deposit grid on a debt bill form in step with the deposit bill that
 * SuretyHelper finds for the debt. It also lets the user offset repayment against that deposit
 * through the issuretyrepay toggle. After binding, deposit fields are copied into the grid and
 * locked, and the toggle and panel are shown or hidden. Flipping the toggle then checks currencies
 * and either refills the grid with a required repay amount or clears it. Subclasses supply the
 * debt bill and its currency property name, and every lookup starts from them; a link in the grid
 * opens the deposit bill read-only.
 */
package kd.tmc.fbp.formplugin.common.surety;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.helper.SuretyHelper;
import kd.tmc.fbp.common.helper.TmcViewInputHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

public abstract class AbstractSuretyRepayEntryEdit extends AbstractBasePlugIn implements HyperLinkClickListener {

    @Override
    public void registerListener(EventObject e) {
        // A layout may lack the grid, so the link listener is attached only when the control
        // exists.
        EntryGrid entry = this.getControl("entry_surety");
        if (null != entry) {
            entry.addHyperClickListener(this);
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        //初始化保证金信息单据体内容
        this.initSuretyInfo();
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        // Only issuretyrepay is handled; changes to any other property fall through to the empty
        // default.
        String name = e.getProperty().getName();
        switch (name) {
            //是否保证金抵扣值变化
            case "issuretyrepay":
                this.isSuretyRepayEvt();
                break;
            default:
                break;
        }
    }

    private void isSuretyRepayEvt() {
        // When turned on, the currency check must pass before the grid is refilled, the repay
        // amount becomes required and the surety panel is shown; a failed check stops there. When
        // turned off, the panel is hidden, the requirement is dropped and all grid rows are
        // deleted, so no offset data is kept.
        if (this.getModel().getDataEntity().getBoolean("issuretyrepay")) {
            //校验不通过，不触发后续逻辑
            if (!checkSuretyRepay()) {
                return;
            }
            this.setSuretyInfo();
            //是否保证金抵扣为true，则抵扣金额必填
            TmcViewInputHelper.registerMustInput(this.getView(), true, "suretyrepayamt");
            //字段显示隐藏仅能通过此设置整个分录显示隐藏
            this.getView().setVisible(true, "advconap_surety");
        } else {
            this.getView().setVisible(false, "advconap_surety");
            TmcViewInputHelper.registerMustInput(this.getView(), false, "suretyrepayamt");
            this.getModel().deleteEntryData("entry_surety");
        }
    }

    /**
     * 校验保证金抵扣
     */
    protected boolean checkSuretyRepay() {
        // Fails without touching the toggle when no deposit bill is found or the debt currency is
        // empty. On a mismatch it also resets the toggle and shows an error. Example: debt
        // currency id 1 against deposit currency id 2 returns false with the error; equal ids
        // return true.
        long debitCurrencyId = getDebitCurrencyId();
        DynamicObject surety = this.loadSurety();
        if (EmptyUtil.isEmpty(surety) || EmptyUtil.isEmpty(debitCurrencyId)) {
            //无保证金单据或无债务币种，校验不通过
            return false;
        } else {
            long suretyCurrencyId = surety.getLong("currency");
            if (debitCurrencyId != suretyCurrencyId) {
                this.getModel().setValue("issuretyrepay", false);
                this.getView().showErrorNotification(ResManager.loadKDString("债务单据币种与保证金币种不一致，不能进行抵扣。",
                        "AbstractSuretyRepayEntryEdit_0", "tmc-fbp-formplugin"));
                return false;
            }
            return true;
        }
    }

    /**
     * 加载保证金
     * @return
     */
    protected DynamicObject loadSurety() {
        // Matches the audited fbd_suretybill whose entry points at this debt bill id, reading only
        // its currency for the comparison.
        QFilter qFilter = new QFilter("entry.debtbillid", "=", this.getDebitBill().getLong("id"));
        qFilter.and("billstatus", "=", BillStatusEnum.AUDIT.getValue());
        return QueryServiceHelper.queryOne("fbd_suretybill", "currency", new QFilter[]{qFilter});
    }

    /**
     * 获取债务单据币种
     */
    protected long getDebitCurrencyId() {
        DynamicObject debitBill = this.getDebitBill();
        // Both the bill and its currency object must be present; otherwise 0 is returned as the
        // no-currency value.
        if (EmptyUtil.isNoEmpty(debitBill)
                && EmptyUtil.isNoEmpty(debitBill.getDynamicObject(this.getDebitCurrencyProp()))) {
            return debitBill.getDynamicObject(this.getDebitCurrencyProp()).getLong("id");
        }
        return 0L;
    }

    protected abstract String getDebitCurrencyProp();

    /**
     * 保证金相关信息初始设置
     */
    protected void initSuretyInfo() {
        this.setSuretyInfo();
        this.setSuretyEntryVisible();
        // Clearing the dirty flag after the fill means values copied in during binding don't count
        // as user edits.
        this.getModel().setDataChanged(false);
    }
    /**
     * 保证金信息设置
     */
    protected void setSuretyInfo() {
        DynamicObject suretyBill = this.getSuretyBill();
        // With no deposit bill, the toggle is hidden and forced off, and any rows filled earlier
        // are deleted so stale deposit data can't remain.
        if (EmptyUtil.isEmpty(suretyBill)) {
            // 无可关联保证金信息单据时，隐藏是否保证金抵扣
            this.getView().setVisible(false, "issuretyrepay");
            this.getModel().setValue("issuretyrepay", false);
            //防止在此之前分录已填好数据，清空分录
            this.getModel().deleteEntryData("entry_surety");
            return;
        }
        //保证金信息单据体单据数据设置
        this.fillEntryData(suretyBill);
        //保证金信息单据字段不可编辑
        this.setEntryFieldEnable();
        //有可关联保证金信息单据，显示是否保证金抵扣
        this.getView().setVisible(true, "issuretyrepay");
    }

    /**
     * Only the on state registers the repay amount as required; the off state just hides the
     * panel.
     */
    protected void setSuretyEntryVisible() {
        //单据体显示与否的依据为是否保证金抵扣
        if (this.getModel().getDataEntity().getBoolean("issuretyrepay")) {
            this.getView().setVisible(true, "advconap_surety");
            TmcViewInputHelper.registerMustInput(this.getView(), true, "suretyrepayamt");
        } else {
            this.getView().setVisible(false, "advconap_surety");
        }
    }

    private DynamicObject getSuretyBill() {
        DynamicObject debtBill = this.getDebitBill();
        if (EmptyUtil.isEmpty(debtBill)) {
            return null;
        }
        // Null here, when the subclass has no debt bill, is what makes setSuretyInfo hide the
        // toggle.
        return SuretyHelper.loadSuretyBillByDebit(debtBill.getLong("id"));
    }

    protected abstract DynamicObject getDebitBill();

    /**
     * 保证金信息单据体填充
     * @param suretyBill
     */
    private void fillEntryData(DynamicObject suretyBill) {
        // Only one row map is ever built. If the grid already has rows, the repay amount from row
        // 0 is carried into it so a user-entered offset survives the refill. Every other column is
        // taken fresh from the deposit bill.
        List<Map<String, Object>> listSurety = new ArrayList<>(1);
        Map<String, Object> mapSurety = new HashMap<>(16);
        //已填好数据分录
        DynamicObjectCollection existSuretyEntries = this.getModel().getEntryEntity("entry_surety");
        if (EmptyUtil.isEmpty(existSuretyEntries)) {
            AbstractSuretyRepayEntryEdit.setSuretyEntry(suretyBill, mapSurety);
            listSurety.add(mapSurety);
        } else {
            AbstractSuretyRepayEntryEdit.setSuretyEntry(suretyBill, mapSurety);
            mapSurety.put("suretyrepayamt", existSuretyEntries.get(0).get("suretyrepayamt"));
            listSurety.add(mapSurety);
        }
        AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
        // The fill runs between beginInit and endInit, then updateView redraws the grid so the new
        // values appear.
        model.beginInit();
        TmcViewInputHelper.batchFillEntity("entry_surety", model, listSurety);
        model.endInit();
        this.getView().updateView("entry_surety");
    }

    private static void setSuretyEntry(DynamicObject suretyBill, Map<String, Object> suretyEntry) {
        // Reference fields are copied as objects via get, text via getString, amounts as
        // BigDecimal and dates as Date, each under a surety-prefixed column name.
        suretyEntry.put("suretybill", suretyBill);
        suretyEntry.put("suretyinvestorgtype", suretyBill.getString("investorgtype"));
        suretyEntry.put("suretyfinorg", suretyBill.get("finorginfo"));
        suretyEntry.put("suretyfinorgother", suretyBill.getString("finorgother"));
        suretyEntry.put("suretyaccount", suretyBill.get("settleaccount"));
        suretyEntry.put("suretycurrency", suretyBill.get("currency"));
        suretyEntry.put("suretyamount", suretyBill.getBigDecimal("amount"));
        suretyEntry.put("suretysurplusamount", suretyBill.getBigDecimal("surplusamount"));
        suretyEntry.put("suretyintdate", suretyBill.getDate("intdate"));
        suretyEntry.put("suretyterm", suretyBill.getString("term"));
        suretyEntry.put("suretyexpiredate", suretyBill.getDate("expiredate"));
    }

    /**
     * 设置单据体单据字段不可编辑
     */
    private void setEntryFieldEnable() {
        int rowCount = this.getModel().getEntryRowCount("entry_surety");
        // Locks every copied column in each row; suretyrepayamt is left out so it stays editable.
        for (int i = 0; i < rowCount; ++i) {
            this.getView().setEnable(false, i, "suretybill", "suretyinvestorgtype", "suretyfinorg", "suretyfinorgother",
                    "suretyaccount", "suretycurrency", "suretyamount", "suretysurplusamount", "suretyintdate", "suretyterm", "suretyexpiredate");
        }
    }

    public void hyperLinkClick(HyperLinkClickEvent evt) {
        String fieldName = evt.getFieldName();
        switch (fieldName) {
            case "suretybill":
                // Only the suretybill column reacts, and a row index of -1 is ignored.
                int rowIndex = evt.getRowIndex();
                if (rowIndex > -1) {
                    // 行索引不能小于0
                    DynamicObject entry = this.getModel().getEntryRowEntity("entry_surety", rowIndex);
                    DynamicObject suretyBill = entry.getDynamicObject("suretybill");
                    // Opens the deposit bill in view status on a new main tab; an empty link cell
                    // shows a tip instead.
                    if (EmptyUtil.isNoEmpty(suretyBill)) {
                        BillShowParameter parameter = new BillShowParameter();
                        parameter.setFormId("fbd_suretybill");
                        parameter.setPkId(suretyBill.getLong("id"));
                        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                        parameter.setStatus(OperationStatus.VIEW);
                        this.getView().showForm(parameter);
                    } else {
                        this.getView().showTipNotification(ResManager.loadKDString("您所查询的数据不存在，请检查后再进行操作。", "AbstractSuretyRepayEntryEdit_1", "tmc-fbp-formplugin"));
                    }
                }
                break;
            default:
                break;
        }
    }
}
