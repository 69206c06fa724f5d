package kd.tmc.fbp.common.enums;

/**
 * 担保使用状态
 */
public enum GuaUseStatusEnum {
    GUARANTEEING("A", "担保中"),
    SETTLED("B", "已结清"),
    RELIEVED("C", "已解除");

    private final String value;
    private final String name;

    GuaUseStatusEnum(String value, String name) {
        this.value = value;
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    public String getName() {
        return name;
    }
}
