/*
 * Interest day-count bases, each pairing a numeric string code with its conventional display
 * label, such as Actual/360.
 */
package kd.tmc.fbp.common.enums;

/**
 * 计息基准
 */
public enum BasisEnum {
    Actual_360("1", "Actual/360"),
    Actual_365("2", "Actual/365"),
    SIA_30_360("3", "30/360 SIA"),
    BMA_30_360("4", "30/360 BMA"),
    ISDA_30_360("5", "30/360 ISDA"),
    European_30_360("6", "30E/360"),
    ICMA_30_360("7", "30E/360 ICMA"),
    DEP_30_360("8", "30/360 DEP"),
    Actual_actual("9", "Actual/Actual"),
    ICMA_Actual_actual("10", "Actual/Actual ICMA"),
    ICMA_Actual_360("11", "Actual/360 ICMA"),
    ICMA_Actual_365("12", "Actual/365 ICMA"),
    ISDA_Actual_365("13", "Actual/365 ISDA"),
    BUS_252("14", "BUS/252"),
    Japanese_Actual_365("15", "Actual/365 Japanese");

    /**
     * The code runs from "1" to "15" and is a string, so compare it as text, not as a number.
     */
    private final String value;
    private final String name;

    BasisEnum(String value, String name) {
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
