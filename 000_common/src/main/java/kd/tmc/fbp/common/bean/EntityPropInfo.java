/*
 * Holds one entity property's code and display name, optionally qualified by its parent entity
 * code, and can turn it into a combo-box item or a readable label.
 */
package kd.tmc.fbp.common.bean;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.field.ComboItem;

/**
 * 实体属性信息：所属实体、属性标识、属性名称
 */
public class EntityPropInfo {

    private String parentCode;
    private String code;
    private String name;

    public static EntityPropInfo build(String parentCode, String code, String name) {
        EntityPropInfo info = build(code, name);
        info.parentCode = parentCode;
        return info;
    }

    public static EntityPropInfo build(String code, String name) {
        EntityPropInfo info = new EntityPropInfo();
        info.code = code;
        info.name = name;
        return info;
    }

    public String getCode() {
        return code;
    }

    public ComboItem convertComboItem() {
        return new ComboItem(new LocaleString(name), code);
    }

    @Override
    public String toString() {
        // Example: parent "a", code "b", name "B" gives "a.b(B)"; a null parent gives "b(B)".
        return (parentCode == null ? "" : parentCode + ".") + code + "(" + name + ")";
    }
}
