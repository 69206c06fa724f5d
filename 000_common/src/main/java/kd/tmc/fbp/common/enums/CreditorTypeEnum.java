/*
 * Creditor or debtor type codes; only the "other" type is defined, stored as "other".
 */
package kd.tmc.fbp.common.enums;

/**
 * 债权人/债务人类型
 */
public enum CreditorTypeEnum {
    OTHER("other"); // 其他

    private final String value;

    CreditorTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
