/*
 * Interest calculation methods with their stored string values; each static check compares a given
 * value with one constant and is false for null or unknown strings.
 */
package kd.tmc.fbp.common.enums;

/**
 * 计息方式
 */
public enum IntCalMethodEnum {
    TOTALCALLINT("totalcallint"), // 利随本清
    COMPCALLINT("compcallint"), // 复利计息
    ONECALLINT("onecallint"), // 一次性计息
    PERIODCALLINT("periodcallint"); // 按期计息

    private final String value;

    IntCalMethodEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    /**
     * Calling equals on the constant's value keeps a null argument from throwing.
     */
    public static boolean isTotalcallint(String value) {
        return TOTALCALLINT.value.equals(value);
    }

    public static boolean isCompcallint(String value) {
        return COMPCALLINT.value.equals(value);
    }

    public static boolean isOnecallint(String value) {
        return ONECALLINT.value.equals(value);
    }

    public static boolean isPeriodcallint(String value) {
        return PERIODCALLINT.value.equals(value);
    }
}
