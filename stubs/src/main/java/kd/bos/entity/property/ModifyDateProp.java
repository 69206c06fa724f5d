// Stand-in for the host platform's API: a ModifyDateProp field.
package kd.bos.entity.property;

public class ModifyDateProp extends FieldProp {
}
