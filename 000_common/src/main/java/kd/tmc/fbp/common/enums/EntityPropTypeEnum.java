/*
 * Kinds of entity property, such as amounts, dates, organisations and base data references.
 */
package kd.tmc.fbp.common.enums;

/**
 * 实体属性类型
 */
public enum EntityPropTypeEnum {
    LONG, ENUM, AMOUNT, DATE, DATETIME, ORG, CURRENCY, BASEDATA, BILL, BOOL, STRING, DECIMAL
}
