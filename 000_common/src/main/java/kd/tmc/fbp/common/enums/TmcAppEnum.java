/*
 * Treasury applications, each with an app id and an app code for service calls; for every constant
 * the two strings are equal.
 */
package kd.tmc.fbp.common.enums;

/**
 * 资金应用：id 为应用标识，value 为服务调用用的应用编码
 */
public enum TmcAppEnum {
    TMC("tmc", "tmc"),
    GM("gm", "gm"),
    IFM("ifm", "ifm");

    private final String id;
    private final String value;

    TmcAppEnum(String id, String value) {
        this.id = id;
        this.value = value;
    }

    public String getId() {
        return id;
    }

    public String getValue() {
        return value;
    }
}
