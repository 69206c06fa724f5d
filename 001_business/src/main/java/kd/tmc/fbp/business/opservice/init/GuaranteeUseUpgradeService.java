/*
 * Backfills the debtor organisation (fgdebtorg and fgdebtorgtext) on every row of
 * t_gm_guaranteeuse from the source bill that each row points to. syncData wraps dataUpgrade and
 * stores the start and end times and the number of rows updated. An exception that escapes
 * dataUpgrade becomes the result message. Inside dataUpgrade, each row's source bill type is
 * resolved to an entity, the debtor field is read from that bill, and one update per row is
 * issued. Debt register bills take the guaranteed org from t_gm_debtregister instead.
 */
package kd.tmc.fbp.business.opservice.init;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.StringJoiner;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.constant.DBRouteConst;
import kd.tmc.fbp.common.enums.ProductTypeEnum;
import kd.tmc.fbp.common.helper.GuaranteeUseHelper;
import kd.tmc.fbp.common.init.ITmcSyncData;
import kd.tmc.fbp.common.init.SyncDataResult;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 根据来源单据回写担保使用记录的债务人组织（fgdebtorg、fgdebtorgtext）
 *
 */
public class GuaranteeUseUpgradeService implements ITmcSyncData{

    private static final Log logger = LogFactory.getLog(GuaranteeUseUpgradeService.class);

    @Override
    public SyncDataResult syncData() {
        SyncDataResult result = new SyncDataResult();
        result.setBeginDate(new Date());
        logger.info("start upgrade guaranteeuse type and value");
        try {
            // The count is the number of rows actually updated; skipped or failed rows are not
            // included.
            int count = dataUpgrade("t_gm_guaranteeuse");
            result.setSuccessCount(count);
        } catch (Exception e) {
            // On failure the success count is left unset, and only the message is reported.
            result.setResult(e.getMessage());
            logger.info(e.getMessage());
        }
        result.setEndDate(new Date());
        logger.info("end upgrade guaranteeuse type and value");

        return result;
    }

    private int dataUpgrade(String tableName) {
        String guaranteeUseQuerySql = "select fid, fgsrcbilltype, fgsrcbillid from " + tableName;
        DataSet guaranteeUseData = DB.queryDataSet("GuaranteeUseUpgradeService", DBRouteConst.TMC, guaranteeUseQuerySql);
        // With an empty table nothing is copied or iterated, and zero rows are reported.
        if (guaranteeUseData.isEmpty()) {
            guaranteeUseData.close();
            return 0;
        }
        int updatedCount = 0;
        List<String> upgradeIds = new ArrayList<>();
        // Row failures are caught inside the loop, so the query and its copy are closed after it.
        DataSet guaranteeUseRows = guaranteeUseData.copy();
        for (Row guaranteeUseRow : guaranteeUseRows) {
            String formId = guaranteeUseRow.getString("fgsrcbilltype");
            // Rows with no source bill type cannot be resolved to an entity, so they are skipped
            // without being counted.
            if (EmptyUtil.isEmpty(formId)) {
                continue;
            }
            String entityName = formId;
            // The entity name defaults to the form id itself and is replaced only when
            // ProductTypeEnum knows that form.
            ProductTypeEnum productTypeEnum = ProductTypeEnum.getEnumByFormId(formId);
            if (productTypeEnum != null) {
                entityName = productTypeEnum.getEntity();
            }
            // This check runs after the enum mapping, so for ifm_loancontractbill it wins over
            // whatever the enum returned.
            if ("ifm_loancontractbill".equals(formId)) {
                entityName = "cfm_loancontractbill";
            }

            Long pkValue = guaranteeUseRow.getLong("fgsrcbillid");
            // When the helper has no debtor property for the entity, the field falls back to org,
            // so the selected fields become "org.id,org.name".
            String orgPropName = GuaranteeUseHelper.getBizPropName(entityName, "debtor");
            orgPropName = null == orgPropName ? "org" : orgPropName;
            try {
                QFilter pkFilter = new QFilter("id", "=", pkValue);
                DynamicObject sourceBill = QueryServiceHelper.queryOne(entityName, orgPropName + ".id," + orgPropName + ".name", pkFilter.toArray());
                // No update happens when the source bill is gone or has no debtor org. The
                // debt-register branch also needs this check to pass.
                if (EmptyUtil.isEmpty(sourceBill) || EmptyUtil.isEmpty(sourceBill.getLong(orgPropName + ".id"))) {
                    continue;
                }

                String updateSql = "update " + tableName + " set fgdebtorg = ?, fgdebtorgtext = ? where fid = ?";
                // For debt registers, the org written is fguaranteedorg and its text from
                // t_gm_debtregister, not the org read from the source bill above.
                if ("gm_debt_register".equals(entityName)) {
                    // 债务登记
                    String debtQuerySql = "select freguaranteetype, fguaranteedorg, fguaranteedorgtext from t_gm_debtregister where fid = " + pkValue;
                    try (DataSet debtRegisterData = DB.queryDataSet("DebtRegisterService", DBRouteConst.TMC, debtQuerySql);
                         DataSet debtRegisterRows = debtRegisterData.copy()) {
                        // Continuing from inside the try-with-resources still closes both register
                        // datasets.
                        if (debtRegisterData.isEmpty()) {
                            continue;
                        }
                        // Only the first register row for this fid is used.
                        Row debtRegisterDatum = debtRegisterRows.next();
                        Object[] params = {debtRegisterDatum.getLong("fguaranteedorg"), debtRegisterDatum.getString("fguaranteedorgtext"), guaranteeUseRow.getLong("fid")};
                        DB.execute(DBRouteConst.TMC, updateSql, params);
                    }
                } else {
                    Object[] params = {sourceBill.getLong(orgPropName + ".id"), sourceBill.getString(orgPropName + ".name"), guaranteeUseRow.getLong("fid")};
                    DB.execute(DBRouteConst.TMC, updateSql, params);
                }
                // Ids are recorded only after the update call returns.
                upgradeIds.add(guaranteeUseRow.getString("fid"));
                updatedCount++;
            } catch (Exception e){
                logger.info("query exception:{}",e.getMessage());
            }

        }
        guaranteeUseRows.close();
        guaranteeUseData.close();
        logger.info("upgrade upgradeIds:{}", String.join(",", upgradeIds));
        return updatedCount;
    }

    /**
     * Joins the ids into an IN list and returns the ones that exist as fid in
     * t_gm_reguaquota_entry.
     */
    private Set<Long> getEntryMap(List<Long> ids) {
        String querySql = "select fid from t_gm_reguaquota_entry where fid in (%s)";
        StringJoiner sj = new StringJoiner(",");
        ids.forEach(v -> sj.add(v.toString()));
        DataSet entryDataSet = DB.queryDataSet("getEntryMap", DBRouteConst.TMC, String.format(querySql, sj.toString()));
        Set<Long> fidSet = new HashSet<>();
        if (EmptyUtil.isEmpty(entryDataSet)) {
            return fidSet;
        }
        for (Row row : entryDataSet) {
            Long fid = row.getLong("fid");
            fidSet.add(fid);
        }
        return fidSet;
    }
}
