/*
 * Checks the guarantee rows of business bills on save or submit. The rows are taken from the
 * bill's entry_gcontract or, when any exist, from records already stored in gm_guaranteeuse. As an
 * operation validator, validate(ExtendedDataEntity[]) loads stored records once for the whole
 * batch, reloads bills that already exist, and runs the per-bill validate, which attaches errors
 * to the data package through addErrorMsg. The batch overload passes a null entity, so messages
 * are only collected per bill id. The per-bill check runs two guarantee-way checks, each returning
 * early on error, then row checks on required fields, ratio, contract status and duplicates.
 */
package kd.tmc.fbp.business.validate.guaranteeuse;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.constant.Constants;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.enums.GuaUseStatusEnum;
import kd.tmc.fbp.common.enums.TmcAppEnum;
import kd.tmc.fbp.common.helper.GuaranteeUseHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcParameterHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 担保信息保存、提交校验。<br>
 * 提供两种调用方式：作为操作校验器时错误信息写入数据包；批量调用时返回各单据的错误信息。
 */
public class GuaranteeUseSaveOrSubmitValidator extends AbstractTmcBizOppValidator {

	public static final String GUARANTEE_VARIETIES = "guaranteevarieties";

	public static final String CREDIT_GUARANTEE = "creditguarantee"; // 授信担保
	
	/** 担保使用单所需属性 */
	private static String[] G_USE_PROPS =
			new String[] {"gcomment", "gcontract", "gamount", "gcontract.amount", "gcontract.currency", "gratio",
					"gsrcbillid", "gsrcbilltype", "gexchrate", "gstatus"};
	
	/** 这部分单据按担保方式校验担保信息 */
	private static List<String> validGuaranteeEntityList = new ArrayList<>(12);
	
	// 借款相关的单据，担保方式取自借款合同，且可跳过"担保信息"必填
	private static List<String> loanBillEntityList;
	
	/** 担保方式编码与名称的对应关系 */
	private static Map<String, String> guaranteeWayMap;
	
	static {
		// Entities in this list take the numeric-code branch of
		// validate_guaranteeWayAndEntryCount, where ensure, mortgage and pledge are "2", "4" and
		// "5". ifm_bizdealbill qualifies only when its applitype is fin_apply or loan_apply.
		validGuaranteeEntityList.add("ifm_bizdealbill");
		validGuaranteeEntityList.add("lc_lettercredit");
		validGuaranteeEntityList.add("cfm_loanbill_bond");
		validGuaranteeEntityList.add("cdm_payablebill_ap_manual");
		validGuaranteeEntityList.add("cdm_payablebill");
		validGuaranteeEntityList.add("cfm_loanbill");
		validGuaranteeEntityList.add("cim_invest_loanbill");
		validGuaranteeEntityList.add("ifm_loanbill");
		validGuaranteeEntityList.add("fl_receiptbill"); // 租金收款单
		validGuaranteeEntityList.add("fl_contract_apply"); // 租赁合同申请单
		
		// For these entities getGuaranteeWay reads the way through the loancontractbill reference,
		// and canSkipMustInputEntry may waive the required-rows rule.
		loanBillEntityList = new ArrayList<>(2);
		loanBillEntityList.add("cfm_loanbill");
		loanBillEntityList.add("cim_invest_loanbill");
		loanBillEntityList.add("ifm_loanbill");
		loanBillEntityList.add("fl_receiptbill");
		
		// Pairs each numeric code with its name, so isMatch can compare a bill that stores codes
		// against a contract that stores names.
		guaranteeWayMap = new HashMap<>(8);
		guaranteeWayMap.put("2","ensure");
		guaranteeWayMap.put("3","ensuamt");
		guaranteeWayMap.put("4","mortgage");
		guaranteeWayMap.put("5","pledge");
	}

    

    /**
     * Resolves the entity-specific field name for a logical property; the per-bill check uses it
     * for "bizamount". Subclasses can override it.
     */
    protected String getBizProp(String entity, String prop) {
        return GuaranteeUseHelper.getBizPropName(entity, prop);
    }


    @Override
	public List<String> getSelector() {
		// Adds the fields the per-bill checks read, so they are loaded with the entity.
		List<String> selector = super.getSelector();
		selector.add("guaranteeway");
		selector.add("biztype");
		selector.add("entry_gcontract");
		selector.add("entry_gcontract.gsrcbilltype");
		selector.add("entry_gcontract.gsrcbillid");
		return selector;
	}

	@Override
	public void validate(ExtendedDataEntity[] extendedDataEntities) throws KDBizException {
		String operateKey = this.getOperateKey();
		// When the _ignore_validate_gc variable is present, the whole batch passes without any
		// checks.
		if (getOption().getVariables().containsKey("_ignore_validate_gc")) {
			// 跳过担保校验
			return;
		}
		Map<Long, List<DynamicObject>> entryFromDbMap = Collections.emptyMap();

		// 导入或编辑界面操作，无需表单主键获取数据库中实际担保字段值
		boolean isImport = getOption().getVariables().containsKey("importtag_of_datasource");
		// An import counts as an edit-form operation, so in both cases the rows come from the data
		// package rather than from stored records.
		boolean fromEdit = isImport || getOption().getVariables().containsKey("op_from_edit_form");
		if (!fromEdit) {
			// One query covers all bills; its result is keyed by bill id and shared by every
			// per-bill call.
			entryFromDbMap = getGuaranteeUseFromDb(Arrays.stream(extendedDataEntities).map(o -> o.getDataEntity()).toArray(DynamicObject[]::new));
		}

		for (ExtendedDataEntity dataEntity : extendedDataEntities) {
			DynamicObject bizBill = dataEntity.getDataEntity();
			// 编辑界面保存的对象中包含修改后的字段
			if (!fromEdit && QueryServiceHelper.exists(bizBill.getDataEntityType().getName(), bizBill.getPkValue())) {
				bizBill = BusinessDataServiceHelper.loadSingle(bizBill.getPkValue(),
						bizBill.getDataEntityType().getName());
			}
			validate(dataEntity, bizBill, entryFromDbMap);

			// Submit-only rule: the way codes "none" and "7" may not appear together with any
			// other way.
			if ("submit".equals(operateKey)) {
				IDataEntityType dataEntityType = dataEntity.getDataEntity().getDataEntityType();
				DataEntityPropertyCollection properties = dataEntityType.getProperties();
				// The checks below run in order, so the last matching property wins: guaranteeway,
				// then guarantee, then guartype.
				String prop = "";
				if (properties.containsKey("guartype")) {
					prop = "guartype";
				}
				if (properties.containsKey("guarantee")) {
					prop = "guarantee";
				}
				if (properties.containsKey("guaranteeway")) {
					prop = "guaranteeway";
				}
				String guartype;
				if (EmptyUtil.isEmpty(prop)) {
					// With no way field and no loancontractbill property, the bill has nothing to
					// check here.
					if (!properties.containsKey("loancontractbill")) {
						continue;
					}
					DynamicObject loanContractBill = (DynamicObject) dataEntity.getValue("loancontractbill");
					guartype = loanContractBill.getString("guarantee");
				} else {
					guartype = (String) dataEntity.getValue(prop);
				}
				if (EmptyUtil.isNoEmpty(guartype)) {
					int i = guartype.indexOf(",");
					// A value starting with a comma loses its first and last characters, e.g.
					// ",2,none," becomes "2,none". That splits into two parts and raises the
					// error.
					if (i == 0) {
						guartype = guartype.substring(1, guartype.length() - 1);
					}
					if (guartype.contains("none") || guartype.contains("7")) {
						String[] split = guartype.split(",");
						if (split.length > 1) {
							addErrorMsg(dataEntity,
									ResManager.loadKDString("无担保及其他担保方式不能同时存在。",
											"GuaranteeUseSaveOrSubmitValidator_13", "tmc-fbp-business"));
						}
					}
				}
			}
		}
	}

	/**
	 * 批量校验，返回单据id与对应的错误信息
	 */
	public Map<Long, String> validate(DynamicObject[] bizBills, boolean fromEdit) {
		// Unlike the operation path, stored records are loaded unless fromEdit is set, and every
		// bill is reloaded by primary key without an existence check.
		Map<Long, List<DynamicObject>> entryFromDbMap = Collections.emptyMap();
		if (!fromEdit) {
			entryFromDbMap = getGuaranteeUseFromDb(bizBills);
		}
		Map<Long, String> errorMsgMap = new HashMap<>();

		for (DynamicObject bizBill : bizBills) {
			if (!fromEdit) {
				bizBill = BusinessDataServiceHelper.loadSingle(bizBill.getPkValue(),
						bizBill.getDataEntityType().getName());
			}
			// With a null entity, addErrorMsg only returns the text, so messages accumulate in the
			// returned string.
			String errorMsg = validate(null, bizBill, entryFromDbMap);
			// Bills that pass are absent from the result map.
			if (errorMsg != null && errorMsg.length() > 0) {
				errorMsgMap.put(bizBill.getLong("id"), errorMsg);
			}
		}
		return errorMsgMap;
	}

	public String validate(ExtendedDataEntity dataEntity, DynamicObject bizBill, Map<Long, List<DynamicObject>> entryFromDbMap) {

		// Stored records are used whenever the bill id has at least one. Rows whose ratio compares
		// equal to zero (0 or 0.00) are dropped before every later check.
		Long billId = bizBill.getLong("id");
		// 优先使用数据库中的担保使用记录，并过滤担保比例为0的分录
		List<DynamicObject> gcUseEntryList = (EmptyUtil.isNoEmpty(entryFromDbMap.get(billId)) ? entryFromDbMap.get(billId)
				: bizBill.getDynamicObjectCollection("entry_gcontract")).stream()
						.filter(o -> BigDecimal.ZERO.compareTo(o.getBigDecimal("gratio")) != 0)
						.collect(Collectors.toList());
		// （1）校验担保合同，（2）校验金额、比例等信息
		Set<Long> gContractIdSet = gcUseEntryList.stream().filter(a -> a.getDynamicObject("gcontract") != null)
				.map(a -> a.getDynamicObject("gcontract").getLong("id")).collect(Collectors.toSet());
		// Lookups later in this path call creditMap.get on each non-null contract id that came
		// from these rows.
		Map<Long, Boolean> creditMap = getCreditGuarantee(gContractIdSet);
		
		// The first failing stage returns its message alone, and the stages after it do not run.
		StringBuilder errorMsg = validate_guaranteeWayAndEntryCount(dataEntity, bizBill, gcUseEntryList, creditMap);
		if (errorMsg.length() > 0) {
			return errorMsg.toString();
		}
		
		errorMsg = validate_gm_letterofguaapply(dataEntity, bizBill, gcUseEntryList, creditMap);
		if (errorMsg.length() > 0) {
			return errorMsg.toString();
		}

		// An empty row list after the zero-ratio filter means the bill passes.
		if (EmptyUtil.isEmpty(gcUseEntryList)) {
			// 没有担保信息，不需要继续下面的校验
			return "";
		}

		String entityName = bizBill.getDataEntityType().getName();
		// A cfm_loancontractbill with issyncdraw set and no loan-commit product factory is checked
		// against syncdrawamount. Every other bill uses its entity's business amount field.
		String amountProp = "cfm_loancontractbill".equals(entityName) && bizBill.getBoolean("issyncdraw")
				&& !isContractOccupy(bizBill) ? "syncdrawamount" : getBizProp(entityName, "bizamount");
		BigDecimal bizAmount = bizBill.getBigDecimal(amountProp);
		// 关联了同步授信额度时，其担保合同按同步提款金额校验
		Map<Long,BigDecimal> syncDrawAmountMap = new HashMap<>();
		// Only on the operation path, when the bill has a synccreditlimit, does each contract used
		// by that credit limit map to the bill's sync draw amount.
		if (dataEntity != null && dataEntity.getDataEntity().containsProperty("synccreditlimit") 
				&& !EmptyUtil.isEmpty(dataEntity.getDataEntity().getDynamicObject("synccreditlimit"))) {
			BigDecimal  syncDrawAmount = bizBill.getBigDecimal("syncdrawamount");
			DynamicObject syncCreditLimit =dataEntity.getDataEntity().getDynamicObject("synccreditlimit");
			DynamicObjectCollection gcUseBills = GuaranteeUseHelper.getGuaranteeUseBills(syncCreditLimit.getLong("id"));
			for(DynamicObject gcUseBill: gcUseBills) {
				syncDrawAmountMap.put(gcUseBill.getLong("gcontract"), syncDrawAmount);
			}
		}
		
		// Per-contract amounts from bank synchronisation take priority over the sync draw map in
		// the ratio check.
		Map<Long, BigDecimal> bankSynBizAmountMap = GuaranteeUseHelper.getBankSynBizAmountMap(entityName, bizBill);

		Set<Long> entryGcIds = new HashSet<>(16);
		Set<String> duplicateNos = new HashSet<>(16);
		for (int i = 0; i < gcUseEntryList.size(); i++) {
			// isRelieve waives only the required checks on amount and ratio for a row whose
			// gstatus is RELIEVED.
			DynamicObject gc = gcUseEntryList.get(i);
			// 放弃、释放场景，不校验金额、比例信息
			boolean isRelieve = gc.containsProperty("gstatus") && GuaUseStatusEnum.RELIEVED.getValue().equals(gc.getString("gstatus"));
			DynamicObject gContract = gc.getDynamicObject("gcontract");
			// 必填信息非空校验
			boolean passEmptyCheck = true;

			// A row without a contract fails passEmptyCheck, skips the amount and status checks,
			// and is ignored by the duplicate check.
			if (EmptyUtil.isEmpty(gContract)) {
				errorMsg.append(addErrorMsg(dataEntity,
						ResManager.loadResFormat("第%s行，担保单据编号不能为空。",
								"GuaranteeUseSaveOrSubmitValidator_01", "tmc-fbp-business", i + 1)));
				passEmptyCheck = false;
			}
			BigDecimal gAmount = gc.getBigDecimal("gamount");
			BigDecimal gRatio = gc.getBigDecimal("gratio");
			// Amount is required only for a row whose contract is not a credit guarantee.
			if (EmptyUtil.isEmpty(gAmount) && !isRelieve && EmptyUtil.isNoEmpty(gContract)
					&& !creditMap.get(gContract.getLong("id"))) {
				errorMsg.append(addErrorMsg(dataEntity,
						ResManager.loadResFormat("第%s行，担保金额不能为空。",
								"GuaranteeUseSaveOrSubmitValidator_02", "tmc-fbp-business", i + 1)));
				passEmptyCheck = false;
			}
			if (EmptyUtil.isEmpty(gRatio) && !isRelieve) {
				errorMsg.append(addErrorMsg(dataEntity,
						ResManager.loadResFormat("第%s行，担保比例不能为空。",
								"GuaranteeUseSaveOrSubmitValidator_03", "tmc-fbp-business", i + 1)));
				passEmptyCheck = false;
			}
			BigDecimal gExChRate = gc.getBigDecimal("gexchrate");
			// A missing exchange rate is reported but leaves passEmptyCheck unchanged, so the
			// row's other checks still run.
			if (EmptyUtil.isEmpty(gExChRate)) {
				errorMsg.append(addErrorMsg(dataEntity,
						ResManager.loadResFormat("第%s行，折算汇率不能为空。",
								"GuaranteeUseSaveOrSubmitValidator_00", "tmc-fbp-business", i + 1)));
			}

			if (passEmptyCheck) {
				Long gcContractId = gContract.getLong("id");
				// 担保金额与比例校验，存在银行同步或同步提款金额时按其校验
				if (!"ifm_bizdealbill".equals(entityName)) {
					BigDecimal validBizAmount = bizAmount;
					if (!EmptyUtil.isEmpty(bankSynBizAmountMap) && !EmptyUtil.isEmpty(bankSynBizAmountMap.get(gcContractId))){
						// 银行同步担保占用的金额
						validBizAmount = bankSynBizAmountMap.get(gcContractId);
					}// 同步提款金额
					else if(!EmptyUtil.isEmpty(syncDrawAmountMap) && !EmptyUtil.isEmpty(syncDrawAmountMap.get(gcContractId))) {
						validBizAmount = syncDrawAmountMap.get(gcContractId);
					}
					// The quotient keeps gAmount's scale. For example, 500.00 / 1000 gives 0.50,
					// times 100 gives 50.00, which rounds to 50, so a ratio of 50.4 (rounded to
					// 50) matches.
					if (EmptyUtil.isNoEmpty(gAmount)) {
						// 比例四舍五入保留0位小数后比较，避免出现精度问题；业务金额为空时没有比例可匹配
						BigDecimal reCalRatio = EmptyUtil.isEmpty(validBizAmount) ? null : gAmount.divide(validBizAmount, RoundingMode.HALF_UP)
								.multiply(Constants.ONE_HUNDRED).setScale(0, RoundingMode.HALF_UP);
						// An empty business amount gives no computed ratio, so the row is reported
						// as mismatched.
						if (reCalRatio == null || gRatio.setScale(0, RoundingMode.HALF_UP).compareTo(reCalRatio) != 0) {
							errorMsg.append(addErrorMsg(dataEntity, String.format(
									ResManager.loadResFormat(
											"第%1$s行，担保合同%2$s所在分录行中担保金额除以单据业务金额所得与担保比例不匹配。",
											"GuaranteeUseSaveOrSubmitValidator_04", "tmc-fbp-business"),
									i + 1, gContract.getString("guaranteeno"))));
						}
					}
				}

				// Credit-guarantee contracts skip the status checks. All others must be audited
				// and not closed.
				if (!creditMap.get(gcContractId)) {
					if (!BillStatusEnum.AUDIT.getValue().equals(gContract.getString("billstatus"))) {
						errorMsg.append(addErrorMsg(dataEntity, String.format(
								ResManager.loadResFormat("第%1$s行，担保合同%2$s非审核状态。",
										"GuaranteeUseSaveOrSubmitValidator_07", "tmc-fbp-business"),
								i + 1, gContract.getString("guaranteeno"))));
					}
					if ("closed".equals(gContract.getString("bizstatus"))) {
						errorMsg.append(addErrorMsg(dataEntity, String.format(
								ResManager.loadResFormat("第%1$s行，担保合同%2$s业务状态已是关闭状态。",
										"GuaranteeUseSaveOrSubmitValidator_08", "tmc-fbp-business"),
								i + 1, gContract.getString("guaranteeno"))));
					}
				}
			}

			if (gContract != null) {
				Long gContractId = gContract.getLong("id");
				// A contract id seen on an earlier row adds its guarantee number once to a set.
				// The set is reported after the loop as one comma-joined message.
				if (entryGcIds.contains(gContractId)) {
					duplicateNos.add(gContract.getString("guaranteeno"));
				}
				entryGcIds.add(gContractId);
			}
		}
		if (EmptyUtil.isNoEmpty(duplicateNos)) {
			errorMsg.append(addErrorMsg(dataEntity,
					ResManager.loadKDString("担保信息中担保合同%s存在重复。",
							"GuaranteeUseSaveOrSubmitValidator_05", "tmc-fbp-business", String.join(",", duplicateNos))));
		}

		return errorMsg.toString();
	}

	/**
	 * 获取担保合同是否为授信担保
	 *
	 * @param gContractIdSet 担保合同id
	 */
	private Map<Long, Boolean> getCreditGuarantee(Set<Long> gContractIdSet) {
		// Loads every referenced contract in one query and maps its id to the creditguarantee flag
		// of its guarantee variety.
		DynamicObject[] guaranteeVarArr = BusinessDataServiceHelper.load("gm_guaranteecontract", "id,guarantee,guarantee.creditguarantee", new QFilter[] { new QFilter("id", "in", gContractIdSet) });
		return Arrays.stream(guaranteeVarArr).collect(Collectors.toMap(k -> k.getLong("id"), e -> e
				.getBoolean("guarantee.creditguarantee")));
	}

	/**
	 * 是否合同占用类型业务
	 */
	private boolean isContractOccupy(DynamicObject bizBill) {
		// The bill counts as contract-occupying only when its product factory is set and
		// isloancommit is true.
		DynamicObject productFactory = bizBill.getDynamicObject("productfactory");
		return EmptyUtil.isNoEmpty(productFactory) && productFactory.getBoolean("isloancommit");
	}
	
	private boolean canSkipMustInputEntry(DynamicObject bizBill) {
		// Only loan bill entities may skip. Either the bill's own eassrcid or that of its linked
		// cfm_loancontractbill must be non-empty.
		if (!loanBillEntityList.contains(bizBill.getDataEntityType().getName())) {
			return false;
		}
		
		if (bizBill.getDataEntityType().getProperties().containsKey("eassrcid") 
				&&  EmptyUtil.isNoEmpty(bizBill.getString("eassrcid"))) {
			return true;
		}
		
		Long cid = bizBill.getDynamicObject("loancontractbill").getLong("id");
		DynamicObject contr = QueryServiceHelper.queryOne("cfm_loancontractbill", "eassrcid", 
				new QFilter[] {new QFilter("id", "=", cid)});
		
		
		if (contr != null 
				&& EmptyUtil.isNoEmpty(contr.getString("eassrcid"))) {
			return true;
		}
		return false;
	}
	
	private StringBuilder validate_guaranteeWayAndEntryCount(ExtendedDataEntity dataEntity, DynamicObject bizBill, List<DynamicObject> gcUseEntryList, Map<Long, Boolean> creditMap) {
		StringBuilder errorMsg = new StringBuilder();
		// 下述对象字段不统一，需分别处理
		String guaranteeWayColumn;
		String guaranteeWay_ensure;
		String guaranteeWay_mortgage;
		String guaranteeWay_pledge;
		// The entity kind picks the way column and its values. Listed entities and
		// synchronised-draw contracts store codes (cfm_loanbill_bond in guaranteeway, the rest in
		// guarantee). gm_letterofguarantee stores names. Any other kind returns an empty builder.
		if (validGuaranteeEntityList.contains(bizBill.getDataEntityType().getName()) 
				&& (!"ifm_bizdealbill".equals(bizBill.getDataEntityType().getName()) 
						|| Arrays.asList("fin_apply", "loan_apply").contains(bizBill.getString("applitype")))
			|| validLoancontractSyncDraw(bizBill)){
			// 这些单据的担保方式以编码保存
			guaranteeWayColumn = "cfm_loanbill_bond".equals(bizBill.getDataEntityType().getName()) ? "guaranteeway" : "guarantee";
			guaranteeWay_ensure = "2";
			guaranteeWay_mortgage = "4";
			guaranteeWay_pledge = "5";
		} else if ("gm_letterofguarantee".equals(bizBill.getDataEntityType().getName())) {
			guaranteeWayColumn = "guaranteeway";
			guaranteeWay_ensure = "ensure";
			guaranteeWay_mortgage = "mortgage";
			guaranteeWay_pledge = "pledge";
		} else {
			// 其它类型单据不校验
			return errorMsg;
		}
		// "担保方式"字段的值
		String guarantee = getGuaranteeWay(bizBill, guaranteeWayColumn);
		// 排除授信担保的担保合同
		gcUseEntryList = gcUseEntryList.stream()
				.filter(f -> {
					return f.getDynamicObject("gcontract") == null || !creditMap.get(f.getDynamicObject("gcontract").getLong("id"));
				})
				.collect(Collectors.toList());
		
		// Presence is tested by substring. For example, "2,4" contains "2" and takes the
		// guaranteed branch, while a way holding only "3" takes the other branch.
		if (EmptyUtil.isNoEmpty(guarantee) 
				&& (guarantee.indexOf(guaranteeWay_ensure) != -1 || guarantee.indexOf(guaranteeWay_mortgage) != -1
				|| guarantee.indexOf(guaranteeWay_pledge) != -1)) {
			// Missing rows are an error only when the isrelatedebt parameter is on for the bill's
			// main org and canSkipMustInputEntry does not apply.
			if (EmptyUtil.isEmpty(gcUseEntryList) && isRelateDebt(bizBill)) {
				// 【担保方式】选择了保证/抵押/质押时，来源于EAS的借款单据可以无担保信息
				if (!canSkipMustInputEntry(bizBill)) {
					errorMsg.append(addErrorMsg(dataEntity,
							ResManager.loadKDString("担保方式为保证、抵押、质押时，请先填写担保信息。",
									"GuaranteeUseSaveOrSubmitValidator_10", "tmc-fbp-business")));
					return errorMsg;
				}
			}
		} else {
			// When none of the three ways is selected, any remaining non-credit row is an error,
			// and the match loop is skipped.
			if (EmptyUtil.isNoEmpty(gcUseEntryList)) {
				// 【担保方式】未选择保证/抵押/质押时，不能有非额度担保合同
				errorMsg.append(addErrorMsg(dataEntity,
						ResManager.loadKDString("担保方式不包含保证、抵押、质押时，“担保信息”不允许存在非额度担保信息。","GuaranteeUseSaveOrSubmitValidator_11", "tmc-fbp-business")));
				return errorMsg;
			}
		}

		// 选择了担保信息，还需校验担保方式
		for (DynamicObject gcUseEntry : gcUseEntryList) {
			DynamicObject gContract = gcUseEntry.getDynamicObject("gcontract");
			if (ObjectUtils.isEmpty(gContract)) {
				continue;
			}
			String gGuaranteeWay = gContract.getString("guaranteeway");
			if (!isMatch(guarantee, gGuaranteeWay)) {
				errorMsg.append(addErrorMsg(dataEntity,
						ResManager.loadKDString("担保合同【%s】的担保方式与单据不匹配。","GuaranteeUseSaveOrSubmitValidator_12", "tmc-fbp-business", gContract.getString("billno"))));
			}
		}
		return errorMsg;
	}
	
	/**
	 * Loan bill entities read the way from their linked loan contract; every other entity reads it
	 * from its own column.
	 */
	public String getGuaranteeWay(DynamicObject bizBill, String guaranteeWayColumn) {
		if (loanBillEntityList.contains(bizBill.getDataEntityType().getName())) {
			return bizBill.getDynamicObject("loancontractbill").getString(guaranteeWayColumn);
		} else {
			return bizBill.getString(guaranteeWayColumn);
		}
	}
	
	private boolean isRelateDebt(DynamicObject bizBill) {
		// Reads the GM app's boolean parameter isrelatedebt for the bill's main org. The main org
		// property name comes from the entity metadata.
		return TmcParameterHelper.getAppBoolParameter(TmcAppEnum.GM.getId(),
				bizBill.getDynamicObject(EntityMetadataCache.getDataEntityType(bizBill.getDataEntityType().getName())
						.getMainOrg()).getLong("id"),
				"isrelatedebt");
	}
	
	/**
	 * A match needs one map entry whose code or name occurs in both strings. For example, bill
	 * "2,4" and contract "mortgage" match through entry 4/mortgage. The test is substring
	 * containment. An empty way on either side matches nothing.
	 */
	private boolean isMatch(String billGuaranteeWay, String gGuaranteeWay) {
		if (billGuaranteeWay == null || gGuaranteeWay == null) {
			return false;
		}
		for (Map.Entry<String, String> entry : guaranteeWayMap.entrySet()) {
			if (!billGuaranteeWay.contains(entry.getKey()) && !billGuaranteeWay.contains(entry.getValue())) {
				continue;
			}
			if (!gGuaranteeWay.contains(entry.getKey()) && !gGuaranteeWay.contains(entry.getValue())) {
				continue;
			}
			return true;
		}
		
		return false;
	}
	
	private StringBuilder validate_gm_letterofguaapply(ExtendedDataEntity dataEntity, DynamicObject bizBill, List<DynamicObject> gcUseEntryList, Map<Long, Boolean> creditMap) {
		StringBuilder errorMsg = new StringBuilder();
		if (!"gm_letterofguaapply".equals(bizBill.getDataEntityType().getName())) {
			return errorMsg;
		}
		
		// This filter also drops rows without a contract, so the loop below always has a contract
		// to read.
		gcUseEntryList = gcUseEntryList.stream().filter(f -> f.getDynamicObject("gcontract") != null && !creditMap.get(f.getDynamicObject("gcontract").getLong("id"))).collect(Collectors.toList());
		
		String guaranteeWay = bizBill.getString("guaranteeway");
		String bizType = bizBill.getString("biztype");
		
		// The rules on selected ways versus rows apply only to change-type applications, while the
		// way match applies to every biztype.
		if ("change".equals(bizType)) {
			if (EmptyUtil.isNoEmpty(guaranteeWay) 
					&& (guaranteeWay.indexOf("ensure") != -1 || guaranteeWay.indexOf("mortgage") != -1
					|| guaranteeWay.indexOf("pledge") != -1)) {
				if (EmptyUtil.isEmpty(gcUseEntryList) && isRelateDebt(bizBill)) {
					errorMsg.append(addErrorMsg(dataEntity,
							ResManager.loadKDString("担保方式为保证、抵押、质押时，请先填写担保信息。",
									"GuaranteeUseSaveOrSubmitValidator_10", "tmc-fbp-business")));
				}
			} else {
				if (EmptyUtil.isNoEmpty(gcUseEntryList)) {
					errorMsg.append(addErrorMsg(dataEntity,
							ResManager.loadKDString("担保方式不包含保证、抵押、质押时，“担保信息”不允许存在非额度担保信息。","GuaranteeUseSaveOrSubmitValidator_11", "tmc-fbp-business")));
				}
			}
		}
		
		// 选择了担保信息，还需校验担保方式
		for (DynamicObject gcUseEntry : gcUseEntryList) {
			DynamicObject gContract = gcUseEntry.getDynamicObject("gcontract");
			String gGuaranteeWay = gContract.getString("guaranteeway");
			
			if (!isMatch(guaranteeWay, gGuaranteeWay)) {
				errorMsg.append(addErrorMsg(dataEntity,
						ResManager.loadKDString("担保合同【%s】的担保方式与单据不匹配。","GuaranteeUseSaveOrSubmitValidator_12", "tmc-fbp-business", gContract.getString("billno"))));
			}
		}
		
		return errorMsg;
	}
	
	/**
	 * 从数据库读取单据已有的担保使用记录，按来源单据id分组
	 */
	private Map<Long, List<DynamicObject>> getGuaranteeUseFromDb(DynamicObject[] bizBills) {
		// When there are no ids or no records, callers get an empty immutable map, which they only
		// read.
		Map<Long, List<DynamicObject>> entryFromDbMap = Collections.emptyMap();
		List<Long> srcIdSet = new ArrayList<>(bizBills.length);
		for (DynamicObject bizBill : bizBills) {
			Long billId = bizBill.getLong("id");
			// Bills without an id, such as unsaved ones, are left out of the query.
			if (EmptyUtil.isNoEmpty(billId)) {
				srcIdSet.add(billId);
			}
		}
		
		if (EmptyUtil.isEmpty(srcIdSet)) {
			return entryFromDbMap;
		}

		QFilter idFilter = new QFilter("gsrcbillid", "in", srcIdSet);
		DynamicObject[] gcUseBills =
				TmcDataServiceHelper.load("gm_guaranteeuse", String.join(",", G_USE_PROPS), new QFilter[] {idFilter});
		if (EmptyUtil.isEmpty(gcUseBills)) {
			return entryFromDbMap;
		}
		
		// Records are grouped by gsrcbillid, so one bill can have several rows in its list.
		entryFromDbMap = new HashMap<>(16);
		for (DynamicObject gcUse : gcUseBills) {
			Long srcBizBillId = gcUse.getLong("gsrcbillid");
			List<DynamicObject> gcUseList = entryFromDbMap.get(srcBizBillId);
			if (gcUseList == null) {
				gcUseList = new ArrayList<>();
				entryFromDbMap.put(srcBizBillId, gcUseList);
			}
			gcUseList.add(gcUse);
		}
		return entryFromDbMap;
	}
	
	/**
	 * Returns the text so callers can build a message string. The message is attached to the data
	 * package only when an entity is given.
	 */
	public String addErrorMsg(ExtendedDataEntity dataEntity, String content) {
		if (dataEntity != null) {
			addErrorMessage(dataEntity, content);
		}
		
		return content;
	}
	
	/**
	 * These four contract entities take the numeric-code branch when issyncdraw is present and
	 * true, even though they are not in validGuaranteeEntityList.
	 */
	private boolean validLoancontractSyncDraw(DynamicObject bizBill) {
	       String dataEntityName = bizBill.getDataEntityType().getName();
	    return ("cfm_loancontractbill".equals(dataEntityName) || "cfm_loancontract_bo".equals(dataEntityName)
	            || "cim_invest_contract".equals(dataEntityName) || "fl_leasecontractbill".equals(dataEntityName))
	                && bizBill.containsProperty("issyncdraw") && bizBill.getBoolean("issyncdraw");
	}
}
