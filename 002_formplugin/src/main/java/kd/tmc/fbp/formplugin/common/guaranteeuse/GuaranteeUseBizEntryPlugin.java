/*
 * Form plugin for business bills that carry a guarantee-contract entry ("entry_gcontract"). It
 * narrows the guarantee-contract lookup by audit status, debtor, guarantee way and the contracts
 * already chosen on other rows. It keeps each row's amount and ratio in step with the bill's
 * business amount whenever either side changes. When an existing bill is shown, it fills the entry
 * from saved "gm_guaranteeuse" records, and on submit it checks each row against the contract's
 * available duty amount, asking the user before it submits again. Property names are resolved per
 * bill through getBizPropName, which subclasses can override. Credit-guarantee rows on syndicated
 * or bond bills take a separate per-credit-limit path through getLoanContractSlUseEntry. The page
 * cache carries state between events: the operation variables saved before the confirmation, and
 * flags read when rows are deleted or the entry is loaded.
 */
package kd.tmc.fbp.formplugin.common.guaranteeuse;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.EntryProp;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Control;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.BeforeFieldPostBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.constant.Constants;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.enums.CreditorTypeEnum;
import kd.tmc.fbp.common.enums.GuaUseStatusEnum;
import kd.tmc.fbp.common.enums.GuaranteeWayEnum;
import kd.tmc.fbp.common.helper.GuaranteeEntryHelper;
import kd.tmc.fbp.common.helper.GuaranteeUseHelper;
import kd.tmc.fbp.common.helper.TmcBusinessBaseHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcViewInputHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;

public class GuaranteeUseBizEntryPlugin extends AbstractBasePlugIn implements BeforeF7SelectListener {
    /**
     * Callback id for the confirmation box that verifyGuaranteeContractAmt opens; confirmCallBack
     * re-submits only for this id.
     */
    public static final String CONFIRM_GUARANTEE_AMOUNT = "confirm_guarantee_amount";
    /**
     * Operation variable set when submit is invoked again after the user answers Yes; its presence
     * makes verifyGuaranteeContractAmt return at once, so the same check does not ask a second
     * time.
     */
    public static final String AFTER_CONFIRM = "afterConfirm";
    /**
     * Key of the entry entity that holds one guarantee contract per row, with its amount, ratio,
     * exchange rate and status.
     */
    public static final String ENTRY_GUARANTEE_CONTRACT = "entry_gcontract";

    // 担保使用单查询字段
    protected final String[] GUARANTEE_USE_PROPS = new String[]{
            "gcomment", "gcontract", "gamount",  // 拆分明细
            "gcontract.amount", "gcontract.currency", // 担保合同信息
            "gratio", "gexchrate",
            "gsrcbillid", "gsrcbilltype", "gdebtbalance",
            "gsrcbillbizamount" // 来源单据业务金额
    };
    /**
     * Maps bill-side guarantee-way codes to the values stored in a contract's guaranteeway field;
     * convertGuaranteeWay passes codes missing from the map through unchanged.
     */
    private static Map<String, String> guaranteeWayMap = new HashMap<>(8);

    static {
        guaranteeWayMap.put("2", "ensure");
        guaranteeWayMap.put("3", "ensuamt");
        guaranteeWayMap.put("4", "mortgage");
        guaranteeWayMap.put("5", "pledge");
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        BasedataEdit gContract = this.getView().getControl("gcontract");
        if (gContract != null) {
            gContract.addBeforeF7SelectListener(this);
        }
    }

    /**
     * 拆分明细, 担保合同选择前置事件
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        // Only the guarantee-contract lookup is filtered; lookups on every other field open
        // unchanged.
        String key = evt.getProperty().getName();
        if (!key.equals("gcontract")) {
            return;
        }

        // Starts the filter at audited contracts only. Each addQFilter_ helper adds its own
        // conditions to this same object, and returns false after showing a tip and cancelling the
        // event when a field it needs is empty, so the lookup does not open.
        QFilter gQF = new QFilter("billstatus", "=", BillStatusEnum.AUDIT.getValue());

        if (!addQFilter_debtor(evt, gQF)) {
            return;
        }
        if (!addQFilter_guaranteeWay(evt, gQF)) {
            return;
        }

        // The current row's contract is read by the entry's current row index, because the event
        // itself carries no row.
        DynamicObjectCollection gcs = getModel().getEntryEntity(ENTRY_GUARANTEE_CONTRACT);
        int currIdx = this.getModel().getEntryCurrentRowIndex(ENTRY_GUARANTEE_CONTRACT);
        DynamicObject gCon = (DynamicObject) this.getModel().getValue("gcontract", currIdx);

        if (EmptyUtil.isNoEmpty(gcs)) {
            List<Long> gcIds = new ArrayList<>(gcs.size());
            for (DynamicObject gc : gcs) {
                DynamicObject contract = gc.getDynamicObject("gcontract");
                //【非空】且【不是当前行存储的合同】
                if (contract != null && (gCon == null || gCon.getLong("id") != contract.getLong("id"))) {
                    gcIds.add(contract.getLong("id"));
                }
            }
            // With no other contract on the entry, the not_in condition is left out entirely.
            if (EmptyUtil.isNoEmpty(gcIds)) {
                gQF.and(new QFilter("id", QCP.not_in, gcIds));
            }
        }

        //获取该界面的原始表单id
        String entityName = TmcBusinessBaseHelper.getBillFormId(this.getModel().getDataEntity().getDataEntityType().getName());
        // On credit-limit bills only contracts whose guarantee variety is a credit guarantee are
        // offered; on every other bill only those whose variety is not a credit guarantee.
        gQF.and(new QFilter("guaranteevarieties.creditguarantee", QCP.equals, "cfm_creditlimit".equals(entityName)));

        //先选中控件中的数据
        ListShowParameter showParam = (ListShowParameter) evt.getFormShowParameter();
        if (gCon != null) {
            // Pre-selects the row's current contract in the list.
            showParam.setSelectedRow(gCon.getPkValue());
        }
        showParam.getListFilterParameter().getQFilters().add(gQF);
    }

    private boolean addQFilter_guaranteeWay(BeforeF7SelectEvent evt, QFilter gQF) {
        // The guarantee-way property may be a plain field or a "parent.child" path into a
        // referenced object; for a path, only the first two segments are used.
        String gWayPropName = getGuaranteeWayProp();

        String gWays = null;
        if (gWayPropName.indexOf('.') > 0) {
            String[] gWayProps = gWayPropName.split("\\.");
            String gWayParent = gWayProps[0];
            String gWayProp = gWayProps[1];
            DynamicObject gWayPDO = (DynamicObject) getModel().getValue(gWayParent);
            if (gWayPDO != null) {
                gWays = gWayPDO.getString(gWayProp);
            }
        } else {
            // A plain field is read as a string of comma-separated codes.
            gWays = (String) getModel().getValue(gWayPropName);
        }

        // Empty means null, or nothing but commas: ",," becomes "" after the replace, so the user
        // is asked to choose a guarantee way and the lookup is cancelled.
        if (gWays == null || EmptyUtil.isEmpty(gWays.replaceAll(",", ""))) {
            getView().showTipNotification(ResManager.loadKDString("请先选择担保方式。", "GuaranteeUseBizEntryPlugin_1", "tmc-fbp-formplugin"));
            evt.setCancel(true);
            return false;
        }

        // Example: ",2,x" splits to ["", "2", "x"] and converts to ["", "ensure", "x"]; the empty
        // element is skipped below.
        String[] gWaysArr = gWays.split(",");
        gWaysArr = convertGuaranteeWay(gWaysArr);

        // The condition 1 = 2 is always false and only seeds the OR chain, so the result matches a
        // contract that contains any of the selected ways.
        QFilter gWayQF = new QFilter("1", QCP.equals, 2);
        for (String qw : gWaysArr) {
            if (EmptyUtil.isNoEmpty(qw)) {
                // A like match is used because a contract's guaranteeway holds several codes in
                // one string.
                gWayQF.or(new QFilter("guaranteeway", QCP.like, "%" + qw + "%"));
            }
        }
        gQF.and(gWayQF);
        return true;
    }

    /**
     * 按债权人过滤担保合同
     */
    private boolean addQFilter_creditor(BeforeF7SelectEvent evt, QFilter gQF) {
        // Bills that have no creditor property resolve to null here and get no creditor condition.
        String creditorPropName = getBizPropName("creditor");
        if (creditorPropName == null) {
            return true;
        }
        // The text-creditor branch is taken only on the two loan-contract forms named here when
        // creditortype equals OTHER; every other case filters by creditor id.
        if (!"cfm_loancontract_bl_l".equals(((FormView) this.getView()).getFormId()) && !"cfm_loancontract_ic_l".equals(((FormView) this.getView()).getFormId())
                || !CreditorTypeEnum.OTHER.getValue().equals(this.getModel().getValue("creditortype"))) {
            DynamicObject creditor = (DynamicObject) getModel().getValue(creditorPropName);
            String creditorIdPropName = getBizPropName("creditorid");
            // When the bill has no creditor-id property the id falls back to 0L; the tip below is
            // shown only when both the reference and the id count as empty.
            Long creditorId = creditorIdPropName != null ? (Long) getModel().getValue(creditorIdPropName) : 0L;
            if (EmptyUtil.isEmpty(creditor) && EmptyUtil.isEmpty(creditorId)) {
                getView().showTipNotification(String.format(ResManager.loadKDString("请先选择“%s”。", "GuaranteeUseBizEntryPlugin_13", "tmc-fbp-formplugin"),
                        getModel().getProperty(creditorPropName).getDisplayName().getLocaleValue()));
                evt.setCancel(true);
                return false;
            }
            // On contract applications whose creditor type is "settlecenter", contracts are
            // matched on the creditor id alone, with no institution lookup.
            if (StringUtils.equals(((FormView) this.getView()).getFormId(), "cfm_contract_apply") && StringUtils.equals("settlecenter", (String) getModel().getValue("creditortype"))) {
                gQF.and("creditor", QCP.equals, creditorId);
            } else {
                // The creditor reference wins over the separate id field when both are present.
                Object finOrgId = EmptyUtil.isNoEmpty(creditor) ? creditor.getPkValue() : creditorId;
                QFilter finOrgFilter = new QFilter("id", QCP.equals, finOrgId);
                // Looks up the creditor's financial institution to read its institution type and
                // bank category.
                DynamicObject finOrg = QueryServiceHelper.queryOne("bd_finorginfo", String.join(",", "finorgtype.type", "id", "bank_cate"), finOrgFilter.toArray());
                // When the institution's type is "0", the filter widens to every institution in
                // the same bank category, so contracts made with any of those institutions
                // qualify.
                if (EmptyUtil.isNoEmpty(finOrg) && "0".equals(finOrg.get("finorgtype.type"))) {
                    finOrgFilter = new QFilter("bank_cate.id", QCP.equals, finOrg.getLong("bank_cate"));
                    DynamicObjectCollection finOrgList = QueryServiceHelper.query("bd_finorginfo", "id", finOrgFilter.toArray());
                    Set<Long> finOrgIdSet = finOrgList.stream().map(f -> f.getLong("id")).collect(Collectors.toSet());
                    gQF.and("creditor", QCP.in, finOrgIdSet);
                } else {
                    // An institution that is not found or has another type is matched by its own
                    // id only.
                    gQF.and("creditor", QCP.equals, finOrgId);
                }
            }
        } else {
            // The free-text creditor name is matched exactly against the contract's creditortext.
            String textCreditor = (String) this.getModel().getValue("textcreditor");
            if (EmptyUtil.isEmpty(textCreditor)) {
                getView().showTipNotification(String.format(ResManager.loadKDString("请先选择“%s”。", "GuaranteeUseBizEntryPlugin_13", "tmc-fbp-formplugin"),
                        getModel().getProperty(creditorPropName).getDisplayName().getLocaleValue()));
                evt.setCancel(true);
                return false;
            }
            gQF.and("creditortext", QCP.equals, textCreditor);
        }
        return true;
    }

    private boolean addQFilter_debtor(BeforeF7SelectEvent evt, QFilter gQF) {
        // Credit-limit bills take no debtor condition, since their contracts are filtered by
        // credit-guarantee variety instead.
        String entityName = TmcBusinessBaseHelper.getBillFormId(((FormView) this.getView()).getFormId());
        if ("cfm_creditlimit".equals(entityName)) {
            return true;
        }
        String debtorPropName = getGuaranteeOrgProp();
        // Only investment contracts and "ifm_loancontractbill" can hold a free-text debtor; there
        // debtortype is compared with CreditorTypeEnum.OTHER to pick text or id matching.
        if ("cim_invest_contract".equals(((FormView) this.getView()).getFormId()) || "ifm_loancontractbill".equals(((FormView) this.getView()).getFormId())) {
            if (!CreditorTypeEnum.OTHER.getValue().equals(this.getModel().getValue("debtortype"))) {
                DynamicObject debtor = (DynamicObject) getModel().getValue(debtorPropName);
                String debtorIdPropName = getBizPropName("debtorid");
                // Without a debtor-id property the id falls back to 0L, as in the creditor filter.
                Long debtorId = debtorIdPropName != null ? (Long) getModel().getValue(debtorIdPropName) : 0L;
                if (EmptyUtil.isEmpty(debtor) && EmptyUtil.isEmpty(debtorId)) {
                    getView().showTipNotification(String.format(ResManager.loadKDString("请先选择“%s”。", "GuaranteeUseBizEntryPlugin_13", "tmc-fbp-formplugin"),
                            getModel().getProperty(debtorPropName).getDisplayName().getLocaleValue()));
                    evt.setCancel(true);
                    return false;
                }
                // The debtor must appear among the contract's guaranteed organisations; the
                // reference's primary key is used in preference to the id field.
                gQF.and("entry_guaranteedorg.b_guaranteedorg", QCP.in, debtor != null ? debtor.getPkValue() : debtorId);
            } else {
                String textDebtor = (String) this.getModel().getValue("textdebtor");
                if (EmptyUtil.isEmpty(textDebtor)) {
                    getView().showTipNotification(String.format(ResManager.loadKDString("请先选择“%s”。", "GuaranteeUseBizEntryPlugin_13", "tmc-fbp-formplugin"),
                            getModel().getProperty(debtorPropName).getDisplayName().getLocaleValue()));
                    evt.setCancel(true);
                    return false;
                }
                // A free-text debtor must equal a guaranteed organisation's text name exactly.
                gQF.and("entry_guaranteedorg.b_guaranteedorgtext", QCP.equals, textDebtor);
            }
        } else {
            // On all other forms the debtor is always matched by id, with no text alternative.
            DynamicObject debtor = (DynamicObject) getModel().getValue(debtorPropName);
            String debtorIdPropName = getBizPropName("debtorid");
            Long debtorId = debtorIdPropName != null ? (Long) getModel().getValue(debtorIdPropName) : 0L;
            if (EmptyUtil.isEmpty(debtor) && EmptyUtil.isEmpty(debtorId)) {
                getView().showTipNotification(String.format(ResManager.loadKDString("请先选择“%s”。", "GuaranteeUseBizEntryPlugin_13", "tmc-fbp-formplugin"),
                        getModel().getProperty(debtorPropName).getDisplayName().getLocaleValue()));
                evt.setCancel(true);
                return false;
            }
            gQF.and("entry_guaranteedorg.b_guaranteedorg", QCP.in, debtor != null ? debtor.getPkValue() : debtorId);
        }
        return true;
    }

    /**
     * 业务单据用到的担保方式与担保合同的担保方式不一致，需要转换
     */
    protected String[] convertGuaranteeWay(String[] gWaysArr) {
        // Keeps the input's order and length, mapping each code one to one; empty strings are kept
        // and skipped later by the caller.
        List<String> gWays = new ArrayList<>(gWaysArr.length);
        for (String w : gWaysArr) {
            String gw = guaranteeWayMap.get(w);
            if (gw != null) {
                gWays.add(gw);
            } else {
                gWays.add(w);
            }
        }
        return gWays.toArray(new String[0]);
    }

    protected String getBizPropName(String prop) {
        // Only "bizamount" has form-specific overrides; every other key, and "bizamount" on other
        // forms, is resolved by GuaranteeUseHelper from the entity type name, which may return
        // null when a bill lacks that field.
        if ("bizamount".equals(prop)) {
            if ("ifm_bizdealbill_fin".equals(((FormView) this.getView()).getFormId())) {
                return "amount";
            }
            if ("ifm_bizdealbill_loan".equals(((FormView) this.getView()).getFormId())) {
                return "drawamount";
            }
            // On this loan-contract form the guarantee base becomes the synchronised draw amount
            // when drawing is synchronised and the product factory does not commit the loan at
            // contract time.
            if ("cfm_loancontract_bl_l".equals(((FormView) this.getView()).getFormId()) && (Boolean) this.getModel().getValue("issyncdraw") && !isContractOccupy()) {
                return "syncdrawamount";
            }
        }
        String entityName = getModel().getDataEntityType().getName();
        return GuaranteeUseHelper.getBizPropName(entityName, prop);
    }

    private boolean isContractOccupy() {
        // True only when the bill's product factory is set and its isloancommit flag is on.
        DynamicObject productFactory = (DynamicObject) this.getModel().getValue("productfactory");
        return EmptyUtil.isNoEmpty(productFactory) && productFactory.getBoolean("isloancommit");
    }

    /**
     * The hooks below let subclasses name the debtor, guarantee way, business amount and currency
     * fields of their own bill.
     */
    protected String getGuaranteeOrgProp() {
        return getBizPropName("debtor");
    }

    protected String getGuaranteeWayProp() {
        return getBizPropName("bizguaranteeway");
    }

    protected String getBizAmountProp() {
        return getBizPropName("bizamount");
    }

    protected String getBizCurrencyProp() {
        return getBizPropName("bizcurrency");
    }

    /**
     * Form ids whose guarantee-way dropdown holds numeric codes, and those whose dropdown holds
     * character codes; propertyChanged uses them to choose the select-all handler.
     */
    private static final List<String> charGuaranteeDropDownList;
    private static final List<String> numberGuaranteeDropDownList;

    static {
        numberGuaranteeDropDownList = new ArrayList<>(11);
        numberGuaranteeDropDownList.add("cfm_loancontract_bl_l");
        numberGuaranteeDropDownList.add("cfm_loancontract_ic_l");
        numberGuaranteeDropDownList.add("cfm_loanbill_bond");
        numberGuaranteeDropDownList.add("cim_invest_contract");
        numberGuaranteeDropDownList.add("cfm_loan_apply");
        numberGuaranteeDropDownList.add("ifm_loancontractbill");
        numberGuaranteeDropDownList.add("lc_lettercredit");
        numberGuaranteeDropDownList.add("lc_lettercredit_change");
        numberGuaranteeDropDownList.add("lc_bizapply");

        charGuaranteeDropDownList = new ArrayList<>(3);
        charGuaranteeDropDownList.add("gm_letterofguaapply");
        charGuaranteeDropDownList.add("gm_letterofguarantee");
        charGuaranteeDropDownList.add("cfm_creditlimit");
        charGuaranteeDropDownList.add("creditm_limit_framework");
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // Only the first change set is read, so row, new and old value come from the first changed
        // row.
        String propertyName = e.getProperty().getName();
        int rowIndex = e.getChangeSet()[0].getRowIndex();
        Object newValue = e.getChangeSet()[0].getNewValue();
        Object oldValue = e.getChangeSet()[0].getOldValue();

        switch (propertyName) {
            case "gcontract":
                // A contract that already has a saved guarantee-use record on the source bill may
                // not be replaced: the old value is put back without raising a change event and
                // the row is not refreshed.
                if (EmptyUtil.isNoEmpty(oldValue)) {
                    String gContractBillNo = filterOriginalGContract(Collections.singletonList(((DynamicObject) oldValue).getLong("id")));
                    if (EmptyUtil.isNoEmpty(gContractBillNo)) {
                        getView().showTipNotification(ResManager.loadResFormat("原担保合同【%s】不能修改。", "GuaranteeUseBizEntryPlugin_15", "tmc-fbp-formplugin", gContractBillNo));
                        TmcViewInputHelper.setValWithoutPropChgEvt(getView(), getModel(), "gcontract", oldValue, rowIndex);
                        break;
                    }
                }
                // A new or cleared contract goes on to refresh the row's amount, currency,
                // exchange rate and default split.
                gContractChgEvt(rowIndex, newValue);
                break;
            // An edited amount recomputes the ratio in gAmountChgEvt, and an edited ratio
            // recomputes the amount in gRatioChgEvt. Both write back with
            // setValWithoutPropChgEvt, so one edit never re-triggers the other.
            case "gamount":
                gAmountChgEvt(rowIndex, newValue, oldValue);
                break;
            case "gratio":
                gRatioChgEvt(rowIndex, newValue, oldValue);
                break;
            case "gstatus":
                // Uses setValue, which raises a change event, so the zero ratio then flows through
                // gRatioChgEvt like a user edit.
                if (GuaUseStatusEnum.RELIEVED.getValue().equals(newValue)) {
                    this.getModel().setValue("gratio", BigDecimal.ZERO, rowIndex);
                }
                break;
            case "guaranteeway":
            case "guarantee":
            case "guartype":
                // 按来源单据担保方式的取值类型（数字或字符）处理
                String formId = ((FormView) this.getView()).getFormId();
                // The numeric list is checked first; a form found in neither list gets no
                // select-all handling.
                if (numberGuaranteeDropDownList.contains(formId)) {
                    dealNoGuaranteeOnNumber(newValue, oldValue, propertyName);
                    break;
                }
                if (charGuaranteeDropDownList.contains(formId)) {
                    dealNoGuaranteeOnChar(newValue, oldValue, propertyName);
                }
                break;
            default:
                break;
        }
        // Runs after every property change, so changes to the bill's currency, organisation or
        // amount fields reach the entry even though the switch ignores them.
        bizPropChanged(e);
    }

    private void gAmountChgEvt(int rowIndex, Object newValue, Object oldValue) {
        // A cleared amount sets the ratio to 0 without raising an event.
        if (EmptyUtil.isEmpty(newValue)) {
            TmcViewInputHelper.setValWithoutPropChgEvt(getView(), getModel(), "gratio", 0, rowIndex);
            return;
        }

        String bizAmountProp = getBizAmountProp();
        BigDecimal bizAmt = (BigDecimal) this.getModel().getValue(bizAmountProp);
        BigDecimal gAmt = (BigDecimal) newValue;

        DynamicObjectCollection gcs = this.getModel().getEntryEntity(ENTRY_GUARANTEE_CONTRACT);
        // For credit-guarantee rows on syndicated or bond bills this returns the amounts
        // recomputed per contract across credit limits; otherwise it returns null and the plain
        // calculation below runs.
        Map<Long, DynamicObject> gcEntryMap = getLoanContractSlUseEntry(rowIndex, gAmt, null, gcs);
        if (gcEntryMap != null && !gcEntryMap.isEmpty()) {
            for (int i = 0; i < gcs.size(); i++) {
                DynamicObject gContractDo = (DynamicObject) this.getModel().getValue("gcontract", i);
                if (EmptyUtil.isEmpty(gContractDo)) {
                    continue;
                }
                DynamicObject gcUseDo = gcEntryMap.get(gContractDo.getLong("id"));
                // Contracts the split did not produce, or whose summed business amount is empty,
                // keep their current ratio.
                if (EmptyUtil.isEmpty(gcUseDo) || EmptyUtil.isEmpty(gcUseDo.getBigDecimal("gsrcbillbizamount"))) {
                    continue;
                }
                // Only the edited row is checked: if its summed amount exceeds its summed business
                // amount the old amount is put back and the ratio is left as it was.
                if (rowIndex == i && gcUseDo.getBigDecimal("gamount").compareTo(gcUseDo.getBigDecimal("gsrcbillbizamount")) > 0) {
                    getView().showTipNotification(ResManager.loadKDString("担保金额之和大于业务金额", "GuaranteeUseBizEntryPlugin_14", "tmc-fbp-formplugin"));
                    TmcViewInputHelper.setValWithoutPropChgEvt(getView(), getModel(), "gamount", oldValue, rowIndex);
                    continue;
                }
                // Each row's ratio is 100 × amount ÷ its business amount at scale 10. Example: 300
                // against 1200 gives 25.0000000000.
                TmcViewInputHelper.setValWithoutPropChgEvt(getView(), getModel(), "gratio", Constants.ONE_HUNDRED
                        .multiply(gcUseDo.getBigDecimal("gamount"))
                        .divide(gcUseDo.getBigDecimal("gsrcbillbizamount"), 10, RoundingMode.HALF_UP), i);
            }
            return;
        }

        // When the bill has a synchronised credit limit and the edited row's contract is used by
        // that limit, the ratio is taken against "syncdrawamount" instead of the usual business
        // amount.
        if (!EmptyUtil.isEmpty(this.getModel().getProperty("synccreditlimit")) && !EmptyUtil.isEmpty(this.getModel().getValue("synccreditlimit"))) {
            DynamicObject syncCreditLimit = (DynamicObject) this.getModel().getValue("synccreditlimit");
            Long gContractId = gcs.get(rowIndex).getDynamicObject("gcontract").getLong("id");
            DynamicObjectCollection gcUseBills = GuaranteeUseHelper.getGuaranteeUseBills(syncCreditLimit.getLong("id"));
            for (DynamicObject gc : gcUseBills) {
                if (gContractId.equals(gc.getLong("gcontract"))) {
                    bizAmountProp = "syncdrawamount";
                    bizAmt = (BigDecimal) this.getModel().getValue(bizAmountProp);
                    break;
                }
            }
        }


        // A zero business amount would divide by zero, so the ratio is set to 0 instead.
        if (bizAmt.compareTo(BigDecimal.ZERO) == 0) {
            TmcViewInputHelper.setValWithoutPropChgEvt(getView(), getModel(), "gratio", 0, rowIndex);
            return;
        }

        // Example: amount 250 against a business amount of 1000 gives 100 × 250 ÷ 1000 =
        // 25.0000000000.
        BigDecimal ratio = Constants.ONE_HUNDRED.multiply(gAmt).divide(bizAmt, 10, RoundingMode.HALF_UP);
        TmcViewInputHelper.setValWithoutPropChgEvt(getView(), getModel(), "gratio", ratio, rowIndex);
        // With at most one non-credit-guarantee row there is no split to balance, so the edited
        // row's ratio is final.
        long gContractCount = gcs.stream().filter(e -> !e.getBoolean("gcreditguarantee")).count();
        if (gContractCount <= 1) {
            return;
        }

        // 非信用担保下计算担保金额之和及担保比例之和
        BigDecimal sumAmount = BigDecimal.ZERO;
        BigDecimal sumRatio = BigDecimal.ZERO;
        for (int i = 0; i < gcs.size(); i++) {
            DynamicObject gc = gcs.get(i);
            if (!gc.getBoolean("gcreditguarantee")) {
                sumAmount = sumAmount.add(gc.getBigDecimal("gamount"));
                if (i != gcs.size() - 1) {
                    sumRatio = sumRatio.add(gc.getBigDecimal("gratio"));
                }
            }
        }

        // An over-allocation only shows a tip; the entered amounts stay.
        if (sumAmount.compareTo(bizAmt) > 0) {
            getView().showTipNotification(ResManager.loadKDString("担保金额之和大于业务金额", "GuaranteeUseBizEntryPlugin_14", "tmc-fbp-formplugin"));
        } else if (sumAmount.compareTo(bizAmt) == 0) {
            // Example: base 1000 with amounts 333.33, 333.33 and 333.34 sums exactly, so the last
            // row's ratio becomes 100 − 66.666 = 33.334.
            TmcViewInputHelper.setValWithoutPropChgEvt(getView(), getModel(), "gratio", Constants.ONE_HUNDRED.subtract(sumRatio), gcs.size() - 1);
        }
    }

    /**
     * 信用担保下按信用额度重新计算担保拆分明细
     *
     * @param gAmount  担保金额
     * @param ratio   担保比例
     */
    private Map<Long, DynamicObject> getLoanContractSlUseEntry(int rowIndex, BigDecimal gAmount, BigDecimal ratio, DynamicObjectCollection gcs) {
        // Exactly one of gAmount and ratio is passed: gAmountChgEvt passes the amount,
        // gRatioChgEvt the ratio, and changeRatio records which of the two is driving the split.
        String entityName = getModel().getDataEntityType().getName();
        // 必须是信用担保下
        if (!(Boolean) this.getModel().getValue("gcreditguarantee", rowIndex)) {
            return null;
        }

        // Passes for "cfm_loancontractbill" or "cfm_loanbill" with loantype "sl", for
        // "cfm_loancontract_bo" with synchronised drawing, and for "cfm_loanbill_bond"; any other
        // bill returns null.
        if (!Arrays.asList("cfm_loancontractbill", "cfm_loanbill").contains(entityName) || !"sl".equals(this.getModel().getValue("loantype"))) {
            if (!("cfm_loancontract_bo".equals(entityName) && ((boolean) this.getModel().getValue("issyncdraw"))) && !"cfm_loanbill_bond".equals(entityName)) {
                return null;
            }
        }

        DynamicObject curContractDo = gcs.get(rowIndex).getDynamicObject("gcontract");
        if (EmptyUtil.isEmpty(curContractDo)) {
            return null;
        }
        Long curContractId = curContractDo.getLong("id");
        boolean changeRatio = ratio != null;
        // Keys are credit-limit ids and values are this bill's business amount under each limit;
        // the guarantee-use records are then loaded for those limits.
        Map<Long, BigDecimal> bizAmtMap = getBizAmtMap(entityName);
        DynamicObjectCollection gcUseBills = GuaranteeUseHelper.getGuaranteeUseBills(bizAmtMap.keySet());
        if (EmptyUtil.isEmpty(gcUseBills)) {
            return null;
        }

        // 获取重复出现的担保合同
        Long repeatContractId = getRepeatContractId(gcUseBills);
        int scale = getBaseCurrencyScale();
        List<DynamicObject> gRatioUseBills;
        // 收集重复担保合同的拆分明细
        gRatioUseBills = gcUseBills.stream().filter(g -> repeatContractId != null && repeatContractId.equals(g.getLong("gcontract"))).collect(Collectors.toList());

        // 重复担保合同的担保比例
        BigDecimal newRatio = curContractId.equals(repeatContractId) ? ratio : gcs.stream().filter(g -> repeatContractId != null && EmptyUtil.isNoEmpty(g.getDynamicObject("gcontract")) && repeatContractId.equals(g.getDynamicObject("gcontract").getLong("id"))).map(e -> e.getBigDecimal("gratio")).findFirst().orElse(null);
        if (newRatio != null) {
            // With a known ratio the repeated contract's total is rebuilt as the sum of limit
            // amount × ratio ÷ 100, rounded down to the currency scale. Example: limits 600 and
            // 400 at 50% give 300 + 200 = 500.
            gAmount = gRatioUseBills.stream().filter(o -> EmptyUtil.isNoEmpty(bizAmtMap.get(o.getLong("gsrcbillid")))).map(e -> bizAmtMap.get(e.getLong("gsrcbillid")).multiply(newRatio).divide(Constants.ONE_HUNDRED, scale, RoundingMode.DOWN)).reduce(BigDecimal::add).orElse(BigDecimal.ZERO);
        }
        // Splits that total back over the repeated contract's limits in proportion to their stored
        // ratios.
        Map<Long, BigDecimal> repeatSplitAmtMap = getRepeatSplitAmtMap(gRatioUseBills, gAmount, scale);
        Map<Long, DynamicObjectCollection> gcUseBillMap = getSlGcUseBillMap(gcUseBills);
        // 获取其他合同拆分数据重新调整的拆分比例或拆分金额
        Map<Long, BigDecimal> extendRatioAmtMap = gcs.stream().filter(g -> EmptyUtil.isNoEmpty(g.getDynamicObject("gcontract")) && (repeatContractId == null || !repeatContractId.equals(g.getDynamicObject("gcontract").getLong("id")))).collect(Collectors.toMap(k -> k.getDynamicObject("gcontract").getLong("id"), v -> v.getBigDecimal(changeRatio ? "gratio" : "gamount")));

        return getGcEntryMap(gcUseBillMap, bizAmtMap, repeatSplitAmtMap, repeatContractId, curContractId,
                extendRatioAmtMap, changeRatio, scale);
    }

    // 获取重复出现的担保合同id
    private Long getRepeatContractId(DynamicObjectCollection gcUseBills) {
        // Returns the first id seen a second time, in the order the records come. Example:
        // contracts 7, 8, 7 return 7; 7, 8, 9 return null.
        Set<Long> repeatContractId = new HashSet<>(gcUseBills.size());
        for (DynamicObject gcUseBill : gcUseBills) {
            if (repeatContractId.contains(gcUseBill.getLong("gcontract"))) {
                return gcUseBill.getLong("gcontract");
            }
            repeatContractId.add(gcUseBill.getLong("gcontract"));
        }
        return null;
    }

    // 按信用比例、担保金额、担保比例计算担保拆分明细
    private Map<Long, DynamicObject> getGcEntryMap(Map<Long, DynamicObjectCollection> gcUseBillMap,
                                                   Map<Long, BigDecimal> bizAmtMap, Map<Long, BigDecimal> repeatSplitAmtMap,
                                                   Long repeatContractId, Long curContractId,
                                                   Map<Long, BigDecimal> extendRatioAmtMap,
                                                   boolean changeRatio, int scale) {
        // 存储信用比例
        Map<Long, DynamicObject> creditUseMap = getCreditUseMap(gcUseBillMap.keySet());
        // Goes through each credit limit's use records in turn and merges the results per
        // contract, so a contract that spans several limits ends with summed amounts.
        Map<Long, DynamicObject> gcEntryMap = new HashMap<>(gcUseBillMap.size());
        for (Map.Entry<Long, DynamicObjectCollection> entry : gcUseBillMap.entrySet()) {
            BigDecimal bizAmt = bizAmtMap.get(entry.getKey());
            // 信用比例
            BigDecimal gCreditRatio = EmptyUtil.isEmpty(creditUseMap.get(entry.getKey())) ? Constants.ONE
                    : creditUseMap.get(entry.getKey()).getBigDecimal("creditratio").divide(Constants.ONE_HUNDRED);
            DynamicObjectCollection gcUseList = entry.getValue();
            // The percentage this limit's records add up to, used below to decide whether its last
            // record takes the remainder.
            BigDecimal tempSumRatio = getTempSumRatio(gcUseList, entry.getKey(), bizAmt,
                    repeatSplitAmtMap, extendRatioAmtMap, changeRatio);
            BigDecimal sumAmount = BigDecimal.ZERO;
            for (int i = 0; i < gcUseList.size(); i++) {
                DynamicObject gc = gcUseList.get(i);
                Long gContractId = gc.getLong("gcontract");
                // Every record starts at zero, so records that neither rule below touches
                // contribute nothing; the loaded records are changed in place.
                gc.set("gamount", Constants.ZERO);
                // 重复情况下修改的都是重复合同拆分明细
                if (repeatContractId != null && repeatContractId.equals(gContractId) && EmptyUtil.isNoEmpty(repeatSplitAmtMap.get(entry.getKey()))) {
                    gc.set("gamount", repeatSplitAmtMap.get(entry.getKey()));
                } else if (curContractId.equals(gContractId) && EmptyUtil.isNoEmpty(extendRatioAmtMap.get(gContractId))) {
                    // The edited contract's amount is limit amount × ratio ÷ 100 at the currency
                    // scale when a ratio drives the split, or the entered amount as it stands when
                    // an amount does.
                    gc.set("gamount", changeRatio ? bizAmt.multiply(extendRatioAmtMap.get(gContractId)).divide(Constants.ONE_HUNDRED, scale, RoundingMode.HALF_UP) : extendRatioAmtMap.get(gContractId));
                }

                // 拆分总比例为100%时，最后一行取剩余金额
                if (EmptyUtil.isNoEmpty(sumAmount) && repeatContractId != null && !repeatContractId.equals(gContractId) && Constants.ONE_HUNDRED.compareTo(tempSumRatio) == 0
                        && i == entry.getValue().size() - 1) {
                    // When a repeated contract exists, this record is not it, the limit's ratios
                    // total 100 and the record is the limit's last, it takes limit amount × credit
                    // ratio minus the amounts already placed under the limit.
                    gc.set("gamount", (bizAmt.multiply(gCreditRatio).subtract(sumAmount)));
                } else {
                    sumAmount = sumAmount.add(gc.getBigDecimal("gamount"));
                }
                // Each record carries its limit's business amount; merging adds these up too, so a
                // caller's ratio is total amount over total business amount. Example: 300 of 600
                // plus 200 of 400 merge to 500 of 1000, which is 50%.
                gc.set("gsrcbillbizamount", bizAmt);
                DynamicObject gcUseTemp = gcEntryMap.get(gContractId);
                if (gcUseTemp != null) {
                    gc.set("gamount", gc.getBigDecimal("gamount").add(gcUseTemp.getBigDecimal("gamount")));
                    gc.set("gsrcbillbizamount", gc.getBigDecimal("gsrcbillbizamount").add(gcUseTemp.getBigDecimal("gsrcbillbizamount")));
                }
                // Records with no amount are left out unless the limit has no business amount, so
                // contracts that gained no share do not overwrite the entry.
                if (EmptyUtil.isNoEmpty(gc.get("gamount")) || EmptyUtil.isEmpty(bizAmt)) {
                    gcEntryMap.put(gc.getLong("gcontract"), gc);
                }
            }
        }
        return gcEntryMap;
    }

    private BigDecimal getTempSumRatio(DynamicObjectCollection gcUseList, Long creditId, BigDecimal bizAmt,
                                       Map<Long, BigDecimal> repeatSplitAmtMap, Map<Long, BigDecimal> extendRatioAmtMap,
                                       boolean changeRatio) {
        BigDecimal tempSumRatio = BigDecimal.ZERO;
        // With no business amount every ratio would divide by zero, so the limit's total is 0 and
        // the remainder rule does not fire.
        if (EmptyUtil.isEmpty(bizAmt)) {
            return tempSumRatio;
        }
        for (DynamicObject gc : gcUseList) {
            BigDecimal ratioAmtBdTemp = extendRatioAmtMap.get(gc.getLong("gcontract"));
            if (EmptyUtil.isEmpty(ratioAmtBdTemp)) {
                // A contract with no edited value counts as the repeated contract's split under
                // this limit, as a whole percentage of the limit amount.
                tempSumRatio = tempSumRatio.add(Constants.ONE_HUNDRED.multiply(EmptyUtil.isEmpty(repeatSplitAmtMap.get(creditId)) ? Constants.ZERO : repeatSplitAmtMap.get(creditId)).divide(bizAmt, 0, RoundingMode.HALF_UP));
            } else {
                // Example: limit 1000 with the repeated contract's split 300 (30) and another
                // contract's amount 700 (70) totals 100, so the last record takes the remainder.
                tempSumRatio = tempSumRatio.add(changeRatio ? ratioAmtBdTemp : Constants.ONE_HUNDRED.multiply(ratioAmtBdTemp).divide(bizAmt, 0, RoundingMode.HALF_UP));
            }
        }
        return tempSumRatio;
    }

    // 获取信用比例
    private Map<Long, DynamicObject> getCreditUseMap(Set<Long> creditIdSet) {
        QFilter[] qFilters = new QFilter[]{new QFilter("sourcebillid", QCP.in, creditIdSet),
                new QFilter("sourcetype", QCP.equals, "cfm_creditlimit")};
        DynamicObjectCollection creditUseList = QueryServiceHelper.query("cfm_credituse",
                String.join(",", "sourcebillid", "creditratio"), qFilters);
        // A credit limit with several credit-use records keeps the first one the query returns.
        return creditUseList.stream().collect(Collectors.toMap(k -> k.getLong("sourcebillid"), v -> v, (first, other) -> first));
    }

    private int getBaseCurrencyScale() {
        String bizCcyProp = getBizCurrencyProp();
        DynamicObject baseCurrencyDo = (DynamicObject) this.getModel().getValue(bizCcyProp);
        // Amounts are rounded to the business currency's precision, or to 6 places when no
        // currency is set.
        return EmptyUtil.isNoEmpty(baseCurrencyDo) ? baseCurrencyDo.getInt("amtprecision") : 6;
    }

    private Map<Long, DynamicObjectCollection> getSlGcUseBillMap(DynamicObjectCollection gcUseBills) {
        Map<Long, DynamicObjectCollection> gcUseBillMap = new HashMap<>(16);
        for (DynamicObject gcUseBill : gcUseBills) {
            // Groups the use records by credit-limit id, keeping query order within each group so
            // "last record" means the last one returned.
            DynamicObjectCollection gcsTemp = gcUseBillMap.get(gcUseBill.getLong("gsrcbillid"));
            if (gcsTemp == null) {
                gcsTemp = new DynamicObjectCollection();
            }
            gcsTemp.add(gcUseBill);
            gcUseBillMap.put(gcUseBill.getLong("gsrcbillid"), gcsTemp);
        }
        return gcUseBillMap;
    }

    private Map<Long, BigDecimal> getRepeatSplitAmtMap(List<DynamicObject> gRatioUseBills, BigDecimal gAmount, int scale) {
        Map<Long, BigDecimal> gAmtMap = new HashMap<>(gRatioUseBills.size());
        // No repeated contract leaves the map empty, so getGcEntryMap sets no repeat amounts.
        if (EmptyUtil.isEmpty(gRatioUseBills)) {
            return gAmtMap;
        }
        BigDecimal totalRatio = gRatioUseBills.stream().map(e -> e.getBigDecimal("gratio")).reduce(BigDecimal::add).orElse(BigDecimal.ZERO);
        BigDecimal sumAmount = BigDecimal.ZERO;
        for (int i = 0; i < gRatioUseBills.size(); i++) {
            DynamicObject gRatioUse = gRatioUseBills.get(i);
            Long creditLimitId = gRatioUse.getLong("gsrcbillid");
            // The last limit takes the rest, so the split amounts sum to the total.
            if (i == gRatioUseBills.size() - 1) {
                // The last limit takes the total minus what was already placed, so rounding never
                // makes the splits sum to more or less than gAmount.
                gAmtMap.put(creditLimitId, gAmount.subtract(sumAmount));
                continue;
            }
            // A limit with an empty ratio gets no entry and adds nothing to the running sum,
            // unless it is the last one.
            if (EmptyUtil.isEmpty(gRatioUse.getBigDecimal("gratio"))) {
                continue;
            }
            // Example: total 500 with ratios 30 and 70 gives 500 × 30 ÷ 100 = 150.00 for the first
            // limit and 500 − 150 = 350 for the last.
            gAmtMap.put(creditLimitId, gAmount.multiply(gRatioUse.getBigDecimal("gratio")).divide(totalRatio, scale, RoundingMode.HALF_UP));
            sumAmount = sumAmount.add(gAmtMap.get(creditLimitId));
        }
        return gAmtMap;
    }

    private Map<Long, BigDecimal> getBizAmtMap(String entityName) {
        Map<Long, BigDecimal> bizAmtMap = new HashMap<>(16);
        // On a loan contract each syndicate row adds its amount to its credit limit: the loan
        // amount when drawing is synchronised and the product factory does not commit the loan at
        // contract time, otherwise the share amount.
        if ("cfm_loancontractbill".equals(entityName)) {
            for (DynamicObject bankSyndicateDo : this.getModel().getEntryEntity("banksyndicate_entry")) {
                DynamicObject creditLimitDo = bankSyndicateDo.getDynamicObject(getBizPropName("entry_creditlimit"));
                if (EmptyUtil.isEmpty(creditLimitDo)) {
                    continue;
                }
                BigDecimal tempVal = bizAmtMap.get(creditLimitDo.getLong("id"));
                tempVal = EmptyUtil.isEmpty(tempVal) ? Constants.ZERO : tempVal;
                boolean isLoanAmount = (Boolean) this.getModel().getValue("issyncdraw") && !isContractOccupy();
                bizAmtMap.put(creditLimitDo.getLong("id"), tempVal.add(bankSyndicateDo.getBigDecimal(isLoanAmount ? "e_loanamount" : "e_shareamount")));
            }
        } else if ("cfm_loanbill".equals(entityName) && EmptyUtil.isNoEmpty(this.getModel().getValue("loancontractbill"))) {
            // The loan bill's own share amounts by bank id; both branches below look amounts up
            // here by the bank on each syndicate row.
            Map<Long, BigDecimal> loanBankSynBizAmtMap = this.getModel().getEntryEntity("banksyndicate_entry").stream().collect(Collectors.toMap(k -> k.getLong("e_bank_id"), v -> v.getBigDecimal("e_shareamount")));
            Long loanContractId = ((DynamicObject) this.getModel().getValue("loancontractbill")).getLong("id");
            DynamicObject loanContractBill = BusinessDataServiceHelper.loadSingle("cfm_loancontractbill", "productfactory,banksyndicate_entry,banksyndicate_entry.e_bank_id,banksyndicate_entry.e_creditlimit", new QFilter[]{new QFilter("id", QCP.equals, loanContractId)});
            DynamicObject productFactory = loanContractBill.getDynamicObject("productfactory");
            boolean isContractOccupy = EmptyUtil.isNoEmpty(productFactory) && productFactory.getBoolean("isloancommit");
            // 合同占用单据
            if (isContractOccupy) {
                for (DynamicObject bankSyndicateDo : loanContractBill.getDynamicObjectCollection("banksyndicate_entry")) {
                    DynamicObject creditLimitDo = bankSyndicateDo.getDynamicObject(GuaranteeUseHelper.getBizPropName("cfm_loancontractbill", "entry_creditlimit"));
                    if (EmptyUtil.isEmpty(creditLimitDo)) {
                        continue;
                    }
                    BigDecimal tempVal = bizAmtMap.get(creditLimitDo.getLong("id"));
                    tempVal = EmptyUtil.isEmpty(tempVal) ? Constants.ZERO : tempVal;
                    bizAmtMap.put(creditLimitDo.getLong("id"), tempVal.add(loanBankSynBizAmtMap.get(bankSyndicateDo.getLong("e_bank_id"))));
                }
            } else {
                // 放款占用单据
                for (DynamicObject bankSyndicateDo : this.getModel().getEntryEntity("banksyndicate_entry")) {
                    DynamicObject creditLimitDo = bankSyndicateDo.getDynamicObject(getBizPropName("entry_creditlimit"));
                    if (EmptyUtil.isEmpty(creditLimitDo)) {
                        continue;
                    }
                    BigDecimal tempVal = bizAmtMap.get(creditLimitDo.getLong("id"));
                    tempVal = EmptyUtil.isEmpty(tempVal) ? Constants.ZERO : tempVal;
                    bizAmtMap.put(creditLimitDo.getLong("id"), tempVal.add(loanBankSynBizAmtMap.get(bankSyndicateDo.getLong("e_bank_id"))));
                }
            }
        } else if (("cfm_loancontract_bo".equals(entityName) && ((boolean) this.getModel().getValue("issyncdraw"))) || "cfm_loanbill_bond".equals(entityName)) {
            for (DynamicObject investorDo : this.getModel().getEntryEntity("investor_entry")) {
                DynamicObject creditLimitDo = investorDo.getDynamicObject(getBizPropName("head_creditlimit"));
                if (EmptyUtil.isEmpty(creditLimitDo)) {
                    continue;
                }
                BigDecimal tempVal = bizAmtMap.get(creditLimitDo.getLong("id"));
                tempVal = EmptyUtil.isEmpty(tempVal) ? Constants.ZERO : tempVal;
                bizAmtMap.put(creditLimitDo.getLong("id"), tempVal.add(investorDo.getBigDecimal("e_investamount")));
            }
        }
        return bizAmtMap;
    }

    /**
     * 担保方式为字符取值时，满足全选条件则选中全部担保方式
     */
    private void dealNoGuaranteeOnChar(Object newValue, Object oldValue, String propertyName) {
        // GuaranteeWayEnum decides from the old and new value whether the edit means "select all";
        // if so every way is written without raising another change event.
        if (GuaranteeWayEnum.isAllValueSelect((String) newValue, (String) oldValue)) {
            TmcViewInputHelper.setValWithoutPropChgEvt(getView(), getModel(), propertyName, GuaranteeWayEnum.genAllGuaranteeWayValues());
        }
    }

    private void dealNoGuaranteeOnNumber(Object newValue, Object oldValue, String propertyName) {
        // Same as the character case, but with the numeric guarantee-way codes.
        if (GuaranteeWayEnum.isAllNumValueSelect((String) newValue, (String) oldValue)) {
            TmcViewInputHelper.setValWithoutPropChgEvt(getView(), getModel(), propertyName, GuaranteeWayEnum.genAllGuaranteeWayNumValues());
        }
    }

    public void beforeFieldPostBack(BeforeFieldPostBackEvent e) {
        Control source = (Control) e.getSource();
        // A GUARANTEEING row may not have its ratio cleared; the post-back is cancelled and the
        // field redrawn with its model value.
        if ("gratio".equals(source.getKey()) && e.getValue() == null && this.getModel().getProperty("gstatus") != null && GuaUseStatusEnum.GUARANTEEING.getValue().equals(getModel().getValue("gstatus"))) {
            e.setCancel(true);
            getView().showTipNotification(ResManager.loadKDString("“担保比例(%)”不能为空。", "GuaranteeUseBizEntryPlugin_16", "tmc-fbp-formplugin"));
            getView().updateView("gratio", e.getRowIndex());
        } else if ("gstatus".equals(source.getKey())) {
            // A status can only be set once the row has a contract.
            DynamicObject gContractF7 = (DynamicObject) this.getModel().getValue("gcontract", e.getRowIndex());
            if (gContractF7 == null) {
                e.setCancel(true);
                getView().showTipNotification(ResManager.loadKDString("请先选择“担保合同编号”。", "GuaranteeUseBizEntryPlugin_11", "tmc-fbp-formplugin"));
                getView().updateView("gstatus", e.getRowIndex());
                return;
            }
            DynamicObject sourceBill = null;
            // Only letter-of-guarantee applications and contract applications check status edits
            // against the source bill; on other forms any row with a contract may change its
            // status.
            if ("gm_letterofguaapply".equals(this.getModel().getDataEntity().getDynamicObjectType().getName())) {
                sourceBill = (DynamicObject) this.getModel().getValue("letterofguarantee");
            } else if ("cfm_contract_apply".equals(this.getModel().getDataEntity().getDynamicObjectType().getName())) {
                sourceBill = (DynamicObject) this.getModel().getValue("loancontractbill");
            }
            if (sourceBill == null) {
                return;
            }

            // The status may change only if this contract already has a guarantee-use record on
            // the source bill; rows added on this application are refused.
            QFilter filter = new QFilter("gsrcbillid", QCP.equals, sourceBill.getPkValue()).and("gcontract", QCP.equals, gContractF7.getPkValue());
            DynamicObject[] gcBills = BusinessDataServiceHelper.load("gm_guaranteeuse", "gcontract", new QFilter[]{filter});
            if (EmptyUtil.isEmpty(gcBills)) {
                e.setCancel(true);
                getView().showTipNotification(ResManager.loadKDString("新增的担保的“担保状态”不能修改。", "GuaranteeUseBizEntryPlugin_9", "tmc-fbp-formplugin"));
                getView().updateView("gstatus", e.getRowIndex());
            }
        }

    }

    @Override
    public void beforeDeleteRow(BeforeDeleteRowEventArgs e) {
        // When the page cache flag is "yes", rows are removed without the original-contract check.
        if ("yes".equals(getView().getPageCache().get("isDeleteGuaranteeEntry"))) {
            return;
        }
        EntryProp entryProp = e.getEntryProp();
        // Only deletions from the guarantee-contract entry are checked; rows without a contract
        // are ignored.
        if ("entry_gcontract".equals(entryProp.getName())) {
            List<Long> selectedGuaranteeIds = new ArrayList<>(8);
            for (int rowIndex : e.getRowIndexs()) {
                DynamicObject gContractF7 = (DynamicObject) this.getModel().getValue("gcontract", rowIndex);
                if (gContractF7 != null) {
                    selectedGuaranteeIds.add(gContractF7.getLong("id"));
                }
            }
            String gContractBillNos = filterOriginalGContract(selectedGuaranteeIds);
            // If any selected row holds a contract saved on the source bill, the whole deletion is
            // cancelled and those contract numbers are listed.
            if (EmptyUtil.isNoEmpty(gContractBillNos)) {
                getView().showTipNotification(ResManager.loadResFormat("原担保信息【%s】不能删除。", "GuaranteeUseBizEntryPlugin_7", "tmc-fbp-formplugin", gContractBillNos));
                e.setCancel(true);
            }
        }
    }

    private String filterOriginalGContract(List<Long> guaranteeContractIds) {
        // The source bill field depends on the entity type: letter-of-guarantee applications use
        // "letterofguarantee", the contract applications "loancontractbill", and "lc_bizapply"
        // "lettercredit"; any other bill returns null.
        DynamicObject sourceBill = null;
        if ("gm_letterofguaapply".equals(this.getModel().getDataEntity().getDynamicObjectType().getName())) {
            sourceBill = (DynamicObject) this.getModel().getValue("letterofguarantee");
        } else if ("cfm_contract_apply".equals(this.getModel().getDataEntity().getDynamicObjectType().getName()) || "ifm_contract_apply".equals(this.getModel().getDataEntity().getDynamicObjectType().getName()) || "cim_contract_apply".equals(this.getModel().getDataEntity().getDynamicObjectType().getName())) {
            sourceBill = (DynamicObject) this.getModel().getValue("loancontractbill");
        } else if ("lc_bizapply".equals(this.getModel().getDataEntity().getDynamicObjectType().getName())) {
            sourceBill = (DynamicObject) this.getModel().getValue("lettercredit");
        }
        if (sourceBill == null) {
            return null;
        }

        QFilter idFilter = new QFilter("gsrcbillid", QCP.equals, sourceBill.getPkValue());
        DynamicObject[] gcBills = BusinessDataServiceHelper.load("gm_guaranteeuse", "gcontract", new QFilter[]{idFilter});
        if (EmptyUtil.isEmpty(gcBills)) {
            return null;
        }
        // Keeps the source bill's use records whose contract is among the given ids. Example: ids
        // [5, 9] with saved records for 5 and 7 keep only 5.
        List<DynamicObject> selectedOldGContracts = Arrays.stream(gcBills).filter(o -> guaranteeContractIds.contains(o.getDynamicObject("gcontract").getLong("id"))).collect(Collectors.toList());
        if (EmptyUtil.isNoEmpty(selectedOldGContracts)) {
            StringBuilder gContractBillNos = new StringBuilder();
            // Joins the matching contracts' bill numbers with commas; a contract saved twice is
            // listed twice.
            for (int i = 0; i < selectedOldGContracts.size(); i++) {
                DynamicObject selectedOldGContract = selectedOldGContracts.get(i);
                gContractBillNos.append(selectedOldGContract.getDynamicObject("gcontract").getString("billno"));
                if (i != selectedOldGContracts.size() - 1) {
                    gContractBillNos.append(",");
                }
            }
            return gContractBillNos.toString();
        }
        return null;
    }

    protected void bizPropChanged(PropertyChangedArgs e) {
        String propertyName = e.getProperty().getName();
        Object newValue = e.getChangeSet()[0].getNewValue();

        String bizCcyProp = getBizCurrencyProp();
        String bizOrgProp = getGuaranteeOrgProp();
        // When the bill has a synchronised credit limit set, changes to "syncdrawamount" are the
        // ones that re-split the entry.
        String bizAmount = !EmptyUtil.isEmpty(this.getModel().getProperty("synccreditlimit")) && !EmptyUtil.isEmpty(this.getModel().getValue("synccreditlimit")) ? "syncdrawamount" : getBizAmountProp();
        // A new business currency resets every row's exchange rate: 1 where the row's contract
        // currency is the same, otherwise today's rate looked up for the debtor organisation.
        if (propertyName.equals(bizCcyProp)) {
            DynamicObject bizCcy = (DynamicObject) newValue;
            if (EmptyUtil.isEmpty(bizCcy)) {
                return;
            }
            DynamicObjectCollection entrys = this.getModel().getEntryEntity("entry_gcontract");
            if (EmptyUtil.isEmpty(entrys)) {
                return;
            }
            for (int rowIdx = 0; rowIdx < entrys.size(); rowIdx++) {
                DynamicObject gcCcy = (DynamicObject) this.getModel().getValue("gcontractcurrency", rowIdx);
                if (EmptyUtil.isEmpty(gcCcy)) {
                    continue;
                }
                Long gcCcyId = (Long) gcCcy.getPkValue();
                Long bizCcyId = (Long) bizCcy.getPkValue();
                if (gcCcyId.equals(bizCcyId)) {
                    this.getModel().setValue("gexchrate", BigDecimal.ONE, rowIdx);
                } else {
                    DynamicObject org = (DynamicObject) getModel().getValue(bizOrgProp);
                    Long debtorId;
                    if (EmptyUtil.isNoEmpty(org)) {
                        debtorId = org.getLong("id");
                    } else {
                        // Without a debtor reference, the "debtor" value is read as a raw id.
                        debtorId = (Long) getModel().getValue("debtor");
                    }
                    BigDecimal rate = TmcBusinessBaseHelper.getExchangeRate(bizCcyId, gcCcyId, debtorId, DateUtils.getCurrentDate());
                    this.getModel().setValue("gexchrate", rate, rowIdx);
                }
            }
        } else if (propertyName.equals(bizOrgProp) || propertyName.equals(getBizPropName("creditor")) || propertyName.equals(getBizPropName("textcreditor"))) {
            // A new debtor or creditor invalidates every chosen contract, so the whole entry is
            // cleared.
            this.getModel().deleteEntryData(ENTRY_GUARANTEE_CONTRACT);
        } else if (propertyName.equals(bizAmount)) {
            BigDecimal newBizAmount = (BigDecimal) newValue;
            DynamicObjectCollection entrys = this.getModel().getEntryEntity(ENTRY_GUARANTEE_CONTRACT);
            if (EmptyUtil.isEmpty(entrys)) {
                return;
            }
            int scale = getBaseCurrencyScale();
            // key值为担保合同Id，值为分拆业务金额
            Map<Long, BigDecimal> bankSynBizAmountMap = GuaranteeUseHelper.getBankSynBizAmountMap(getModel().getDataEntityType().getName(), getModel().getDataEntity(true));

            // The first pass finds the total ratio of ordinary rows and the index of the last
            // ordinary row.
            BigDecimal ratioTotal = BigDecimal.ZERO;
            BigDecimal sumAmount = BigDecimal.ZERO;
            int lastRowIdx = 0;
            for (int rowIdx = 0; rowIdx < entrys.size(); rowIdx++) {
                DynamicObject gContract = entrys.get(rowIdx).getDynamicObject("gcontract");
                if (EmptyUtil.isEmpty(gContract) ||
                        (bankSynBizAmountMap != null && EmptyUtil.isNoEmpty(bankSynBizAmountMap.get(gContract.getLong("id"))))) {
                    // 银团汇总场景担保拆分比例不参与计算
                    continue;
                }
                ratioTotal = ratioTotal.add(entrys.get(rowIdx).getBigDecimal("gratio"));
                lastRowIdx = rowIdx;
            }
            for (int rowIdx = 0; rowIdx < entrys.size(); rowIdx++) {
                DynamicObject gContract = entrys.get(rowIdx).getDynamicObject("gcontract");
                if (EmptyUtil.isEmpty(gContract)) {
                    continue;
                }
                Long gcContractId = gContract.getLong("id");
                BigDecimal newBizAmountTemp = !EmptyUtil.isEmpty(bankSynBizAmountMap) && !EmptyUtil.isEmpty(bankSynBizAmountMap.get(gcContractId))
                        ? bankSynBizAmountMap.get(gcContractId) : newBizAmount;
                if (EmptyUtil.isEmpty(newBizAmountTemp)) {
                    // With no base amount the row's ratio is cleared.
                    TmcViewInputHelper.setValWithoutPropChgEvt(getView(), getModel(), "gratio", null, rowIdx);
                    continue;
                }
                BigDecimal ratio = (BigDecimal) this.getModel().getValue("gratio", rowIdx);
                // When ordinary ratios total 100 the last ordinary row takes the remainder.
                // Example: new amount 1000 with ratios 33.33, 33.33, 33.34 at scale 2 gives
                // 333.30, 333.30 and 1000 − 666.60 = 333.40.
                if (Constants.ONE_HUNDRED.compareTo(ratioTotal) == 0 && rowIdx == lastRowIdx) {
                    TmcViewInputHelper.setValWithoutPropChgEvt(getView(), getModel(), "gamount", newBizAmountTemp.subtract(sumAmount), rowIdx);
                } else {
                    BigDecimal gAmount = newBizAmountTemp
                            .multiply(ratio).divide(Constants.ONE_HUNDRED, scale, RoundingMode.HALF_UP);
                    TmcViewInputHelper.setValWithoutPropChgEvt(getView(), getModel(), "gamount", gAmount, rowIdx);
                    // Only ordinary rows feed the running sum used for the remainder.
                    if (EmptyUtil.isEmpty(bankSynBizAmountMap) || EmptyUtil.isEmpty(bankSynBizAmountMap.get(gcContractId))) {
                        sumAmount = sumAmount.add((BigDecimal) this.getModel().getValue("gamount", rowIdx));
                    }
                }
            }
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // New, unsaved bills have no entry to load, so nothing is done until the bill exists in
        // the database.
        Object pk = this.getModel().getDataEntity().getPkValue();
        if (EmptyUtil.isEmpty(pk)) {
            return;
        }
        if (TmcDataServiceHelper.exists(pk, this.getModel().getDataEntityType().getName())) {
            // A bill opened with an "openHistoryId" parameter keeps its bound rows and only fills
            // in their display fields; otherwise the entry is rebuilt from the saved guarantee-use
            // records.
            if (this.showGContract()) {
                loadGContract();
            } else {
                assembleGuaranteeEntry();
            }
        }
    }

    /**
     * 组装担保明细的【担保合同金额】【币别】【担保状态】
     */
    private void assembleGuaranteeEntry() {
        // The status field exists only on some bills; where it does, a zero ratio means RELIEVED
        // and any other ratio GUARANTEEING.
        boolean isContainGStatus = this.getModel().getProperty("gstatus") != null;
        for (int index = 0; index < this.getModel().getEntryEntity(ENTRY_GUARANTEE_CONTRACT).size(); index++) {
            DynamicObject row = this.getModel().getEntryRowEntity(ENTRY_GUARANTEE_CONTRACT, index);
            this.getModel().setValue("gcontractamount", row.get("gcontract.amount"), index);
            this.getModel().setValue("gcontractcurrency", row.get("gcontract.currency"), index);
            if (isContainGStatus) {
                this.getModel().setValue("gstatus", row.getBigDecimal("gratio").compareTo(BigDecimal.ZERO) == 0 ? GuaUseStatusEnum.RELIEVED.getValue() : GuaUseStatusEnum.GUARANTEEING.getValue(), index);
            }
        }
    }

    protected boolean showGContract() {
        return !getView().getFormShowParameter().getCustomParams().containsKey("openHistoryId");
    }

    private void gContractChgEvt(int rowIndex, Object newValue) {
        // Clearing the contract leaves the rest of the row as it is.
        if (EmptyUtil.isNoEmpty(newValue)) {
            DynamicObject gContractF7 = (DynamicObject) this.getModel().getValue("gcontract", rowIndex);
            this.getModel().setValue("gcontractamount", gContractF7.getBigDecimal("amount"), rowIndex);
            this.getModel().setValue("gcontractcurrency", gContractF7.getDynamicObject("currency"), rowIndex);
            setCreditGuarantee(gContractF7, rowIndex);

            DynamicObject gCcy = gContractF7.getDynamicObject("currency");
            String bizCcyPropName = getBizCurrencyProp();
            DynamicObject bizCCy = (DynamicObject) this.getModel().getValue(bizCcyPropName);
            // With no business currency set the rates count as equal, so the rate is 1 and stays
            // locked.
            boolean diffCurrency = bizCCy != null && !gCcy.getPkValue().equals(bizCCy.getPkValue());

            BigDecimal rate;
            if (diffCurrency) {
                String gOrgPropName = getGuaranteeOrgProp();
                DynamicObject company = (DynamicObject) getModel().getValue(gOrgPropName);

                Long debtorId;
                if (EmptyUtil.isNoEmpty(company)) {
                    debtorId = company.getLong("id");
                } else {
                    debtorId = (Long) getModel().getValue("debtor");
                }
                rate = TmcBusinessBaseHelper.getExchangeRate(bizCCy.getLong("id"), gCcy.getLong("id"), debtorId, DateUtils.getCurrentDate());
            } else {
                rate = BigDecimal.ONE;
            }
            // The exchange rate can be edited only when the contract currency differs from the
            // business currency.
            getView().setEnable(diffCurrency, rowIndex, "gexchrate");
            this.getModel().setValue("gexchrate", rate, rowIndex);

            // 默认带出业务金额，最后一行带出剩余金额
            String bizAmountProp = getBizAmountProp();
            BigDecimal bizAmt = (BigDecimal) this.getModel().getValue(bizAmountProp);
            DynamicObjectCollection gcs = getModel().getEntryEntity(ENTRY_GUARANTEE_CONTRACT);

            // A new contract defaults to the full business amount at 100%, written without events
            // so amount and ratio do not recalculate each other.
            TmcViewInputHelper.setValWithoutPropChgEvt(getView(), getModel(), "gamount", bizAmt, rowIndex);
            TmcViewInputHelper.setValWithoutPropChgEvt(getView(), getModel(), "gratio", Constants.ONE_HUNDRED, rowIndex);
            // Only a last row that is not the first gets the remainder of the earlier non-credit
            // rows. Example: business amount 1000, earlier rows 600 at 60%, so the new row gets
            // 400 and 40%.
            if (rowIndex > 0 && rowIndex == gcs.size() - 1) {
                // 计算总担保金额（排除自身）
                BigDecimal sumAmount = BigDecimal.ZERO;
                // 计算担保比例之和（排除自身）
                BigDecimal sumRatio = BigDecimal.ZERO;
                for (int i = 0; i < rowIndex; i++) {
                    if (!gcs.get(i).getBoolean("gcreditguarantee")) {
                        sumAmount = sumAmount.add(gcs.get(i).getBigDecimal("gamount"));
                        sumRatio = sumRatio.add(gcs.get(i).getBigDecimal("gratio"));
                    }
                }
                // If earlier rows already use the whole amount or 100%, the new row keeps the full
                // default.
                if (bizAmt.compareTo(sumAmount) > 0) {
                    TmcViewInputHelper.setValWithoutPropChgEvt(getView(), getModel(), "gamount", bizAmt.subtract(sumAmount), rowIndex);
                }
                if (Constants.ONE_HUNDRED.compareTo(sumRatio) > 0) {
                    TmcViewInputHelper.setValWithoutPropChgEvt(getView(), getModel(), "gratio", Constants.ONE_HUNDRED.subtract(sumRatio), rowIndex);
                }
            }
        }
    }

    private void gRatioChgEvt(int rowIndex, Object newValue, Object oldValue) {
        // A cleared ratio sets the amount to 0 without raising an event.
        if (EmptyUtil.isEmpty(newValue)) {
            TmcViewInputHelper.setValWithoutPropChgEvt(getView(), getModel(), "gamount", 0, rowIndex);
            return;
        }
        String bizAmountProp = getBizAmountProp();
        BigDecimal bizAmt = (BigDecimal) this.getModel().getValue(bizAmountProp);
        BigDecimal ratio = (BigDecimal) newValue;
        DynamicObjectCollection gcs = this.getModel().getEntryEntity(ENTRY_GUARANTEE_CONTRACT);
        // Credit-guarantee rows on syndicated or bond bills take the per-credit-limit split; its
        // amounts are written to every matching row.
        Map<Long, DynamicObject> gcEntryMap = getLoanContractSlUseEntry(rowIndex, null, ratio, gcs);
        if (gcEntryMap != null && !gcEntryMap.isEmpty()) {
            for (int i = 0; i < gcs.size(); i++) {
                DynamicObject gContractDo = (DynamicObject) this.getModel().getValue("gcontract", i);
                if (EmptyUtil.isEmpty(gContractDo)) {
                    continue;
                }
                DynamicObject gcUseDo = gcEntryMap.get(gContractDo.getLong("id"));
                if (EmptyUtil.isEmpty(gcUseDo)) {
                    continue;
                }
                // Only the edited row is checked; if its summed amount exceeds its summed business
                // amount, the old ratio is put back and that row's amount stays.
                if (i == rowIndex && gcUseDo.getBigDecimal("gamount").compareTo(gcUseDo.getBigDecimal("gsrcbillbizamount")) > 0) {
                    getView().showTipNotification(ResManager.loadKDString("担保比例之和超过100%。", "GuaranteeUseBizEntryPlugin_12", "tmc-fbp-formplugin"));
                    TmcViewInputHelper.setValWithoutPropChgEvt(getView(), getModel(), "gratio", oldValue, rowIndex);
                    continue;
                }
                TmcViewInputHelper.setValWithoutPropChgEvt(getView(), getModel(), "gamount", gcUseDo.getBigDecimal("gamount"), i);
            }
            return;
        }

        // As for amount edits, a contract used by the synchronised credit limit is measured
        // against "syncdrawamount".
        if (!EmptyUtil.isEmpty(this.getModel().getProperty("synccreditlimit")) && !EmptyUtil.isEmpty(this.getModel().getValue("synccreditlimit"))) {
            DynamicObject syncCreditLimit = (DynamicObject) this.getModel().getValue("synccreditlimit");
            Long gContractId = gcs.get(rowIndex).getDynamicObject("gcontract").getLong("id");
            DynamicObjectCollection gcUseBills = GuaranteeUseHelper.getGuaranteeUseBills(syncCreditLimit.getLong("id"));
            for (DynamicObject gc : gcUseBills) {
                if (gContractId.equals(gc.getLong("gcontract"))) {
                    bizAmountProp = "syncdrawamount";
                    bizAmt = (BigDecimal) this.getModel().getValue(bizAmountProp);
                    break;
                }
            }
        }

        // A zero business amount gives a zero guarantee amount.
        if (bizAmt.compareTo(BigDecimal.ZERO) == 0) {
            TmcViewInputHelper.setValWithoutPropChgEvt(getView(), getModel(), "gamount", 0, rowIndex);
            return;
        }

        int scale = getBaseCurrencyScale();
        // Example: 1000 × 12.5 ÷ 100 at scale 2 gives 125.00.
        BigDecimal gAmt = bizAmt.multiply(ratio).divide(Constants.ONE_HUNDRED, scale, RoundingMode.HALF_UP);
        TmcViewInputHelper.setValWithoutPropChgEvt(getView(), getModel(), "gamount", gAmt, rowIndex);
        long gContractCount = gcs.stream().filter(e -> !e.getBoolean("gcreditguarantee")).count();
        if (gContractCount <= 1) {
            return;
        }

        // 非信用担保下计算担保比例之和
        BigDecimal sumAmount = BigDecimal.ZERO;
        BigDecimal sumRatio = BigDecimal.ZERO;
        // Ratios are summed over all non-credit rows, but amounts over all except the last row,
        // mirroring gAmountChgEvt.
        for (int i = 0; i < gcs.size(); i++) {
            DynamicObject gc = gcs.get(i);
            if (!gc.getBoolean("gcreditguarantee")) {
                sumRatio = sumRatio.add(gc.getBigDecimal("gratio"));
                if (i != gcs.size() -1) {
                    sumAmount = sumAmount.add(gc.getBigDecimal("gamount"));
                }
            }
        }

        // Over 100% only shows a tip; at exactly 100% the entry's last row gets the business
        // amount minus the other rows' amounts.
        if (sumRatio.compareTo(Constants.ONE_HUNDRED) > 0) {
            getView().showTipNotification(ResManager.loadKDString("担保比例之和超过100%。", "GuaranteeUseBizEntryPlugin_12", "tmc-fbp-formplugin"));
        } else if (sumRatio.compareTo(Constants.ONE_HUNDRED) == 0) {
            TmcViewInputHelper.setValWithoutPropChgEvt(getView(), getModel(), "gamount", bizAmt.subtract(sumAmount), gcs.size() - 1);
        }
    }

    /**
     * 加载担保合同，组装行数据，包括：担保备注、担保金额、币别、比例
     */
    protected void loadGContract() {
        String entityName = getModel().getDataEntityType().getName();
        // Saved guarantee-use records are fetched by the source bill id and ordered by id, so the
        // entry rebuilds in a stable order.
        Long id = getGsrcbillid();
        QFilter idFilter = new QFilter("gsrcbillid", QCP.equals, id);
        DynamicObjectCollection gcBills = QueryServiceHelper.query("gm_guaranteeuse", String.join(",", GUARANTEE_USE_PROPS), new QFilter[]{idFilter}, "id");
        if (EmptyUtil.isEmpty(gcBills)) {
            return;
        }
        // 信用担保的拆分明细不参与担保比例计算统计
        Set<Long> gContractIdSet = gcBills.stream().map(g -> g.getLong("gcontract")).collect(Collectors.toSet());
        // The contracts are loaded to learn which use records belong to credit-guarantee
        // varieties; those records are left out of the ratio total and the amount total.
        DynamicObject[] guaranteeVarArr = BusinessDataServiceHelper.load("gm_guaranteecontract", "id,guarantee,guarantee.creditguarantee", new QFilter[]{new QFilter("id", QCP.in, gContractIdSet)});
        Map<Long, Boolean> guaranteeVarMap = Arrays.stream(guaranteeVarArr).collect(Collectors.toMap(k -> k.getLong("id"), e -> e.getBoolean("guarantee.creditguarantee")));
        long noCreditGcUseCount = gcBills.stream().filter(e -> !guaranteeVarMap.get(e.getLong("gcontract"))).count();

        // 统计非信用担保拆分明细的担保比例之和及最后一行
        BigDecimal ratioTotal = BigDecimal.ZERO;
        int lastRowIdx = 0;
        // With at most one non-credit record, ratioTotal stays 0, so the remainder rule below
        // never fires.
        if (noCreditGcUseCount > 1) {
            for (int rowIdx = 0; rowIdx < gcBills.size(); rowIdx++) {
                if (guaranteeVarMap.get(gcBills.get(rowIdx).getLong("gcontract"))) {
                    continue;
                }
                ratioTotal = ratioTotal.add(gcBills.get(rowIdx).getBigDecimal("gratio"));
                lastRowIdx = rowIdx;
            }
        }
        BigDecimal bizAmt = (BigDecimal) this.getModel().getValue(getBizAmountProp());
        // key值为担保合同Id，值为分拆业务金额
        Map<Long, BigDecimal> bizAmountMap = GuaranteeUseHelper.getBackBankSynBizAmountMap(entityName, getModel().getDataEntity(true));
        BigDecimal gAmountTotal = BigDecimal.ZERO;
        List<Map<String, Object>> gcEntryList = new ArrayList<>(gcBills.size());

        boolean isContainGStatus = this.getModel().getProperty("gstatus") != null;

        DynamicObjectCollection gContractEntry = this.getModel().getEntryEntity("entry_gcontract");
        // Contract ids already on the entry; when the page cache flag "isDeleteEntry" is "false",
        // saved records for those contracts are skipped and batchFillEntity gets false as its last
        // argument, true otherwise.
        Set<Long> gContractIds = EmptyUtil.isEmpty(gContractEntry) ? new HashSet<>(8)
                : gContractEntry.stream().filter(a -> EmptyUtil.isNoEmpty(a.getDynamicObject("gcontract")))
                .map(g -> g.getDynamicObject("gcontract").getLong("id")).collect(Collectors.toSet());
        for (int i = 0; i < gcBills.size(); i++) {
            DynamicObject gcBill = gcBills.get(i);
            Map<String, Object> gcEntry = new HashMap<>(16);
            if ("false".equals(getView().getPageCache().get("isDeleteEntry")) && gContractIds.contains(gcBill.getLong("gcontract"))) {
                continue;
            }
            gcEntry.put("gcontract", gcBill.get("gcontract"));
            // Each record's base is its stored business amount, or the bill's current business
            // amount when none is stored.
            BigDecimal bizAmtTemp = EmptyUtil.isNoEmpty(gcBill.getBigDecimal("gsrcbillbizamount")) ? gcBill.getBigDecimal("gsrcbillbizamount") : bizAmt;
            // 担保比例之和为100%时，最后一行取剩余金额
            if (Constants.ONE_HUNDRED.compareTo(ratioTotal) == 0 && i == lastRowIdx && EmptyUtil.isNoEmpty(bizAmtTemp)) {
                gcEntry.put("gamount", bizAmtTemp.subtract(gAmountTotal));
            } else {
                BigDecimal gAmount = bizAmountMap == null || EmptyUtil.isEmpty(bizAmountMap.get(gcBill.getLong("gcontract"))) ? bizAmtTemp : bizAmountMap.get(gcBill.getLong("gcontract"));
                // Audited loan contracts recompute the amount as base × ratio ÷ 100; all other
                // bills keep the stored amount. Either way, the stored amount of a non-credit
                // record feeds the running total.
                gcEntry.put("gamount", ("cfm_loancontractbill".equals(entityName) && BillStatusEnum.AUDIT.getValue().equals(this.getModel().getValue("billstatus")))
                        ? gAmount.multiply(gcBill.getBigDecimal("gratio").divide(Constants.ONE_HUNDRED)) : gcBill.get("gamount"));
                if (!guaranteeVarMap.get(gcBills.get(i).getLong("gcontract"))) {
                    gAmountTotal = gAmountTotal.add(gcBill.getBigDecimal("gamount"));
                }
            }
            gcEntry.put("gratio", gcBill.get("gratio"));
            gcEntry.put("gcontractamount", gcBill.get("gcontract.amount"));
            gcEntry.put("gcontractcurrency", gcBill.get("gcontract.currency"));
            gcEntry.put("gexchrate", gcBill.get("gexchrate"));
            gcEntry.put("gcomment", gcBill.get("gcomment"));
            gcEntry.put("gsrcbillid", gcBill.get("gsrcbillid"));
            gcEntry.put("gsrcbilltype", gcBill.get("gsrcbilltype"));
            if (isContainGStatus) {
                // A zero ratio means RELIEVED, a zero debt balance SETTLED, and anything else
                // GUARANTEEING.
                if (gcBill.getBigDecimal("gratio").compareTo(BigDecimal.ZERO) == 0) {
                    gcEntry.put("gstatus", GuaUseStatusEnum.RELIEVED.getValue());
                } else if (gcBill.getBigDecimal("gdebtbalance").compareTo(BigDecimal.ZERO) == 0) {
                    gcEntry.put("gstatus", GuaUseStatusEnum.SETTLED.getValue());
                } else {
                    gcEntry.put("gstatus", GuaUseStatusEnum.GUARANTEEING.getValue());
                }
            }
            gcEntryList.add(gcEntry);
        }
        AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
        // The rows are filled between beginInit and endInit, and the data-changed flag is saved
        // and restored afterwards, so filling the entry leaves the bill's changed state as it was.
        boolean dataChanged = this.getModel().getDataChanged();
        model.beginInit();
        TmcViewInputHelper.batchFillEntity(ENTRY_GUARANTEE_CONTRACT, model, gcEntryList, !"false".equals(getView().getPageCache().get("isDeleteEntry")));
        GuaranteeEntryHelper.setCreditGuarantee(this.getModel());
        model.endInit();
        this.getView().updateView("entry_gcontract");
        this.getModel().setDataChanged(dataChanged);
    }

    protected Long getGsrcbillid() {
        // Saved guarantee-use records are keyed by this bill's own id unless a subclass points
        // elsewhere.
        return (Long) this.getModel().getValue("id");
    }

    private void setCreditGuarantee(DynamicObject gContract, int rowIdx) {
        if (gContract != null) {
            DynamicObject guarantee = gContract.getDynamicObject("guaranteevarieties");
            if (guarantee != null) {
                // The credit-guarantee flag comes from the contract's guarantee variety, loaded
                // through the cache; a contract without a variety leaves the flag as it was.
                DynamicObject guaranteeVar = TmcDataServiceHelper.loadSingleFromCache(guarantee.getPkValue(), "gm_guaranteevarieties", "id,creditguarantee");
                this.getModel().setValue("gcreditguarantee", guaranteeVar.getBoolean("creditguarantee"), rowIdx);
            }
        }
    }

    protected boolean checkDependentFields() {
        String gway = getGuaranteeWayProp();
        // A dotted guarantee-way path is checked through its parent field, the one the user
        // actually fills in.
        if (gway.indexOf('.') > 0) {
            gway = gway.split("\\.")[0];
        }

        return TmcViewInputHelper.checkMustInput(getView(), getModel(), false, new String[]{
                getBizAmountProp(), getBizCurrencyProp(), gway
        });
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate op = (FormOperate) args.getSource();
        // While a confirmation view is being shown the operation passes with no checks and no
        // variables added.
        if (Boolean.TRUE.toString().equals(op.getOption().getVariables().get("is_showing_confirm_view"))) {
            return;
        }

        String opKey = op.getOperateKey();
        switch (opKey) {
            case "addguaentry":
                // Adding a guarantee row is blocked until amount, currency and guarantee way are
                // filled in.
                if (!checkDependentFields()) {
                    args.setCancel(true);
                }
                break;
            case "save":
                // Save and submit pass the form id and entity name on as operation variables;
                // submit also checks each row's amount against the contract's available amount.
                op.getOption().setVariableValue("formId", ((FormView) this.getView()).getFormId());
                op.getOption().setVariableValue("op_from_edit_form", this.getView().getModel().getDataEntityType().getName());
                break;
            case "submit":
                op.getOption().setVariableValue("formId", ((FormView) this.getView()).getFormId());
                op.getOption().setVariableValue("op_from_edit_form", this.getView().getModel().getDataEntityType().getName());
                verifyGuaranteeContractAmt(args, op);
                break;
            case "unsubmit":
            case "unaudit":
                op.getOption().setVariableValue("formId", ((FormView) this.getView()).getFormId());
                break;
            default:
                break;
        }
    }

    private void verifyGuaranteeContractAmt(BeforeDoOperationEventArgs args, FormOperate op) {
        // Skipped on the re-submit after the user confirms, and on "lc_bizapply", whose form id
        // was written into the variables just before.
        if (op.getOption().getVariables().containsKey(AFTER_CONFIRM) ||
                "lc_bizapply".equals(op.getOption().getVariables().get("formId"))) {
            return;
        }

        DynamicObject bizOrgDO = (DynamicObject) this.getModel().getValue(getGuaranteeOrgProp());
        Long bizOrgId;
        if (EmptyUtil.isNoEmpty(bizOrgDO)) {
            bizOrgId = bizOrgDO.getLong("id");
        } else {
            String debtorIdPropName = getBizPropName("debtorid");
            // Without a debtor reference the debtor-id field is used, or 0L when the bill has
            // none.
            bizOrgId = debtorIdPropName != null ? (Long) getModel().getValue(debtorIdPropName) : 0L;
        }

        DynamicObjectCollection entryList = this.getModel().getEntryEntity(ENTRY_GUARANTEE_CONTRACT);
        List<String> seq = new ArrayList<>(entryList.size());
        for (int i = 0; i < entryList.size(); i++) {
            DynamicObject gcEntry = entryList.get(i);
            DynamicObject gc = gcEntry.getDynamicObject("gcontract");
            if (gc == null) {
                continue;
            }
            BigDecimal gAmount = gcEntry.getBigDecimal("gamount");
            BigDecimal exRate = gcEntry.getBigDecimal("gexchrate");
            if (EmptyUtil.isEmpty(gAmount)) {
                continue;
            }

            // The available amount is the contract's free duty amount for the debtor, plus what
            // the source letter of guarantee already holds on the same contract.
            BigDecimal availAmt = GuaranteeUseHelper.getGContractAvailableDutyAmt(gc.getLong("id"), bizOrgId);
            // 加回来源保函已占用的金额
            BigDecimal amount = queryTargetBillUseAmount(gc);
            availAmt = availAmt != null ? availAmt.add(amount) : BigDecimal.ZERO.add(amount);
            // A row is flagged when its amount converted at its exchange rate exceeds what is
            // available. Example: 1000 × 0.9 = 900 against 800 available flags the row, listed by
            // its 1-based row number.
            if (availAmt.compareTo(gAmount.multiply(exRate)) < 0) {
                seq.add(i + 1 + "");
            }
        }

        if (!seq.isEmpty()) {
            this.getView().showConfirm(String.format(ResManager.loadResFormat("担保信息第%s行分录中的担保金额已经超出被担保金额，是否继续提交？",
                            "GuaranteeUseBizEntryPlugin_6", "tmc-fbp-formplugin"),
                    String.join(",", seq)), MessageBoxOptions.YesNo, ConfirmTypes.Default,
                    new ConfirmCallBackListener(CONFIRM_GUARANTEE_AMOUNT, this));

            // The operation's variables are saved to the page cache as JSON so confirmCallBack can
            // rebuild them, and this submit is cancelled until the user answers.
            Map opVariableMap = new HashMap<>(op.getOption().getVariables().size());
            for (Map.Entry<String, String> e : op.getOption().getVariables().entrySet()) {
                opVariableMap.put(e.getKey(), e.getValue());
            }
            this.getView().getPageCache().put("opVariableJson", new JSONObject(opVariableMap).toString());
            args.setCancel(true);
        }
    }

    /**
     * 查询来源保函已审核担保使用中该担保合同的占用金额
     *
     * @param guaranteeContract 担保合同
     */
    private BigDecimal queryTargetBillUseAmount(DynamicObject guaranteeContract) {
        // Only letter-of-guarantee applications add anything back; every other bill gets zero.
        if ("gm_letterofguaapply".equals(this.getModel().getDataEntity().getDynamicObjectType().getName())) {
            DynamicObject letterOfGuaranteeF7 = (DynamicObject) this.getModel().getValue("letterofguarantee");
            if (letterOfGuaranteeF7 != null) {
                DynamicObject[] sourceBillUse = TmcDataServiceHelper.load("gm_guaranteeuse", String.join(",", "gdebtbalance", "gexchrate"), new QFilter[]{
                        new QFilter("gsrcbillid", QCP.equals, letterOfGuaranteeF7.getPkValue())
                                .and("billstatus", QCP.equals, BillStatusEnum.AUDIT.getValue())
                                .and("gcontract", QCP.equals, guaranteeContract.getPkValue())
                });
                if (EmptyUtil.isNoEmpty(sourceBillUse)) {
                    // Takes the first audited use record of the source letter for this contract
                    // and converts its debt balance at that record's exchange rate.
                    return sourceBillUse[0].getBigDecimal("gdebtbalance").multiply(sourceBillUse[0].getBigDecimal("gexchrate"));
                }
            }
        }
        return BigDecimal.ZERO;
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        String callBackId = messageBoxClosedEvent.getCallBackId();
        // Any answer other than Yes leaves the submit cancelled.
        if (CONFIRM_GUARANTEE_AMOUNT.equals(callBackId) && messageBoxClosedEvent.getResult().equals(MessageBoxResult.Yes)) {
            OperateOption option = OperateOption.create();
            // AFTER_CONFIRM stops verifyGuaranteeContractAmt from asking again; the saved
            // variables are restored next and the cache entry removed before submit is invoked
            // again.
            option.setVariableValue(AFTER_CONFIRM, "1");

            String opVariableJson = getView().getPageCache().get("opVariableJson");
            Map<String, String> opVariableMap = (Map<String, String>) JSON.parse(opVariableJson);
            for (Map.Entry<String, String> e : opVariableMap.entrySet()) {
                option.setVariableValue(e.getKey(), e.getValue());
            }

            option.setVariableValue("stop_beforeDoOperation", Boolean.TRUE.toString());
            getView().getPageCache().remove("opVariableJson");

            getView().invokeOperation("submit", option);
        }
    }
}
