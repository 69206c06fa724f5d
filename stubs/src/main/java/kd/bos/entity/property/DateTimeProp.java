// Stand-in for the host platform's API: a DateTimeProp field.
package kd.bos.entity.property;

public class DateTimeProp extends FieldProp {
}
