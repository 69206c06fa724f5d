/*
 * Bill status codes: "A" for a saved draft and "C" for an audited bill; queries elsewhere filter
 * on the audited code.
 */
package kd.tmc.fbp.common.enums;

/**
 * 单据状态
 */
public enum BillStatusEnum {
    SAVE("A"), // 暂存
    AUDIT("C"); // 已审核

    private final String value;

    BillStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
