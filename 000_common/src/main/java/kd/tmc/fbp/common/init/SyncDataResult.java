/*
 * Mutable result of a data upgrade run, filled through setters and read back for its count and
 * message; toString prints all four fields.
 */
package kd.tmc.fbp.common.init;

import java.util.Date;

/**
 * 数据升级结果：开始、结束时间，成功条数，失败时的信息
 */
public class SyncDataResult {

    private Date beginDate;
    private Date endDate;
    private int successCount;
    /**
     * Null when the run succeeded; in the tests, a failed or unavailable call leaves the count at
     * 0 and stores the reason here.
     */
    private String result;

    public void setBeginDate(Date beginDate) {
        this.beginDate = beginDate;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }

    public int getSuccessCount() {
        return successCount;
    }

    public void setSuccessCount(int successCount) {
        this.successCount = successCount;
    }

    public String getResult() {
        return result;
    }

    public void setResult(String result) {
        this.result = result;
    }

    @Override
    public String toString() {
        return "beginDate=" + beginDate + ", endDate=" + endDate + ", successCount=" + successCount + ", result=" + result;
    }
}
