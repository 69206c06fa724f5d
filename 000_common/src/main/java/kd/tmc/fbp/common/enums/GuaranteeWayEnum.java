/*
 * Each guarantee way has a numeric code and a string value, and a multi-select field stores either
 * kind as a comma-separated list. The helpers detect when "all" has just been ticked and build the
 * list of every way except NONE.
 */
package kd.tmc.fbp.common.enums;

import java.util.Arrays;
import java.util.stream.Collectors;

/**
 * 担保方式：数字编码与字符取值；ALL 为"全部"，NONE 为无担保
 */
public enum GuaranteeWayEnum {
    ALL("1", "all"),
    ENSURE("2", "ensure"),
    ENSUAMT("3", "ensuamt"),
    MORTGAGE("4", "mortgage"),
    PLEDGE("5", "pledge"),
    NONE("7", "none");

    private final String number;
    private final String value;

    GuaranteeWayEnum(String number, String value) {
        this.number = number;
        this.value = value;
    }

    /**
     * 新值勾选了"全部"而旧值未勾选
     */
    public static boolean isAllValueSelect(String newValue, String oldValue) {
        return contains(newValue, ALL.value) && !contains(oldValue, ALL.value);
    }

    public static boolean isAllNumValueSelect(String newValue, String oldValue) {
        return contains(newValue, ALL.number) && !contains(oldValue, ALL.number);
    }

    /**
     * 除无担保外的全部担保方式，多选存储格式 ",a,b,"
     */
    public static String genAllGuaranteeWayValues() {
        // Example: gives ",all,ensure,ensuamt,mortgage,pledge,"; ALL itself is kept and only NONE
        // is left out, and the number form gives ",1,2,3,4,5,".
        return "," + Arrays.stream(values()).filter(way -> way != NONE).map(way -> way.value).collect(Collectors.joining(",")) + ",";
    }

    public static String genAllGuaranteeWayNumValues() {
        return "," + Arrays.stream(values()).filter(way -> way != NONE).map(way -> way.number).collect(Collectors.joining(",")) + ",";
    }

    private static boolean contains(String multiValue, String item) {
        // Splitting on commas compares whole items, so "all" does not match "allx"; the empty
        // first item never matches, and a null list contains nothing.
        return multiValue != null && Arrays.asList(multiValue.split(",")).contains(item);
    }
}
