// Stand-in for the host platform's API: a CreateDateProp field.
package kd.bos.entity.property;

public class CreateDateProp extends FieldProp {
}
