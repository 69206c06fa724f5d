/*
 * Fills in missing close-card and repeal dates on completed letters of credit, using each credit's
 * last modify time. dataUpgrade runs two passes through fillFromModifyTime, one for status
 * done_close and one for done_repeal. Both passes append to a shared list of ids, which is logged
 * at the end. Each query selects only credits whose target date is still null, so a rerun touches
 * only rows that were not filled yet.
 */
package kd.tmc.fbp.business.opservice.init;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.tmc.fbp.common.constant.DBRouteConst;
import kd.tmc.fbp.common.init.ITmcSyncData;
import kd.tmc.fbp.common.init.SyncDataResult;

/**
 * 为已闭卡、已撤销的信用证补写闭卡日期和撤销日期（取最后修改时间）
 *
 */
public class LetterCreditDataUpgradeService implements ITmcSyncData{

    private static final Log logger = LogFactory.getLog(LetterCreditDataUpgradeService.class);

    @Override
    public SyncDataResult syncData() {
        SyncDataResult result = new SyncDataResult();
        result.setBeginDate(new Date());
        logger.info("start upgrade lettercredit closecarddate and repealdate");
        try {
            dataUpgrade();
            // The success count is fixed at 1 to mark that the run completed; it is not the number
            // of credits updated.
            result.setSuccessCount(1);
        } catch (Exception e) {
            result.setResult(e.getMessage());
            logger.info(e.getMessage());
        }
        result.setEndDate(new Date());
        logger.info("end upgrade lettercredit closecarddate and repealdate");

        return result;
    }

    private void dataUpgrade() {

        List<String> upgradeIds = new ArrayList<>();
        // Requires bill status C and a non-null modify time, so the date written can never be
        // null. The join on fid pairs each credit with its extension row that holds the date.
        String closeQuerySql = "select lc.fid,lc.fmodifytime from t_lc_lettercredit lc, t_lc_lettercredit_e lce "
                + "where lc.fid = lce.fid and lc.fbillstatus = 'C' and lc.fcreditstatus = 'done_close' "
                + "and lc.fmodifytime is not null and lce.fclosecarddate is null";
        fillFromModifyTime(closeQuerySql, "update t_lc_lettercredit_e lce set fclosecarddate = ? where lce.fid = ?", upgradeIds);

        // Same shape as the close pass, but it targets done_repeal and frepealdate.
        String repealQuerySql = "select lc.fid,lc.fmodifytime from t_lc_lettercredit lc, t_lc_lettercredit_e lce "
                + "where lc.fid = lce.fid and lc.fbillstatus = 'C' and lc.fcreditstatus = 'done_repeal' "
                + "and lc.fmodifytime is not null and lce.frepealdate is null";
        fillFromModifyTime(repealQuerySql, "update t_lc_lettercredit_e lce set frepealdate = ? where lce.fid = ?", upgradeIds);

        logger.info("upgrade upgradeIds:{}", String.join(",", upgradeIds));
    }

    /**
     * One pass: each credit the query returns gets its modify time written by the update, and its
     * id is added to upgradeIds.
     */
    private void fillFromModifyTime(String querySql, String updateSql, List<String> upgradeIds) {
        try (DataSet creditData = DB.queryDataSet("LetterCreditDataUpgradeService", DBRouteConst.TMC, querySql);
             DataSet creditRows = creditData.copy()) {
            // Emptiness is checked on the original dataset, while iteration runs over the copy.
            // The try closes both.
            if (!creditData.isEmpty()) {
                for (Row creditRow : creditRows) {
                    Object[] params = {creditRow.getDate("fmodifytime"), creditRow.getLong("fid")};
                    // The id is added before its update runs. An exception here propagates out of
                    // dataUpgrade, so the id list is not logged.
                    upgradeIds.add(creditRow.getString("fid"));
                    DB.execute(DBRouteConst.TMC, updateSql, params);
                }
            }
        }
    }
}
