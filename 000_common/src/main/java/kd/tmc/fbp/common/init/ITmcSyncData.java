/*
 * Contract for a data upgrade service that runs and reports its timing, count and outcome in a
 * SyncDataResult.
 */
package kd.tmc.fbp.common.init;

/**
 * 数据升级服务
 */
public interface ITmcSyncData {

    SyncDataResult syncData();
}
