/*
 * Runs the letter credit surety upgrade by invoking beforeExecuteSqlWithResult on the lc app's
 * LetterCreditSuretyUpgradeService through DispatchServiceHelper. The call passes four empty
 * strings. Start and end times are recorded around the call.
 */
package kd.tmc.fbp.business.opservice.init;

import java.util.Date;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.tmc.fbp.common.init.ITmcSyncData;
import kd.tmc.fbp.common.init.SyncDataResult;

/**
 * 调用信用证（lc）应用的升级服务完成数据升级
 *
 */
public class LetterCreditSuretyUpgradeService implements ITmcSyncData{

    private static final Log logger = LogFactory.getLog(LetterCreditSuretyUpgradeService.class);

    @Override
    public SyncDataResult syncData() {
        SyncDataResult result = new SyncDataResult();
        result.setBeginDate(new Date());
        logger.info("start upgrade lettercreditsurety type and value");
        try {
            // The returned value is ignored. Only an exception counts as failure, and its message
            // becomes the result; otherwise the success count is 1.
            DispatchServiceHelper.invokeBizService("tmc", "lc", "LetterCreditSuretyUpgradeService", "beforeExecuteSqlWithResult", new String[]{"", "", "", ""});
            result.setSuccessCount(1);
        } catch (Exception e) {
            result.setResult(e.getMessage());
            logger.info(e.getMessage());
        }
        result.setEndDate(new Date());
        logger.info("end upgrade lettercreditsurety type and value");

        return result;
    }
}
