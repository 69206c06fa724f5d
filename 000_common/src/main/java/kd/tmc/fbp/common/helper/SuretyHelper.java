/*
 * Builds queries that link margin bills to the bills they secure: credit limits go through the
 * credit entry, and any other bill goes through the debt entry. It also checks whether a bill
 * already has a downstream margin release bill.
 */
package kd.tmc.fbp.common.helper;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.enums.BillStatusEnum;

/**
 * 保证金（fbd_suretybill）与业务单据的关联：授信额度经 entry_credit.creditbillid，
 * 其他单据经 entry.debtbillid 及单据类型 entry.debttype
 */
public class SuretyHelper {

    private static final String SURETY_BILL = "fbd_suretybill";

    /** 债务单据的保证金信息页签读取的字段 */
    private static final String SURETY_PROPS = "id,billno,investorgtype,finorginfo,finorgother,settleaccount,currency,amount,"
            + "surplusamount,intdate,term,expiredate";

    /**
     * 债务单据关联的已审核保证金单，没有时为 null
     */
    public static DynamicObject loadSuretyBillByDebit(Long debtBillId) {
        QFilter filter = new QFilter("entry.debtbillid", "=", debtBillId).and("billstatus", "=", BillStatusEnum.AUDIT.getValue());
        // Only audited margin bills whose debt entry names this bill match, and only the
        // SURETY_PROPS fields are loaded.
        return BusinessDataServiceHelper.loadSingle(SURETY_BILL, SURETY_PROPS, filter.toArray());
    }

    /**
     * 关联这些债务单据的保证金（任意状态）；单据标识只决定关联方式（抵扣列表传入的是信用证id）
     */
    public static QFilter getBatchSuretyEntryFilter(List<Long> ids, String billFormId) {
        return linkFilter("in", ids, billFormId, false);
    }

    /**
     * 关联该单据的保证金单据，含暂存的（不按状态过滤）
     */
    public static QFilter getSuretyEntryFilterWithSave(Long billId, String billType) {
        return linkFilter("=", billId, billType, true);
    }

    private static QFilter linkFilter(String cp, Object ids, String billType, boolean withType) {
        // Credit limits link through entry_credit.creditbillid and never add a type condition,
        // whatever withType is.
        if ("cfm_creditlimit".equals(billType)) {
            return new QFilter("entry_credit.creditbillid", cp, ids);
        }
        QFilter filter = new QFilter("entry.debtbillid", cp, ids);
        // The batch filter leaves out the debt type, so it matches ids whatever type they were
        // recorded under; the single-bill filter also pins entry.debttype to billType.
        return withType ? filter.and("entry.debttype", "=", billType) : filter;
    }

    /**
     * 单据已有保证金抵扣（下游保证金调剂单）
     */
    public static boolean alreadySuretyRepay(Long billId, String entityId) {
        // True when any fbd_suretyreleasebill names this bill id and entity as its repayment
        // source.
        QFilter filter = new QFilter("repaybillid", "=", billId).and("repaybilltype", "=", entityId);
        return QueryServiceHelper.exists("fbd_suretyreleasebill", filter.toArray());
    }
}
