/*
 * Match relations for a match plan: exact equality, a difference below a limit, or fuzzy matching.
 */
package kd.tmc.fbp.common.enums;

/**
 * 匹配方案的匹配关系
 */
public enum TmcMatchPlanEnum {
    EQUALS("equals"), // 等于
    DIFF("diff"), // 相差小于
    LIKE("like"); // 模糊匹配

    private final String value;

    TmcMatchPlanEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
