/*
 * Trade bill status codes: "B" submitted, "C" audited, "D" surviving, "E" finished.
 */
package kd.tmc.fbp.common.enums;

/**
 * 交易单据状态
 */
public enum TcBillStatusEnum {
    SUBMIT("B"), // 已提交
    AUDIT("C"), // 已审核
    SURVIVAL("D"), // 存续
    FINISH("E"); // 结束

    private final String value;

    TcBillStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
