// Stand-in for the host platform's API: a DateProp field.
package kd.bos.entity.property;

public class DateProp extends FieldProp {
}
