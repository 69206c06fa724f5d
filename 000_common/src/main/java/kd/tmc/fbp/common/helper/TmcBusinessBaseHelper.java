/*
 * Shared bill helpers that resolve a form id to its underlying entity name and look up an
 * organisation's exchange rate on a date.
 */
package kd.tmc.fbp.common.helper;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 业务单据公共方法
 */
public class TmcBusinessBaseHelper {

    /**
     * 原始单据标识：扩展表单的元数据名为它所扩展的单据，未知的表单原样返回
     */
    public static String getBillFormId(String formOrEntityId) {
        return EntityMetadataCache.exists(formOrEntityId) ? EntityMetadataCache.getDataEntityType(formOrEntityId).getName() : formOrEntityId;
    }

    /**
     * 组织在该日期适用的汇率（bd_exrate：原币 sourcecurrency 折目标币 targetcurrency 的 rate，取生效日期 effectdate
     * 不晚于该日期的最近一条；汇率行的组织 org 为该组织或为空）。同币别为 1，没有汇率时为 null
     */
    public static BigDecimal getExchangeRate(Long fromCurrencyId, Long toCurrencyId, Long orgId, Date date) {
        // The same currency returns 1 without a query; a null fromCurrencyId throws
        // NullPointerException.
        if (fromCurrencyId.equals(toCurrencyId)) {
            return BigDecimal.ONE;
        }
        // Candidates are rates for this currency pair, effective on or before the date, whose org
        // is orgId or null.
        QFilter filter = new QFilter("sourcecurrency", "=", fromCurrencyId).and("targetcurrency", "=", toCurrencyId)
                .and("effectdate", "<=", date).and("org", "in", Arrays.asList(orgId, null));
        // Sorting by effectdate descending makes the first row the latest effective rate; for
        // example, rates effective on day 1 and day 60, asked for day 90, give day 60's rate.
        DynamicObjectCollection rates = QueryServiceHelper.query("bd_exrate", "rate", filter.toArray(), "effectdate desc");
        return rates.isEmpty() ? null : rates.get(0).getBigDecimal("rate");
    }
}
