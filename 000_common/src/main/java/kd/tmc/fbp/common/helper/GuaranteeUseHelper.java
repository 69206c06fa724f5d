/*
 * Reads guarantee use records and works out how much business amount each guarantee contract
 * covers on syndicated loans and bond investor bills. Each bill type's business field names come
 * from a properties resource loaded once when the class initialises. getBankSynBizAmountMap first
 * maps credit limits to their share of the bill's amount, then sums those shares per contract over
 * the guarantee uses whose source bill id is such a credit limit. getGContractAvailableDutyAmt
 * nets audited usage against a contract's amount.
 */
package kd.tmc.fbp.common.helper;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 担保使用记录（gm_guaranteeuse）与各业务单据担保相关字段
 */
public class GuaranteeUseHelper {

    /** 业务单据的担保相关字段，见 guaranteeuse-bizprops.properties */
    private static final Properties BIZ_PROPS = new Properties();

    /**
     * The columns read by both getGuaranteeUseBills overloads; rows carry only these.
     */
    private static final String G_USE_PROPS = "id,gcontract,gsrcbillid,gsrcbilltype,gamount,gratio,gsrcbillbizamount";

    static {
        // The resource is read from the class path as UTF-8 so non-ASCII values load correctly; an
        // IOException aborts class initialisation.
        try (InputStream in = GuaranteeUseHelper.class.getClassLoader().getResourceAsStream("guaranteeuse-bizprops.properties")) {
            BIZ_PROPS.load(new InputStreamReader(in, StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * 单据上担保相关字段（债务人、业务金额、币别、担保方式等）的属性名，单据没有时为 null
     */
    public static String getBizPropName(String entityName, String prop) {
        // Keys have the form entity.prop; for example, cfm_loanbill.entry_creditlimit names the
        // credit limit field on that bill's entry rows.
        return BIZ_PROPS.getProperty(entityName + "." + prop);
    }

    /**
     * 来源单据的担保使用记录，按 id 排序
     */
    public static DynamicObjectCollection getGuaranteeUseBills(Long srcBillId) {
        return QueryServiceHelper.query("gm_guaranteeuse", G_USE_PROPS,
                new QFilter[]{new QFilter("gsrcbillid", "=", srcBillId)}, "id");
    }

    public static DynamicObjectCollection getGuaranteeUseBills(Set<Long> srcBillIds) {
        // A null or empty set returns an empty collection without running a query.
        if (EmptyUtil.isEmpty(srcBillIds)) {
            return new DynamicObjectCollection();
        }
        return QueryServiceHelper.query("gm_guaranteeuse", G_USE_PROPS,
                new QFilter[]{new QFilter("gsrcbillid", "in", srcBillIds)}, "id");
    }

    /**
     * 银团（及投资人）分拆的业务金额：key 为担保合同 id，值为使用该合同的授信额度分到的业务金额之和。
     * 不是银团分拆的单据返回 null。
     */
    public static Map<Long, BigDecimal> getBankSynBizAmountMap(String entityName, DynamicObject bill) {
        // Null means the bill is neither a syndicated loan nor an investor bill, which tells
        // callers the split does not apply, unlike an empty map.
        Map<Long, BigDecimal> creditBizAmtMap = getCreditLimitBizAmountMap(entityName, bill);
        if (creditBizAmtMap == null) {
            return null;
        }
        Map<Long, BigDecimal> bizAmountMap = new HashMap<>(16);
        // Credit limit ids are matched as source bill ids, so only guarantee uses made by these
        // credit limits count. Example: limit 10 gets 300 and limit 11 gets 200; if both used
        // contract 7, contract 7 maps to 500.
        for (DynamicObject gcUse : getGuaranteeUseBills(creditBizAmtMap.keySet())) {
            bizAmountMap.merge(gcUse.getLong("gcontract"), creditBizAmtMap.get(gcUse.getLong("gsrcbillid")), BigDecimal::add);
        }
        return bizAmountMap;
    }

    /**
     * 回显时的银团分拆业务金额：按单据已保存的数据计算，单据未保存时为 null
     */
    public static Map<Long, BigDecimal> getBackBankSynBizAmountMap(String entityName, DynamicObject bill) {
        // Reloads the stored bill so the amounts reflect saved data rather than unsaved form
        // edits; a bill without a primary key gives null without loading.
        DynamicObject stored = EmptyUtil.isEmpty(bill.getPkValue()) ? null : BusinessDataServiceHelper.loadSingle(bill.getPkValue(), entityName);
        return stored == null ? null : getBankSynBizAmountMap(entityName, stored);
    }

    /**
     * 担保合同对被担保组织的可用担保责任金额（合同币）：合同金额减去已审核担保使用的债务余额×汇率；
     * 合同不存在或该组织不是合同的被担保组织时为 null
     */
    public static BigDecimal getGContractAvailableDutyAmt(Long gContractId, Long orgId) {
        DynamicObject contract = BusinessDataServiceHelper.loadSingle(gContractId, "gm_guaranteecontract");
        // The organisation must be the b_guaranteedorg on some entry_guaranteedorg row; wrapping
        // the id in Long.valueOf(...).equals means a null orgId never matches.
        if (contract == null || contract.getDynamicObjectCollection("entry_guaranteedorg").stream()
                .noneMatch(r -> r.getDynamicObject("b_guaranteedorg") != null && Long.valueOf(r.getDynamicObject("b_guaranteedorg").getLong("id")).equals(orgId))) {
            return null;
        }
        QFilter filter = new QFilter("gcontract", "=", gContractId).and("billstatus", "=", BillStatusEnum.AUDIT.getValue());
        // Each audited use adds its debt balance times its exchange rate. Example: balances of 100
        // at rate 1 and 50 at rate 7 use 450, so a contract amount of 1000 leaves 550.
        BigDecimal used = QueryServiceHelper.query("gm_guaranteeuse", "gdebtbalance,gexchrate", filter.toArray()).stream()
                .map(u -> u.getBigDecimal("gdebtbalance").multiply(u.getBigDecimal("gexchrate"))).reduce(BigDecimal.ZERO, BigDecimal::add);
        return contract.getBigDecimal("amount").subtract(used);
    }

    /**
     * 授信额度 id 与其分到的业务金额：银团贷款取银团分录的份额（同步提款且非合同占用取放款金额），
     * 提款单按银行取自身的份额，合同占用时额度取借款合同的银团分录；债券类取投资人分录的投资金额
     */
    private static Map<Long, BigDecimal> getCreditLimitBizAmountMap(String entityName, DynamicObject bill) {
        // Syndicated loans are loan contracts or loan bills whose loantype is "sl".
        boolean bankSyn = ("cfm_loancontractbill".equals(entityName) || "cfm_loanbill".equals(entityName))
                && "sl".equals(bill.getString("loantype"));
        // Investor bills are bond loan contracts with synchronous drawing, plus every bond loan
        // bill; && binds before ||.
        boolean investor = "cfm_loancontract_bo".equals(entityName) && bill.getBoolean("issyncdraw")
                || "cfm_loanbill_bond".equals(entityName);
        if (!bankSyn && !investor) {
            return null;
        }
        Map<Long, BigDecimal> creditBizAmtMap = new HashMap<>(16);
        // Investor rows read the credit limit from the head_creditlimit field mapped for this
        // entity and add each row's investment amount to it.
        if (investor) {
            for (DynamicObject row : bill.getDynamicObjectCollection("investor_entry")) {
                addAmount(creditBizAmtMap, row.getDynamicObject(getBizPropName(entityName, "head_creditlimit")), row.getBigDecimal("e_investamount"));
            }
            return creditBizAmtMap;
        }
        DynamicObjectCollection rows = bill.getDynamicObjectCollection("banksyndicate_entry");
        String creditLimitProp = getBizPropName(entityName, "entry_creditlimit");
        if ("cfm_loancontractbill".equals(entityName)) {
            // A synchronously drawn contract that is not a loan commit splits by each bank's loan
            // amount; otherwise it splits by each bank's share amount.
            String amountProp = bill.getBoolean("issyncdraw") && !isLoanCommit(bill) ? "e_loanamount" : "e_shareamount";
            for (DynamicObject row : rows) {
                addAmount(creditBizAmtMap, row.getDynamicObject(creditLimitProp), row.getBigDecimal(amountProp));
            }
            return creditBizAmtMap;
        }
        // A loan bill without a linked contract returns the empty map, meaning no shares rather
        // than not applicable.
        DynamicObject loanContract = bill.getDynamicObject("loancontractbill");
        if (loanContract == null) {
            return creditBizAmtMap;
        }
        // Maps each bank on this bill to its own share; Collectors.toMap throws
        // IllegalStateException if a bank appears on two rows.
        Map<Long, BigDecimal> bankAmtMap = rows.stream().collect(Collectors.toMap(r -> r.getLong("e_bank_id"), r -> r.getBigDecimal("e_shareamount")));
        // Reloads the full contract so its product factory and syndicate rows can be read.
        loanContract = BusinessDataServiceHelper.loadSingle(loanContract.getPkValue(), "cfm_loancontractbill");
        // For a loan commit contract, credit limits come from the contract's syndicate rows using
        // the contract's field name, while the amounts still come from this bill's per-bank
        // shares.
        if (isLoanCommit(loanContract)) {
            rows = loanContract.getDynamicObjectCollection("banksyndicate_entry");
            creditLimitProp = getBizPropName("cfm_loancontractbill", "entry_creditlimit");
        }
        // A bank on the chosen rows with no share on this bill adds zero, so its credit limit
        // still appears in the map.
        for (DynamicObject row : rows) {
            addAmount(creditBizAmtMap, row.getDynamicObject(creditLimitProp), bankAmtMap.getOrDefault(row.getLong("e_bank_id"), BigDecimal.ZERO));
        }
        return creditBizAmtMap;
    }

    private static boolean isLoanCommit(DynamicObject loanContract) {
        DynamicObject productFactory = loanContract.getDynamicObject("productfactory");
        return productFactory != null && productFactory.getBoolean("isloancommit");
    }

    private static void addAmount(Map<Long, BigDecimal> amountMap, DynamicObject creditLimit, BigDecimal amount) {
        // Rows without a credit limit are skipped, and a repeated credit limit sums its amounts.
        if (creditLimit != null) {
            amountMap.merge(creditLimit.getLong("id"), amount, BigDecimal::add);
        }
    }
}
