package kd.tmc.fbp.common.enums;

/**
 * 债权人/债务人类型
 */
public enum CreditorTypeEnum {
    OTHER("other", "其他");

    private final String value;
    private final String name;

    CreditorTypeEnum(String value, String name) {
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
