// Stand-in for the host platform's API: a TimeProp field.
package kd.bos.entity.property;

public class TimeProp extends FieldProp {
}
