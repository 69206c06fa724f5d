/*
 * Guarantee use status codes: "A" while guaranteeing, "B" once settled, "C" once relieved.
 */
package kd.tmc.fbp.common.enums;

/**
 * 担保使用状态
 */
public enum GuaUseStatusEnum {
    GUARANTEEING("A"), // 担保中
    SETTLED("B"), // 已结清
    RELIEVED("C"); // 已解除

    private final String value;

    GuaUseStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
