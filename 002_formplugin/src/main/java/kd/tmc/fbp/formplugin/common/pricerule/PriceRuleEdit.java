/*
 * Form plugin for a pricing-rule dialog opened from a business bill. It limits the pricing-rule
 * lookup by the parent bill's currencies, prefills fields from the caller's custom parameters and
 * hands the result back to the caller. registerListener hooks both F7 events, and beforeF7Select
 * routes to priceRuleFilter, which reads the parent view's model, so a parent view must exist. The
 * ok operation returns the whole data entity only once a reference date is set. In a modal dialog,
 * opening a rule's detail instead returns its primary key and closes.
 */
package kd.tmc.fbp.formplugin.common.pricerule;

import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FieldTip;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.field.events.BeforeF7ViewDetailEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.enums.ProductTypeEnum;
import kd.tmc.fbp.common.enums.TcBillStatusEnum;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcViewInputHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * @Description 定价规则
 */
public class PriceRuleEdit extends AbstractBasePlugIn implements BeforeF7SelectListener {

    /**
     * These field keys are shared by the model, the view controls and the custom parameter names
     * read in afterCreateNewData.
     */
    public static final String FPRICERULE = "pricerule";
    public static final String REFERDATE = "referdate";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);

        BasedataEdit priceRule = this.getView().getControl(FPRICERULE);
        priceRule.addBeforeF7SelectListener(this);

        // Adds the detail-view handler, so beforeF7ViewDetail runs when a selected pricing rule is
        // opened.
        Optional.ofNullable(priceRule).ifPresent(c -> c.addBeforeF7ViewDetailListener(this::beforeF7ViewDetail));
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent arg) {
        // 获取字段标识
        String fieldKey = arg.getProperty().getName();
        if (StringUtils.equals(fieldKey, FPRICERULE)) {
            priceRuleFilter(arg);
        }
    }

    /**
     * 定价规则的过滤条件
     *
     * @param arg
     */
    protected void priceRuleFilter(BeforeF7SelectEvent arg) {
        // The cast assumes the lookup opens as a list, whose filter parameter receives the
        // currency filter below.
        ListShowParameter showParameter = (ListShowParameter) arg.getFormShowParameter();

        IFormView parentView = getView().getParentView();
        String entityId = parentView.getEntityId();
        IDataModel model = parentView.getModel();
        // Only structured deposit, forward rate agreement and swap bills get a filter, and only
        // once past SAVE status; any other case gets no filter from this method.
        if (ProductTypeEnum.STRUCTDEPOSIT.getEntity().equals(entityId) ||
                ProductTypeEnum.FORWRATEAGREE.getEntity().equals(entityId) ||
                ProductTypeEnum.SWAP.getEntity().equals(entityId)) {
            String billstatus = (String) model.getValue("billstatus");
            if (!BillStatusEnum.SAVE.getValue().equals(billstatus)) {
                List<Long> currencyIds = new ArrayList<>(2);
                DynamicObject currency = (DynamicObject) model.getValue("currency");
                // The bill's currency must be set at this point; its id is always the first entry
                // of currencyIds.
                currencyIds.add(currency.getLong("id"));
                if (ProductTypeEnum.SWAP.getEntity().equals(entityId)) {
                    String swapType = (String) model.getValue("rateswaptype");
                    // A currency swap has two currencies, so a rule qualifies only if its markets
                    // cover both; any other swap type falls back to the single-currency filter.
                    if ("currency".equals(swapType)) {
                        DynamicObject reccurrency = (DynamicObject) model.getValue("reccurrency");
                        currencyIds.add(reccurrency.getLong("id"));

                        QFilter qFilter = new QFilter("markets.fbasedataid.currency.id", "in", currencyIds);
                        // The in query returns rules whose markets include either currency, and
                        // the loop narrows them to rules covering both. Example: paying CNY and
                        // receiving USD, a rule with CNY and USD markets is kept, while a rule
                        // with only CNY markets is dropped.
                        DynamicObject[] pricerules = TmcDataServiceHelper.load("md_pricerule", "id,markets", qFilter.toArray());
                        if (pricerules != null) {
                            List<Long> priceruleIds = new ArrayList<>();
                            for (DynamicObject pricerule : pricerules) {
                                DynamicObjectCollection markets = pricerule.getDynamicObjectCollection("markets");
                                // Collects the distinct currency ids across the rule's markets;
                                // each market's base data must carry a currency.
                                Set<Long> ids = markets.stream().map(e ->
                                        e.getDynamicObject("fbasedataid").getDynamicObject("currency").getLong("id")).collect(Collectors.toSet());
                                if (ids.contains(currency.getLong("id")) && ids.contains(reccurrency.getLong("id"))) {
                                    priceruleIds.add(pricerule.getLong("id"));
                                }
                            }
                            // Restricts the list to the matched rule ids; when load returns null,
                            // no filter is set at all.
                            showParameter.getListFilterParameter().setFilter(new QFilter("id", "in", priceruleIds));
                        }
                    } else {
                        QFilter qFilter = new QFilter("markets.fbasedataid.currency.id",
                                "=", currency.getLong("id"));
                        showParameter.getListFilterParameter().setFilter(qFilter);
                    }
                } else {
                    QFilter qFilter = new QFilter("markets.fbasedataid.currency.id",
                            "=", currency.getLong("id"));
                    showParameter.getListFilterParameter().setFilter(qFilter);
                }
            }
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // Reads custom parameters from the caller: the pricing rule id as a Long and the reference
        // date as text in yyyy-MM-dd form. Each is applied only when present.
        Long pricerule = (Long) this.getView().getFormShowParameter().getCustomParam(FPRICERULE);
        String referdate = (String) this.getView().getFormShowParameter().getCustomParam(REFERDATE);
        if (EmptyUtil.isNoEmpty(pricerule)) {
            this.getModel().setValue(FPRICERULE, pricerule);
        }
        if (EmptyUtil.isNoEmpty(referdate)) {
            this.getModel().setValue(REFERDATE, DateUtils.stringToDate(referdate, "yyyy-MM-dd"));
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // When the dialog is opened from the yield line form, the pricing rule is neither required
        // nor shown.
        if ("md_yieldline".equals(this.getView().getFormShowParameter().getParentFormId())) {
            TmcViewInputHelper.registerMustInput(this.getView(), false, FPRICERULE);
            this.getView().setVisible(false, FPRICERULE);
        }

        // 上级传入的业务单据状态，存续/结束/已提交/已审核时定价规则不可编辑
        Object bizBillStatus = this.getView().getFormShowParameter().getCustomParam("billstatus");
        if (TcBillStatusEnum.SURVIVAL.getValue().equals(bizBillStatus) ||
                TcBillStatusEnum.FINISH.getValue().equals(bizBillStatus) ||
                TcBillStatusEnum.SUBMIT.getValue().equals(bizBillStatus) ||
                TcBillStatusEnum.AUDIT.getValue().equals(bizBillStatus)) {
            this.getView().setEnable(false, FPRICERULE);
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);

        // The event source is cast to AbstractOperate to read the operation key, and only the ok
        // operation is handled.
        String operate = ((AbstractOperate) args.getSource()).getOperateKey();
        if ("ok".equals(operate)) {
            Date referDate = (Date) getModel().getValue(REFERDATE);
            // A missing reference date shows an error tip on that field and leaves the dialog
            // open, so nothing is returned.
            if (EmptyUtil.isEmpty(referDate)) {
                FieldTip tip = new FieldTip();
                tip.setFieldKey(REFERDATE);
                tip.setLevel(FieldTip.FieldTipsLevel.Error);
                tip.setSuccess(false);
                tip.setTip(ResManager.loadKDString("参考日期不能为空", "PriceRuleEdit_0", "tmc-tbp-formplugin"));
                getView().showFieldTip(tip);
            } else {
                this.getView().returnDataToParent(getModel().getDataEntity());
                // Marks the model as unchanged before closing, so the close does not treat the
                // returned data as unsaved edits.
                this.getModel().setDataChanged(false);
                this.getView().close();
            }
        }
    }

    /**
     * 查看定价规则
     *
     * @param event f7查看详情事件
     */
    private void beforeF7ViewDetail(BeforeF7ViewDetailEvent event) {
        Object pkId = event.getPkId();
        BasedataEdit source = (BasedataEdit) event.getSource();
        String key = source.getKey();
        // This applies only to the pricing rule field, and only when this form itself is shown
        // modally; otherwise the event is left alone.
        if (FPRICERULE.equals(key) &&
                ShowType.Modal.equals(this.getView().getFormShowParameter().getOpenStyle().getShowType())) {
            Map<String, Object> returnData = new HashMap<>(1);
            // The parent receives a one-entry map keyed pkId, not the data entity that the ok
            // operation returns, so a close callback can get either shape.
            returnData.put("pkId", pkId);
            this.getView().returnDataToParent(returnData);
            this.getView().close();
        }
    }
}
