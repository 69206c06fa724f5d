/*
 * Treasury product types, each mapping a form id to an entity name; for all three constants both
 * strings are the same.
 */
package kd.tmc.fbp.common.enums;

/**
 * 资金产品类型：表单标识与实体
 */
public enum ProductTypeEnum {
    STRUCTDEPOSIT("tm_structdeposit", "tm_structdeposit"),
    FORWRATEAGREE("tm_forwratecontract", "tm_forwratecontract"),
    SWAP("tm_swaps", "tm_swaps");

    private final String formId;
    private final String entity;

    ProductTypeEnum(String formId, String entity) {
        this.formId = formId;
        this.entity = entity;
    }

    public String getEntity() {
        return entity;
    }

    /**
     * Linear search over the constants; an unknown or null form id returns null, so callers must
     * check the result.
     */
    public static ProductTypeEnum getEnumByFormId(String formId) {
        for (ProductTypeEnum type : values()) {
            if (type.formId.equals(formId)) {
                return type;
            }
        }
        return null;
    }
}
